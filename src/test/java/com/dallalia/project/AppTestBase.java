/*
 * Base for Robolectric tests that launch the app through DeviceHost before each test and, after
 * it, clear the static fields that a new process would start without. Text printed to System.out
 * is both kept in a buffer and passed on, and the helpers read that buffer to check which
 * UnitySendMessage lines were printed. Tests drive the app through run, which passes text commands
 * to the host, and use waitForOutput to wait for printed text.
 */
package com.dallalia.project;

import static org.junit.Assert.assertTrue;

import com.dallalia.project.appupdater.AppUpdaterUtils;
import com.dallalia.project.crashreport.CrashReportModel;
import com.dallalia.project.edittext.EditTextModel;
import com.dallalia.project.lygamesdk.LyGameSDKMainActivity;
import com.dallalia.project.messagepush.MessagePushModel;
import com.dallalia.project.platformsdk.PlatformSdkModel;
import com.dallalia.project.speech.SpeechModel;
import com.dallalia.project.statistics.StatisticsModel;
import com.dallalia.project.util.MainThreadHandler;
import com.dallalia.project.util.PermissionMgr;
import com.dallalia.project.util.PlatformUtils;
import com.unity3d.player.DeviceHost;
import com.unity3d.player.UnityPlayer;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Starts the app from its manifest as the start does, and shows what Unity was sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Classes whose static _instance field is set back to null after each test, so the next launch
     * builds them again.
     */
    private static final Class<?>[] SINGLETONS = {PlatformSdkModel.class, MainThreadHandler.class,
            EditTextModel.class, PermissionMgr.class, MessagePushModel.class, CrashReportModel.class,
            SpeechModel.class, StatisticsModel.class};

    protected DeviceHost host;
    protected LyGameSDKMainActivity activity;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void launch() throws Exception {
        stdout = System.out;
        // Each byte goes both to the buffer that output reads and to the real stdout, with
        // autoflush on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                stdout.write(b);
            }
        }, true));
        // Deletes a log file left in the device directory, so each test starts without one.
        new java.io.File(DeviceHost.DEVICE_DIR, "logcat.txt").delete();
        host = new DeviceHost();
        activity = host.launch();
    }

    /** Each launch on a phone is a new process: the app's statics start empty again. */
    @After
    public void resetProcess() throws Exception {
        System.setOut(stdout);
        // The fields are found by name through reflection, so renaming any of them in the app
        // makes this reset throw NoSuchFieldException.
        for (Class<?> c : SINGLETONS) {
            set(c, "_instance", null);
        }
        set(AppUpdaterUtils.class, "s_updater", null);
        set(PlatformUtils.class, "_assetPackMgr", null);
        set(GameMainActivity.class, "_sending", false);
        GameMainActivity.lastSendTime = 0;
        UnityPlayer.currentActivity = null;
        // Empties the static sCache map of FileProvider, so nothing stored there during one test
        // carries over into the next.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    protected static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** What was printed since the last call, and forgets it. */
    protected String output() {
        String s = out.toString();
        out.reset();
        return s;
    }

    /** Lets time pass until one of the fragments is printed, as background work may take a while. */
    protected void waitForOutput(String... fragments) throws Exception {
        // Polls up to 100 times with 100 ms waits, about ten seconds in all. On timeout it returns
        // without failing and leaves the failure to the caller's assertion.
        for (int i = 0; i < 100; i++) {
            for (String fragment : fragments) {
                if (out.toString().contains(fragment)) {
                    return;
                }
            }
            host.waitFor(100);
        }
    }

    protected void assertSent(String objectMethodText) {
        String printed = output();
        // The text must be followed by a newline, so "_AppUpdater CheckBinaryVersionFinish "
        // matches only that message with an empty argument and not the start of a longer one.
        // output also clears the buffer.
        assertTrue("Unity should get " + objectMethodText + " in:\n" + printed,
                printed.contains("UnitySendMessage " + objectMethodText + "\n"));
    }

    protected Object run(String line) throws Exception {
        return host.execute(line);
    }
}
