/*
 * Lazily creates one shared Handler and forwards post and postDelayed to it, so Runnables run on
 * the main thread, whichever thread called instance() first.
 */
package com.dallalia.project.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
    private static MainThreadHandler _instance;

    private Handler _handler = new Handler(Looper.getMainLooper());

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
