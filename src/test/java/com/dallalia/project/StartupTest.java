/*
 * Checks that a launch reports OnInitSucceed to Unity, installs ExceptionHandlerMgr as the default
 * uncaught exception handler and sets the activity as UnityPlayer.currentActivity.
 */
package com.dallalia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallalia.project.crashreport.ExceptionHandlerMgr;

import org.junit.Test;

public class StartupTest extends AppTestBase {
    @Test
    public void launchInitialisesTheSdkAndTakesOverCrashHandling() throws Exception {
        assertSent("_PlatformSDK DispatchLuaEvent OnInitSucceed:");
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandlerMgr);
        // The test fails here only if this call throws.
        ExceptionHandlerMgr.GetInstance().PrintHandlerSet();
        assertEquals(activity, com.unity3d.player.UnityPlayer.currentActivity);
    }
}
