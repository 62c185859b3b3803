/*
 * Runs app binary version checks and APK installs through the AppUpdater library on behalf of
 * Unity. Unity calls CheckBinaryVersion or InstallAPK, which post their work to MainThreadHandler.
 * StartCheckVersion lazily builds one shared updater and listener, and each check first deletes
 * the previously downloaded APK files recorded in shared preferences. Activity start and stop
 * calls are kept in statics and replayed to the updater when it is created later, so its lifecycle
 * state stays in step; check and download errors show CheckErrorDialog, whose buttons retry the
 * check or close the app.
 */
package com.dallalia.project.appupdater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dallalia.project.R;
import com.dallalia.project.util.MainThreadHandler;
import com.mitenia.updater.AppUpdater;
import com.mitenia.updater.listener.UpdateResultListener;
import com.mitenia.updater.utils.AndroidUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AppUpdaterUtils {
    /**
     * Request code shared with GameMainActivity.onActivityResult and copied into
     * AppUpdater.INSTALL_NEW_APP_CODE before the updater is built.
     */
    public static final int INSTALL_NEW_APP_CODE = 20180621;
    protected static String GO_NAME = "_AppUpdater";
    protected static String PREFS_LAST_DOWNLOAD = "Prefs_AppUpdaterLastDownload";

    public static void CheckBinaryVersion(final String checkUrl) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                StartCheckVersion(checkUrl);
            }
        });
    }

    public static void InstallAPK(final String apkPath) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                AndroidUtil.installApk(UnityPlayer.currentActivity, apkPath, INSTALL_NEW_APP_CODE);
            }
        });
    }

    protected static boolean s_mainActivityStarted;
    protected static Activity s_mainActivity;
    protected static AppUpdater s_updater;
    protected static UpdateResultListener s_listener;

    public static void StartCheckVersion(String checkUrl) {
        // The updater and listener are built only on the first call; later calls reuse them and
        // only change the check URL before checking again.
        if (s_updater == null) {
            AppUpdater.INSTALL_NEW_APP_CODE = INSTALL_NEW_APP_CODE;
            s_listener = new UpdateResultListener() {
                @Override
                public void onCheckError(String s) {
                    ShowCheckErrorDialog(R.string.game_check_version_error);
                }
                @Override
                public void onNotFoundSDCard() {
                    ShowCheckErrorDialog(R.string.game_not_found_sdcard);
                }
                @Override
                public void onDownloadError(String s) {
                    ShowCheckErrorDialog(R.string.game_download_apk_error);
                }
                @Override
                public void onCheckVersionFinish() {
                    // 定义Unity的GameObject名为“_AppUpdater”,接受Android的查询版本更新的完成后的消息
                    UnityPlayer.UnitySendMessage(GO_NAME, "CheckBinaryVersionFinish", "");
                }
                @Override
                public void onInstallNewVersion() {
                }

                @Override
                public void onStartDownload(String path) {
                    // Records the download target so the next check can delete it and its
                    // temporary file.
                    SetLastDownloadPath(path);
                }
            };
            s_updater = AppUpdater.with(UnityPlayer.currentActivity);
            s_updater.setUpdateResultListener(s_listener);
            // Replays the last lifecycle event recorded by OnMainActivityStart or
            // OnMainActivityStop, since those may have run before the updater existed.
            if (s_mainActivityStarted) {
                OnMainActivityStart(s_mainActivity);
            } else {
                OnMainActivityStop(s_mainActivity);
            }
        }
        s_updater.setHostUpdateCheckUrl(checkUrl);
        CallUpdaterCheckVersion();
    }

    public static void SetLastDownloadPath(String path) {
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(PREFS_LAST_DOWNLOAD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("path", path);
        // commit writes synchronously and returns only after the value is stored.
        editor.commit();
    }
    public static void ClearLastDownloadPath() {
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(PREFS_LAST_DOWNLOAD, Context.MODE_PRIVATE);
        String path = prefs.getString("path", "");
        // An empty default means no download has been recorded, so there is nothing to delete.
        if ("".equals(path)) {
            return;
        }
        SafeDeleteFile(path);
        // Also removes the partial download, which uses the same path with a ".temp" suffix.
        SafeDeleteFile(path + ".temp");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("path");
        editor.commit();
    }
    /**
     * Any exception is swallowed and the delete result is ignored, so a file that cannot be
     * removed is silently left in place.
     */
    public static void SafeDeleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {

        }
    }
    public static void CallUpdaterCheckVersion() {
        if (s_updater != null) {
            // Runs before every check, including retries from the error dialog, so each check
            // starts without the previous APK files.
            ClearLastDownloadPath();
            s_updater.check();
        }
    }
    public static void ShowCheckErrorDialog(int messageId) {
        // The dialog is built on the current Unity activity, and its text is set before show
        // because the dialog reads it in onCreate.
        Context context = UnityPlayer.currentActivity;
        String message = context.getString(messageId);
        CheckErrorDialog dialog = new CheckErrorDialog(context);
        dialog.SetContent(message);
        dialog.show();
    }

    public static String GetPackageName() {
        return UnityPlayer.currentActivity.getPackageName();
    }

    public static void OnMainActivityStart(Activity activity) {
        s_mainActivityStarted = true;
        s_mainActivity = activity;
        if (s_updater != null) {
            s_updater.OnMainActivityStart(activity);
        }
    }
    public static void OnMainActivityStop(Activity activity) {
        s_mainActivityStarted = false;
        s_mainActivity = activity;
        if (s_updater != null) {
            s_updater.OnMainActivityStop(activity);
        }
    }
}
