/*
 * End-to-end tests of the updater, driven through the script entry points in AppUpdaterUtils
 * against a local HTTP server that serves whatever byte arrays the test puts in files. They check
 * the dialogs shown, the Unity messages sent, the installer intent, the downloaded file and
 * whether the activity finishes. check waits until either an _AppUpdater message or a dialog line
 * has been printed.
 */
package com.dallalia.project.appupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dallalia.project.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppUpdaterTest extends AppTestBase {
    /**
     * 50000 zero bytes served as the package body; the download test checks the saved file against
     * this length.
     */
    private static final byte[] APK = new byte[50000];
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Bound to the loopback address on port 0, so the system picks a free port, which url
        // reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] data = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get a 404 with no body (length -1), which UpdateService.open turns
            // into an IOException.
            exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (data != null) {
                    out.write(data);
                }
            }
        });
        server.start();
    }

    private String serve(String path, String body) throws Exception {
        files.put(path, body.getBytes("UTF-8"));
        return url(path);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a version file whose apkUrl points at this server. versionName 0.18.0 and fileSize
     * 50000 reappear in the saved file name that the download test expects.
     */
    private String version(int code, String apkPath) {
        return "{\"versionCode\":" + code + ",\"versionName\":\"0.18.0\",\"apkUrl\":\"" + url(apkPath)
                + "\",\"fileSize\":50000,\"releaseNotes\":\"New heroes\",\"centerReleaseNotes\":true}";
    }

    private void check(String url) throws Exception {
        run("com.dallalia.project.appupdater.AppUpdaterUtils CheckBinaryVersion [\"" + url + "\"]");
        // Returns as soon as a message to _AppUpdater or a dialog line is printed, or after about
        // ten seconds.
        waitForOutput("UnitySendMessage _AppUpdater", "dialog: [");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void noNewerVersionFinishesTheCheck() throws Exception {
        check(serve("/v.json", version(17, "/game.apk")));
        // The tests rely on 17 not being newer than the installed versionCode and on 18 being
        // newer. Here the check ends with CheckBinaryVersionFinish and an empty argument.
        assertSent("_AppUpdater CheckBinaryVersionFinish ");
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        files.put("/game.apk", APK);
        check(serve("/v.json", version(18, "/game.apk")));
        String shown = output();
        // The dialog line lists the title, the release notes and the two button labels, in that
        // order.
        assertTrue(shown, shown.contains("dialog: [检测到新版本, New heroes, 立即下载, 退出游戏]"));
        run("tap 立即下载");
        waitForOutput("activity started");
        assertTrue(output().contains("dialog: [新版本下载"));
        Intent install = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
        // The expected name joins the package name, the versionName and the fileSize from the
        // version file.
        File apk = new File(activity.getExternalFilesDir(null), "com.nordera.godsimpact.afk_v0.18.0_s50000.apk");
        assertEquals(APK.length, Files.size(apk.toPath()));
        // The game stays open while the installer is up; the back command then finishes it.
        assertFalse(activity.isFinishing());
        run("back");
        assertTrue(activity.isFinishing());

        // The next check deletes that download and its partial file.
        File temp = new File(apk.getPath() + ".temp");
        // A leftover .temp file is made by hand to check that the next check removes it together
        // with the finished APK.
        temp.createNewFile();
        check(url("/v.json"));
        assertFalse(apk.exists() || temp.exists());
    }

    @Test
    public void quitButtonFinishesTheGame() throws Exception {
        check(serve("/v.json", version(18, "/game.apk")));
        run("tap 退出游戏");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStopsTheDownloadAndQuits() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Sends 10000 of the 50000 bytes and then holds the response until the latch opens, so the
        // cancel tap lands while the download is still running.
        server.createContext("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK, 0, 10000);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(APK, 10000, APK.length - 10000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        check(serve("/v.json", version(18, "/slow.apk")));
        run("tap 立即下载");
        run("tap 取消下载");
        // The server is released only after the tap, so the download thread can read on, hit the
        // stop flag and delete its partial file. The test then expects no installer start and no
        // file with .apk in its name.
        cancelled.countDown();
        host.waitFor(1000);
        assertTrue(activity.isFinishing());
        assertTrue(host.startedActivities.isEmpty());
        assertEquals(0, activity.getExternalFilesDir(null).list((dir, name) -> name.contains(".apk")).length);
    }

    @Test
    public void checkAndDownloadErrorsShowTheErrorDialog() throws Exception {
        // An HTML body fails JSON parsing and an absent file fails with a 404; both show the
        // check-error dialog.
        serve("/bad.json", "<html>not a version file</html>");
        check(url("/bad.json"));
        assertTrue(output().contains("dialog: [" + activity.getString(com.dallalia.project.R.string.game_check_version_error)));
        check(url("/missing.json"));
        assertTrue(output().contains("dialog: [" + activity.getString(com.dallalia.project.R.string.game_check_version_error)));
        // OK starts another check, so a dialog appears again; Cancel finishes the game.
        run("tap OK");
        waitForOutput("dialog: [");
        assertTrue("OK checks again", output().contains("dialog: ["));
        run("tap Cancel");
        assertTrue(activity.isFinishing());

        // This time the version file is valid but its apkUrl returns 404. The result is the
        // download-error dialog, with no .temp file left behind.
        check(serve("/v.json", version(18, "/nothing.apk")));
        run("tap 立即下载");
        waitForOutput(activity.getString(com.dallalia.project.R.string.game_download_apk_error));
        assertTrue(output().contains("dialog: [" + activity.getString(com.dallalia.project.R.string.game_download_apk_error)));
        assertEquals(0, activity.getExternalFilesDir(null).list((dir, name) -> name.endsWith(".temp")).length);
    }

    @Test
    public void installApkStartsTheInstallerForThatFile() throws Exception {
        File apk = new File(activity.getFilesDir(), "given.apk");
        apk.createNewFile();
        run("com.dallalia.project.appupdater.AppUpdaterUtils InstallAPK [\"" + apk + "\"]");
        Intent install = host.startedActivities.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content Uri from FileProvider under the package's fileprovider
        // authority, not a file path.
        assertTrue(install.getData().toString().startsWith("content://com.nordera.godsimpact.afk.fileprovider/"));
    }
}
