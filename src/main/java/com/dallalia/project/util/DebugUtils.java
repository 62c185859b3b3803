/*
 * Shows a short toast over the current Unity activity and logs the same text, posting both through
 * MainThreadHandler so the caller's thread does not matter.
 */
package com.dallalia.project.util;

import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class DebugUtils {
    protected static final String TAG = "DebugUtils";

    public static void Toast(final String text) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, text);
                Toast.makeText(UnityPlayer.currentActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
