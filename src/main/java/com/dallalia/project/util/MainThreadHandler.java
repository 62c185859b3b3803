/*
 * Lazily creates one shared Handler and forwards post and postDelayed to it, so Runnables run on
 * the thread whose looper was current when instance() first ran.
 */
package com.dallalia.project.util;

import android.os.Handler;

public class MainThreadHandler {
    private static MainThreadHandler _instance;

    private Handler _handler = new Handler();

    public static MainThreadHandler instance() {
        if (_instance == null) {
            _instance = new MainThreadHandler();
        }

        return _instance;
    }

    public void post(Runnable r) {
        _handler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        _handler.postDelayed(r, delayMillis);
    }
}
