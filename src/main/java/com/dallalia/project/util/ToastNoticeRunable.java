/*
 * A Runnable that, when run, shows the stored text as a short toast over Unity's current activity.
 */
package com.dallalia.project.util;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * 窗口提示辅助类
 */
public class ToastNoticeRunable implements Runnable {
    private String _log;

    public ToastNoticeRunable(String log) {
        _log = log;
    }

    public void run() {
        Toast.makeText(UnityPlayer.currentActivity, _log, Toast.LENGTH_SHORT).show();
    }
}
