/*
 * Starts the system package installer for a downloaded APK.
 */
package com.mitenia.updater.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class AndroidUtil {
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * The file is handed over as a content:// Uri of GameFileProvider (authority
     * <package>.fileprovider), and the installer's answer comes back to the activity's
     * onActivityResult under requestCode.
     */
    public static void installApk(Activity activity, String apkPath, int requestCode) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, requestCode);
    }
}
