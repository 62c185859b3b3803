/*
 * Tests the crash-reporting code: ExceptionHandlerMgr becomes the process's default
 * uncaught-exception handler and passes each crash on to the handlers it displaced, and
 * CrashReportModel dumps, reads, moves and stores crash logs in app files and preferences. Most
 * steps go through run command strings, and the results are read back from ShadowLog entries,
 * preference values, files and a shared calls list. Recorder handlers fill that list, so a test
 * can check both which handlers ran and in what order. The default handler is global to the JVM,
 * so any test that replaces it, or the singleton's list, puts the old one back in a finally block.
 */
package com.dallalia.project.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dallalia.project.AppTestBase;
import com.tencent.bugly.FakeBuglyHandler;
import com.unity3d.player.DeviceHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CrashReportTest extends AppTestBase {
    /**
     * Per-test record of handler calls, each entry being the recorder's name, a colon and the
     * exception message; JUnit makes a new test instance per method, so it starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Builds a handler that only records and never rethrows or exits, so dispatch can be observed
     * without ending the test process.
     */
    private Thread.UncaughtExceptionHandler recorder(final String name) {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                calls.add(name + ":" + e.getMessage());
            }
        };
    }

    @Test
    public void startupSavesBuglysHandlerAndTestJavaCrashReachesEverySavedHandler() throws Exception {
        // Uses the singleton that app startup already installed, so these checks cover the state
        // startup left behind and not a fresh manager.
        ExceptionHandlerMgr mgr = ExceptionHandlerMgr.GetInstance();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == mgr);
        boolean buglySaved = false;
        // Startup must have saved at least one handler whose class is in the com.tencent.bugly
        // package; the loop ORs a match over every saved entry.
        for (Thread.UncaughtExceptionHandler h : mgr._handlerList) {
            buglySaved |= h.getClass().getName().startsWith("com.tencent.bugly.");
        }
        assertTrue(buglySaved);

        // Bugly's own handler ends the process, so a recorder stands in the list for this run.
        ArrayList<Thread.UncaughtExceptionHandler> saved = mgr._handlerList;
        mgr._handlerList = new ArrayList<>();
        mgr._handlerList.add(recorder("saved"));
        try {
            // TestJavaCrash must raise an exception whose message starts with the text checked
            // below, and that exception must reach the recorder exactly once.
            run("com.dallalia.project.crashreport.BuglyUtils TestJavaCrash []");
        } finally {
            // Restored in finally so a failing run cannot leave the recorder in the shared
            // singleton's list.
            mgr._handlerList = saved;
        }
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("saved:This Crash create for Test"));
        String logs = ShadowLog.getLogsForTag(ExceptionHandlerMgr.TAG).toString();
        // The manager must log its current default before it logs the dispatch of the crash.
        assertTrue(logs.indexOf("current default=") < logs.indexOf("dispatch uncaughtException"));
    }

    @Test
    public void takeoverBacksUpEachDisplacedHandlerOnce() {
        // Kept so the finally block can restore the real default after the test replaces it twice.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        ExceptionHandlerMgr mgr = new ExceptionHandlerMgr();
        Thread.UncaughtExceptionHandler a = recorder("a");
        try {
            Thread.setDefaultUncaughtExceptionHandler(a);
            // Two calls in a row: the first saves a and installs mgr, and the second finds mgr
            // already the default and must not save anything more.
            mgr.TryFixHandler();
            mgr.TryFixHandler();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() == mgr);
            // Putting a back and taking over again still leaves one entry, so a handler that is
            // already saved is not added a second time.
            Thread.setDefaultUncaughtExceptionHandler(a);
            mgr.TryFixHandler();
            assertEquals(1, mgr._handlerList.size());
            Thread.setDefaultUncaughtExceptionHandler(null);
            // With no default handler set, a fresh manager's takeover must not throw on the null.
            new ExceptionHandlerMgr().TryFixHandler();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void dispatchRunsBuglyFirstThenLastSavedAndDropsReentry() {
        final ExceptionHandlerMgr mgr = new ExceptionHandlerMgr();
        mgr._handlerList.add(new FakeBuglyHandler(calls));
        mgr._handlerList.add(recorder("a"));
        mgr._handlerList.add(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                calls.add("b");
                mgr.uncaughtException(t, new RuntimeException("again"));
            }
        });
        // Trace: the Bugly-class handler runs first, then the saved list is walked from its end,
        // so b runs before a; b re-enters the manager with "again", which is dropped, so bugly
        // does not run a second time and a still sees the original message x.
        mgr.uncaughtException(Thread.currentThread(), new RuntimeException("x"));
        assertEquals("[bugly, b, a:x]", calls.toString());
    }

    @Test
    public void initDumpsTheLastRunsLinesOnceAPidChanged() throws Exception {
        CrashReportModel model = CrashReportModel.instance();
        File last = activity.getFileStreamPath("lastcrashlog.txt");
        // First init under this pid dumps nothing from an earlier run and stores the current pid
        // under lastPid.
        model.init();
        assertFalse(last.exists());
        int pid = android.os.Process.myPid();
        assertEquals(pid, activity.getSharedPreferences("CrashReportModel", Context.MODE_PRIVATE).getInt("lastPid", -1));

        // Appends two logcat lines, one for pid 987654 and one for 123456, to the device log file;
        // only the first should be dumped.
        try (FileOutputStream log = new FileOutputStream(new File(DeviceHost.DEVICE_DIR, "logcat.txt"), true)) {
            log.write("E/Game(  987654): last run's crash\nI/Game(  123456): another app\n".getBytes());
        }
        // Clears the in-memory pid and stores 987654 as the saved pid, so init sees a pid change
        // and treats 987654 as the last run.
        model._lastPid = -1;
        activity.getSharedPreferences("CrashReportModel", Context.MODE_PRIVATE).edit().putInt("lastPid", 987654).commit();
        model.init();
        String dumped = new String(Files.readAllBytes(last.toPath()));
        // Only the line whose pid matches the saved previous pid is kept, and the same text is
        // copied to debuglog.txt in external files.
        assertEquals("E/Game(  987654): last run's crash\n", dumped);
        assertEquals(dumped, new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "debuglog.txt").toPath())));
        assertEquals(pid, activity.getSharedPreferences("CrashReportModel", Context.MODE_PRIVATE).getInt("lastPid", -1));
        last.delete();
        // The saved pid now equals the current one, so a further init must not dump again and the
        // deleted file stays absent.
        model.init();
        assertFalse(last.exists());
    }

    @Test
    public void dumpReadMoveAndHandleTheCrashLog() throws Exception {
        CrashReportModel model = CrashReportModel.instance();
        try (FileOutputStream f = activity.openFileOutput("crashlog.txt", Context.MODE_PRIVATE)) {
            f.write("I/Game(    1): fine\nW/Game(    1): careful\n".getBytes());
        }
        model.readLastLog();
        assertFalse(model.getLastErrorFlag());
        model.clearLastLog();

        // Logs an error for this process, then appends an error line for another pid, which the
        // dump must leave out.
        Log.e("CrashTest", "something broke");
        try (FileOutputStream log = new FileOutputStream(new File(DeviceHost.DEVICE_DIR, "logcat.txt"), true)) {
            log.write(("E/Game(" + (android.os.Process.myPid() + 1) + "): another process\n").getBytes());
        }
        run("com.dallalia.project.crashreport.CrashReportModel dumpCrashLog []");
        run("com.dallalia.project.crashreport.CrashReportModel readLastLog []");
        String lines = (String) run("com.dallalia.project.crashreport.CrashReportModel getLastLog []");
        // The pid is right-aligned to width five inside the parentheses, as %5d gives, matching
        // the logcat line format.
        assertTrue(lines.contains("E/CrashTest(" + String.format("%5d", android.os.Process.myPid()) + "): something broke\n"));
        assertFalse(lines.contains("another process"));
        assertEquals(true, run("com.dallalia.project.crashreport.CrashReportModel getLastErrorFlag []"));
        run("com.dallalia.project.crashreport.CrashReportModel clearLastLog []");
        assertEquals("", model.getLastLog());
        // logLoop must also produce a dump that readLastLog can read, with the same pid filtering.
        run("com.dallalia.project.crashreport.CrashReportModel logLoop []");
        model.readLastLog();
        assertTrue(model.getLastLog().contains("something broke") && !model.getLastLog().contains("another process"));
        model.clearLastLog();

        // Moving deletes crashlog.txt from internal files, and getLastLogFilePath then points to
        // where its content went.
        run("com.dallalia.project.crashreport.CrashReportModel moveLastLog []");
        assertFalse(activity.getFileStreamPath("crashlog.txt").exists());
        String path = (String) run("com.dallalia.project.crashreport.CrashReportModel getLastLogFilePath []");
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).contains("something broke"));

        // handleCrashLog stores its argument both in the lastLog preference and in
        // crashreport.log.
        run("com.dallalia.project.crashreport.CrashReportModel handleCrashLog [\"stack trace\"]");
        assertEquals("stack trace", activity.getSharedPreferences("CrashReportModel", Context.MODE_PRIVATE).getString("lastLog", null));
        assertEquals("stack trace", new String(Files.readAllBytes(activity.getFileStreamPath("crashreport.log").toPath())));
    }
}
