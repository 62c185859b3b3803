/*
 * What AppUpdater reports to the app about a check and an update.
 */
package com.mitenia.updater.listener;

public interface UpdateResultListener {
    void onCheckError(String errorMsg);

    void onNotFoundSDCard();

    void onDownloadError(String errorMsg);

    void onCheckVersionFinish();

    void onInstallNewVersion();

    void onStartDownload(String path);
}
