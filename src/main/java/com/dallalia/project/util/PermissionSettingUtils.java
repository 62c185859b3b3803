/*
 * Opens this app's page in the system settings, where the player can grant its permissions.
 */
package com.dallalia.project.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class PermissionSettingUtils {
    protected static final String TAG = "PermissionSettingUtils";

    /**
     * True when the settings screen was started, false when it could not be.
     */
    public static boolean gotoPermissionSetting(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no settings screen: " + e);
            return false;
        }
    }
}
