/*
 * What UpdateService reports to AppUpdater, always on the main thread: the result of a version
 * check and the progress and end of an APK download.
 */
package com.mitenia.updater.listener;

import com.mitenia.updater.model.UpdateModel;

public interface UpdateListener {
    void onFoundNewVersion(UpdateModel appInfo);

    void onNoFoundNewVersion();

    /**
     * First called with currentLen 0 once the total is known (0 when the server gives none), then
     * with the bytes received so far.
     */
    void onDownloading(int totalSize, int currentLen);

    void onDownloadFinish();

    void onDownloadError(String errorMsg);

    void onCheckError(String errorMsg);
}
