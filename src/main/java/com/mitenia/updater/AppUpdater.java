/*
 * Drives an in-app update flow for an Activity: it binds UpdateService, asks it to check
 * hostUpdateCheckUrl, and turns the service's callbacks into dialogs, a download with a progress
 * bar and an APK install. with() builds an instance, the setters configure it, and check() either
 * binds the service or, when it is already bound, starts the check at once. Most service callbacks
 * are queued in mCacheRunList until OnMainActivityStart opens the gate, then run in arrival order,
 * and OnMainActivityStop closes the gate again. Choosing to quit finishes the Activity and
 * unbinds, clearing the service, the connection and the context.
 */
package com.mitenia.updater;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;

import com.mitenia.updater.listener.UpdateListener;
import com.mitenia.updater.listener.UpdateResultListener;
import com.mitenia.updater.model.UpdateModel;
import com.mitenia.updater.service.UpdateService;
import com.mitenia.updater.utils.AndroidUtil;
import com.mitenia.updater.widget.CheckedDialogFragment;
import com.mitenia.updater.widget.ProgressDialogFragment;

import java.io.File;
import java.util.ArrayList;

public class AppUpdater {

    /**
     * Passed as is to UpdateService.startCheckVersion; stays null unless setHostUpdateCheckUrl is
     * called.
     */
    private String hostUpdateCheckUrl;
    /**
     * Set in onServiceConnected and null again after release; check uses it to decide whether to
     * start the check right away.
     */
    private UpdateService updateService;
    private ServiceConnection serviceConn;
    private Context context;
    private UpdateResultListener resultListener;
    private CheckedDialogFragment checkResultDialog;
    private ProgressDialogFragment downloadProgressDialog;

    /**
     * Request code passed to AndroidUtil.installApk; as a static int it is 0 unless a caller
     * assigns it.
     */
    public static int INSTALL_NEW_APP_CODE;
    private String mDownloadFileNamePrefix;
    private String mDownloadDirPath; // sdcard apk absolute path
    private String mDownloadFileName; // apk name
    private String mDownloadFullPath; // apk full path
    /**
     * Equals 1024 raised to the unit index chosen in setProgressTxtFormat, e.g. 1048576 for MB;
     * raw byte counts are divided by it before they reach the progress bar.
     */
    private float fDivSize = 1f;  // 文件下载进度条转换系数
    /**
     * Total size reported on the first download callback; 0 means unknown and switches the label
     * to the unknown-size form.
     */
    private long fileSize;
    private String format;
    private boolean downloadInBack;

    /**
     * Gate for SafeCallRunnable: while it is false, callbacks are queued instead of run.
     */
    private boolean mMainActivityStarted = false;
    private Handler mMainHandler = null;
    /**
     * FIFO of deferred callbacks, drained by TickCacheRunList and emptied by check.
     */
    private ArrayList<Runnable> mCacheRunList = new ArrayList<>();

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so
     * tryDownloadNewVersion reads the directory again before downloading.
     */
    private AppUpdater(Context context) {
        this.context = context;
        mDownloadDirPath = GetDownloadDirPath();
        mDownloadFileNamePrefix = context.getApplicationInfo().packageName;
    }

    private String GetDownloadDirPath() {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null)
            return externalFilesDir.getAbsolutePath();
        return null;
    }

    public static AppUpdater with(Context context) {
        // The context is later cast to Activity for finish, the fragment manager and installApk,
        // so any other kind of context is rejected here.
        if (context instanceof Activity == false) {
            throw new RuntimeException("ensure parameter \"context\" is instance of Activity");
        }
        return new AppUpdater(context);
    }

    /**
     * Finishes the Activity before release, because release nulls the context that finish needs.
     */
    void onCancelUpdate(UpdateModel appInfo) {
        ((Activity) context).finish();
        release();
    }

    void tryInit() {
        // Repeated check calls reuse the existing binding instead of binding twice.
        if (serviceConn != null) {
            return;
        }

        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder must be an UpdateService.MsgBinder, so the service has to be bound
                // in-process.
                updateService = ((UpdateService.MsgBinder)service).getService();
                updateService.setUpdateListener(mUpdateListener);
                // On the first bind the check starts here, because check found updateService still
                // null.
                startCheckVersion();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                release();
            }
        };

        Intent intent = new Intent(context, UpdateService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
        // arrives later, not during this call.
        context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
    }


    public void check() {
        // Drops callbacks still queued from an earlier check so that stale results are not
        // replayed.
        mCacheRunList.clear();
        tryInit();
        // True only once an earlier bind has completed; otherwise onServiceConnected starts the
        // check.
        if (updateService != null) {
            startCheckVersion();
        }
    }

    void startCheckVersion() {
        updateService.startCheckVersion(hostUpdateCheckUrl);
    }

    private void tryDownloadNewVersion(final UpdateModel appInfo) {
        // A null directory means no storage: the listener is told and no download starts.
        mDownloadDirPath = GetDownloadDirPath();
        if (mDownloadDirPath == null) {
            if (resultListener != null) {
                resultListener.onNotFoundSDCard();
            }
            return;
        }
        downloadProgressDialog = new ProgressDialogFragment();
        downloadProgressDialog.setTitle("新版本下载");
        downloadProgressDialog.setMessage("正在下载新版本，请稍后...");
        downloadProgressDialog.setPositiveButton("后台下载");
        downloadProgressDialog.setNegativeButton("取消下载");
        downloadProgressDialog.setOnButtonClickListener(new ProgressDialogFragment.OnClickBtnListener() {
            @Override
            public void clicked(ProgressDialogFragment dialogFragment, int which) {
                // Button 1 is the background option. It closes the dialog but, unlike button 2,
                // does not call stopDownloadApk.
                if (which == 1) {
                    dialogFragment.dismiss();
                    downloadInNotification();
                }
                if (which == 2) {
                    dialogFragment.dismiss();
                    updateService.stopDownloadApk();
                    onCancelUpdate(appInfo);
                }
            }
        });
        // Not cancelable, so the only ways out of the dialog are its two buttons.
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.show(((Activity) context).getFragmentManager(), "ProgressDialogFragment");
        // mDownloadFileName was set in HandleFoundNewVersion, whose dialog is the only route to
        // this method.
        updateService.startDownloadApk(appInfo, mDownloadDirPath, mDownloadFileName);
        if (resultListener != null) {
            String downloadFilePath = mDownloadDirPath + File.separator + mDownloadFileName;
            resultListener.onStartDownload(downloadFilePath);
        }
    }

    private void release () {
        if (context != null) {
            context.unbindService(serviceConn);
        }
        updateService = null;
        serviceConn = null;
        context = null;
    }

    /**
     * Finds the largest unit that keeps the size below 1024 by dividing by 1024 per step. For
     * example, 5242880 bytes gives 5120 and then 5, so the index is 2 (MB), fDivSize is 1048576
     * and the bar maximum is 5.
     */
    private ProgressDialogFragment setProgressTxtFormat(ProgressDialogFragment progressDialog, long fileSize) {
        float size = fileSize;
        String[] units={"B","KB","MB","GB"};
        int fileSizeIndex = 0;
        while(size >=1024 && fileSizeIndex < 4) {
            size /= 1024;
            fileSizeIndex++;
        }
        fDivSize = (float) Math.pow(1024, fileSizeIndex);
        // Tests the field, not the parameter. When onDownloading passes currentLen for an unknown
        // total, the unknown-size label is used while the unit still follows currentLen.
        if (this.fileSize != 0) {
            format = "%1"+"f" + units[fileSizeIndex] + " / "+"%2"+"f" + units[fileSizeIndex];
            progressDialog.setMax(size);
        } else {
            format = "%1"+"f" + units[fileSizeIndex] + " / 未知大小";
        }
        progressDialog.setProgressNumberFormat(format);
        return progressDialog;
    }

    private void setProgressValue(ProgressDialogFragment progressDialog, float progress) {
        progressDialog.setProgress(progress);
    }


    /**
     * Callbacks from UpdateService. All of them except onDownloading go through SafeCallRunnable,
     * so they may run later, from TickCacheRunList.
     */
    private UpdateListener mUpdateListener = new UpdateListener() {

        @Override
        public void onFoundNewVersion(final UpdateModel appInfo) {
            SafeCallRunnable(new Runnable() {
                @Override
                public void run() {
                    HandleFoundNewVersion(appInfo);
                }
            });
        }

        protected void HandleFoundNewVersion(final UpdateModel appInfo) {
            // For example, prefix com.example.game, version 1.2 and size 5242880 give
            // com.example.game_v1.2_s5242880.apk; getName keeps only the part after the last
            // separator.
            String fileName = mDownloadFileNamePrefix + "_v" + appInfo.getVersionName() + "_s" + appInfo.fileSize + ".apk";
            mDownloadFileName = new File(fileName).getName();
            String releaseNotes = appInfo.getReleaseNotes();
            checkResultDialog = new CheckedDialogFragment();
            checkResultDialog.setTitle("检测到新版本");
            checkResultDialog.setMessage(releaseNotes);
            // messageGravity
            int g = appInfo.centerReleaseNotes ? Gravity.CENTER : Gravity.LEFT;
            checkResultDialog.setMessageGravity(g);
            checkResultDialog.setPositiveButton("立即下载");
            checkResultDialog.setNegativeButton("退出游戏");

            checkResultDialog.setOnButtonClickListener(new CheckedDialogFragment.OnClickBtnListener() {
                @Override
                public void clicked(CheckedDialogFragment dialogFragment, int which) {
                    if (which == 1) { // positive button clicked
                        dialogFragment.dismiss();
                        tryDownloadNewVersion(appInfo);
                    }
                    if (which == 2) { // negative button clicked
                        dialogFragment.dismiss();
                        onCancelUpdate(appInfo);
                    }
                }
            });
            checkResultDialog.setCanceledOnTouchOutside(false);
            checkResultDialog.show(((Activity) context).getFragmentManager(),"CheckedDialogFragment");
        }

        @Override
        public void onNoFoundNewVersion() {
            SafeCallRunnable(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) {
                        resultListener.onCheckVersionFinish();
                    }
                }
            });
        }

        @Override
        public void onDownloading(int totalSize, int currentLen) {
            // A zero length marks the first callback: it records the total and builds the label
            // and the bar maximum once.
            if (currentLen == 0) {
                fileSize = totalSize;
                downloadProgressDialog = setProgressTxtFormat(downloadProgressDialog, fileSize);
            } else if (!downloadInBack) {
                // With an unknown total, the unit is recomputed from the bytes received so far on
                // each update, so the label can move from KB to MB.
                if (fileSize == 0) {
                    downloadProgressDialog = setProgressTxtFormat(downloadProgressDialog, currentLen);
                }
                // For example, 2621440 bytes with fDivSize 1048576 shows 2.5 in MB.
                setProgressValue(downloadProgressDialog, (float)currentLen / fDivSize);
            }
        }

        @Override
        public void onDownloadFinish() {
            SafeCallRunnable(new Runnable() {
                @Override
                public void run() {
                    downloadProgressDialog.dismiss();
                    // Built from the same fields that tryDownloadNewVersion used for the download
                    // target.
                    String installApkPath = mDownloadDirPath + File.separator + mDownloadFileName;
                    AndroidUtil.installApk((Activity)context, installApkPath, INSTALL_NEW_APP_CODE);
                    if (resultListener != null) {
                        resultListener.onInstallNewVersion();
                    }
                }
            });
        }

        @Override
        public void onDownloadError(final String errorMsg) {
            SafeCallRunnable(new Runnable() {
                @Override
                public void run() {
                    downloadProgressDialog.dismiss();
                    if (resultListener != null) {
                        resultListener.onDownloadError(errorMsg);
                    }
                }
            });
        }

        @Override
        public void onCheckError(final String errorMsg) {
            SafeCallRunnable(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) {
                        resultListener.onCheckError(errorMsg);
                    }
                }
            });
        }
    };

    private void downloadInNotification() {
    }

    public AppUpdater setHostUpdateCheckUrl(String hostUpdateCheckUrl) {
        this.hostUpdateCheckUrl = hostUpdateCheckUrl;
        return this;
    }

    public AppUpdater setUpdateResultListener(UpdateResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    /**
     * Call this when the main activity starts. The Handler binds to the calling thread's looper,
     * and the queue drains 100 ms later.
     */
    public void OnMainActivityStart(Activity activity) {
        mMainActivityStarted = true;
        if (mMainHandler == null) {
            mMainHandler = new Handler();
        }
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TickCacheRunList();
            };
        }, 100);
    }

    private void SafeCallRunnable(Runnable runnable) {
        // Queues while the gate is closed or earlier callbacks are still pending, so a new
        // callback never overtakes queued ones.
        if (!mMainActivityStarted || mCacheRunList.size() > 0) {
            mCacheRunList.add(runnable);
            return;
        }
        runnable.run();
    }

    private void TickCacheRunList() {
        // The gate is checked only once; a stop during the drain does not halt it.
        if (!mMainActivityStarted) return ;
        while (mCacheRunList.size() > 0) {
            Runnable runnable = mCacheRunList.get(0);
            // Each callback is removed before it runs, so it is never run twice, and any callback
            // it queues is drained in the same loop.
            mCacheRunList.remove(0);
            runnable.run();
        }
    }

    public void OnMainActivityStop(Activity activity) {
        // Only closes the gate; queued callbacks stay until the next start or check.
        mMainActivityStarted = false;
    }

}
