/*
 * Started service with no work of its own: it only logs its lifecycle callbacks. onBind returns
 * null, so it can be started but not bound.
 */
package com.dallalia.project.messagepush;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageService extends Service {
    public static final String TAG = "MessageService";

    /**
     * onStart is the older start callback; the superclass call is kept.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "MessageService Start");
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "MessageService Create");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "MessageService onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
