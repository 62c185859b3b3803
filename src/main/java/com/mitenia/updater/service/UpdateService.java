/*
 * Bound service that checks the update server and downloads the new APK. Both jobs run on a
 * background thread and report to the UpdateListener on the main thread. A check fetches the
 * version file and compares its versionCode with the installed one; a download writes
 * <dir>/<fileName>.temp and renames it to <fileName> once it is complete, unless it is stopped.
 */
package com.mitenia.updater.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mitenia.updater.listener.UpdateListener;
import com.mitenia.updater.model.UpdateModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    /**
     * Used as both the connect timeout and the read timeout, so a stalled server ends a check or
     * download with an IOException after 15 seconds instead of blocking its thread.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Returned by onBind, so a client bound in the same process can cast the IBinder and call
     * getService to reach this instance.
     */
    public class MsgBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    private final MsgBinder binder = new MsgBinder();
    /**
     * Every listener call is posted through this handler, so listener methods run on the main
     * thread even though the work runs on new threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not checked for null. setUpdateListener has to be called before a check or download starts,
     * or the posted report throws on the main thread.
     */
    private UpdateListener listener;
    /**
     * Volatile because stopDownloadApk sets it from the caller's thread, while the download thread
     * and the posted reports read it. Each new download resets it to false.
     */
    private volatile boolean downloadStopped;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * getResponseCode sends the request. Any status other than 200, such as the 404 for an absent
     * file, becomes an IOException that the callers report as a check or download error.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
        }
        return conn;
    }

    /**
     * Each call starts its own thread, so two overlapping checks each report separately.
     */
    public void startCheckVersion(final String checkUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open(checkUrl);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        // total -1 turns off both the progress reports and the stop check, so a
                        // check never looks at downloadStopped.
                        copy(in, body, -1);
                    }
                    // The body is decoded as UTF-8. A body that is not a version object, such as
                    // an HTML page, fails in parse and ends in the catch below.
                    final UpdateModel model = UpdateModel.parse(body.toString("UTF-8"));
                    // Only a strictly greater versionCode counts as new: 18 on the server against
                    // 17 installed finds a version, while 17 against 17 reports none.
                    int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    if (model.versionCode > installed) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFoundNewVersion(model);
                            }
                        });
                    } else {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNoFoundNewVersion();
                            }
                        });
                    }
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCheckError(e.toString());
                        }
                    });
                }
            }
        }, "UpdateCheck").start();
    }

    /**
     * A new download clears downloadStopped, so a stop requested before this call has no effect on
     * it. The temp file is named fileName plus ".temp" in dirPath.
     */
    public void startDownloadApk(final UpdateModel model, final String dirPath, final String fileName) {
        downloadStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = new File(dirPath, fileName + ".temp");
                try {
                    HttpURLConnection conn = open(model.apkUrl);
                    // getContentLength is -1 when the server sends no length. Clamping it to 0
                    // keeps total >= 0, so copy still reports progress and checks the stop flag,
                    // and listeners see a total of 0.
                    final int total = Math.max(conn.getContentLength(), 0);
                    postProgress(total, 0);
                    // If the directory still cannot be made, the FileOutputStream below throws and
                    // the failure is reported as a download error.
                    temp.getParentFile().mkdirs();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        copy(in, out, total);
                    }
                    // The final name is given only after copy has returned normally, so a file
                    // under fileName holds the whole body. renameTo signals failure by returning
                    // false, so the failure is turned into an exception here.
                    if (!temp.renameTo(new File(dirPath, fileName))) {
                        throw new IOException("cannot rename " + temp);
                    }
                    postDownload(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFinish();
                        }
                    });
                } catch (final Exception e) {
                    // Deletes the partial file on any failure, including the IOException that copy
                    // throws after stopDownloadApk. If the stop flag is set, postDownload drops
                    // the error report.
                    temp.delete();
                    postDownload(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadError(e.toString());
                        }
                    });
                }
            }
        }, "UpdateDownload").start();
    }

    /** Stops the running download: it deletes its partial file and reports nothing more. */
    public void stopDownloadApk() {
        // Takes effect after the next chunk that copy reads. A download blocked in read first
        // waits for data or for the read timeout.
        downloadStopped = true;
    }

    /**
     * Copies all of in to out; with total >= 0 (a download) it reports the bytes so far after each
     * chunk, and fails once the download is stopped.
     */
    private void copy(InputStream in, OutputStream out, int total) throws IOException {
        byte[] buffer = new byte[8192];
        int done = 0;
        int len;
        // done is an int counter of the bytes copied so far.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            done += len;
            if (total >= 0) {
                // Checked after the chunk has been written, so at most one more chunk reaches the
                // temp file, which the catch then deletes.
                if (downloadStopped) {
                    throw new IOException("download stopped");
                }
                // One main-thread post per chunk: a 50000-byte body read in full 8192-byte chunks
                // gives seven reports, and more if reads return less.
                postProgress(total, done);
            }
        }
    }

    private void postProgress(final int total, final int current) {
        postDownload(new Runnable() {
            @Override
            public void run() {
                listener.onDownloading(total, current);
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** Posts a download report, which is dropped if the download is stopped before it runs. */
    private void postDownload(final Runnable r) {
        // The flag is read again on the main thread when the report runs, so reports queued before
        // a stop are dropped as well.
        post(new Runnable() {
            @Override
            public void run() {
                if (!downloadStopped) {
                    r.run();
                }
            }
        });
    }
}
