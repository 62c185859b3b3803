/*
 * Tests GameMainActivity's device-status reports, the small actions that scripts call by class and
 * method name, and the restart path. Each test drives the app through run and then checks the
 * printed UnitySendMessage lines, Robolectric shadows such as toasts and alarms, or the intents
 * the host recorded.
 */
package com.dallalia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.dallalia.project.util.DebugUtils;
import com.dallalia.project.util.MainThreadHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameMainActivityTest extends AppTestBase {
    /**
     * Captures the argument of each DeviceStatusChange message, a list of values joined by
     * underscores such as 2_80_310_....
     */
    private static final Pattern STATUS = Pattern.compile("UnitySendMessage _PlatformSDK DeviceStatusChange (\\S+)\n");

    /**
     * Reads and clears the printed output and returns each captured argument followed by ';', or
     * "" when none was sent.
     */
    private String statuses() {
        Matcher m = STATUS.matcher(output());
        StringBuilder found = new StringBuilder();
        while (m.find()) {
            found.append(m.group(1)).append(';');
        }
        return found.toString();
    }

    @Test
    public void deviceStatusIsSentAtMostOnceEveryFiveSeconds() throws Exception {
        // Discards what the launch printed, so only the broadcasts below are counted.
        output();
        run("broadcast android.intent.action.BATTERY_CHANGED {\"level\":80,\"temperature\":310,\"status\":2}");
        // The first change is sent at once, starting with the broadcast's status, level and
        // temperature, followed by two numbers the test leaves open.
        assertTrue(statuses().matches("2_80_310_\\d+_\\d+;"));
        run("broadcast android.intent.action.BATTERY_CHANGED {\"level\":81,\"temperature\":305,\"status\":3}");
        // wifi_state 3 is WifiManager.WIFI_STATE_ENABLED, which appears as the fourth field of the
        // delayed message.
        run("broadcast " + WifiManager.WIFI_STATE_CHANGED_ACTION + " {\"wifi_state\":3}");
        // Within five seconds of the last message nothing is sent. At 5100 ms a single message
        // carries the latest battery and wifi values, so the two changes in between are merged
        // into one.
        host.waitFor(4800);
        assertEquals("", statuses());
        host.waitFor(300);
        assertTrue(statuses().matches("3_81_305_3_\\d+;"));

        // Once the app is in the background, even a change well past the five seconds sends
        // nothing.
        host.home();
        host.waitFor(6000);
        run("broadcast android.intent.action.BATTERY_CHANGED {\"level\":50,\"temperature\":300,\"status\":2}");
        assertEquals("", statuses());
    }

    @Test
    public void smallActionsReachTheirTargets() throws Exception {
        run("com.dallalia.project.GameMainActivity ShowToastLog [\"saved\"]");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        run("com.dallalia.project.util.DebugUtils Toast [\"debug\"]");
        assertEquals("debug", ShadowToast.getTextOfLatestToast());
        // The scripts call from Unity's own thread, which has no looper.
        set(MainThreadHandler.class, "_instance", null);
        Thread unity = new Thread(() -> DebugUtils.Toast("from unity"));
        // An exception on that thread is printed, so the toast assertion below has a trace to go
        // with it.
        unity.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        unity.start();
        unity.join();
        host.runDue();
        assertEquals("from unity", ShadowToast.getTextOfLatestToast());

        run("com.dallalia.project.GameMainActivity ScanFile [\"/sdcard/shot.png\"]");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/shot.png"), scan.getData());

        run("com.dallalia.project.util.PlatformUtils openNetworkSetting []");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, host.startedActivities.get(0).getAction());

        output();
        run("com.dallalia.project.unitylog.UnityLogModel log [\"hello\"]");
        assertSent("_PlatformSDK Log hello");
        // Format arguments are passed as an array. A lone "50%" without arguments comes back
        // unchanged, and an argument that does not match sends an error line naming the format
        // instead.
        run("com.dallalia.project.unitylog.UnityLogModel logFormat [\"%d apples\", [3]]");
        assertSent("_PlatformSDK Log 3 apples");
        run("com.dallalia.project.unitylog.UnityLogModel logFormat [\"50%\"]");
        assertSent("_PlatformSDK Log 50%");
        run("com.dallalia.project.unitylog.UnityLogModel logFormat [\"%d\", [\"x\"]]");
        assertSent("_PlatformSDK Log UnityLogModel.logFormat throws exception, format=%d");
    }

    @Test
    @SuppressWarnings("removal")
    public void restartSetsTheLaunchAlarmOneSecondAheadAndEndsTheApp() throws Exception {
        // System.exit cannot be allowed to end the test JVM, so this SecurityManager turns it into
        // an exception carrying the status. checkPermission is left empty so no other action is
        // blocked.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        // Read before the call, so the alarm's trigger time can be compared against it with a 100
        // ms tolerance.
        long now = System.currentTimeMillis();
        try {
            run("com.dallalia.project.util.PlatformUtils restartApplication []");
            fail("the app should end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The restart is expected as an RTC alarm one second after the call, with a PendingIntent
        // aimed at this package.
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        assertEquals(now + 1000, restart.getTriggerAtMs(), 100);
        assertEquals(activity.getPackageName(), shadowOf(restart.operation).getSavedIntent().getPackage());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
