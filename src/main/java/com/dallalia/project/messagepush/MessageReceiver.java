/*
 * Turns the alarm broadcasts scheduled by MessagePushModel into status-bar notifications. Nothing
 * is shown while this app's package owns the front task, and broadcasts with any other action are
 * ignored. Weekly entries are also dropped unless today is their day, while a time drift over five
 * minutes is only logged. The notification id is the entry id, so a newer notification for the
 * same entry replaces the older one.
 */
package com.dallalia.project.messagepush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dallalia.project.R;

import java.util.Calendar;
import java.util.List;

public class MessageReceiver extends BroadcastReceiver {
    public static final String TAG = "MessageReceiver";
    public static final String MESSAGE_PUSH_ALARM = "com.sbzh.union.core.messagepush.MESSAGE_PUSH_ALARM";

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Receive a message! title=" + intent.getStringExtra("title") + ", ct = " + context.getPackageName());
        // This check runs before the action check, so every broadcast is dropped while the app is
        // in front.
        if (isTopActivity(context)) {
            Log.d(TAG, "app is running");
            return;
        }
        if (MessagePushModel.instance().getActionName().equals(intent.getAction())) {
            // Falls back to 0 when the intent has no "type" extra.
            int type = intent.getIntExtra("type", 0);

            long curTime = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(curTime);


            //这个在某些手机可能有误差
            int alarmMin = intent.getIntExtra("hour", 0) * 60 + intent.getIntExtra("min", 0);
            int curtMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            if (Math.abs(alarmMin - curtMin) > 5) {
                Log.d(TAG, "误差超过5min");
            }
            if (type == MessageInfo.WeekEvent) {
                // "day" is one less than Calendar.DAY_OF_WEEK, where Sunday is 1. Day 0 therefore
                // matches Sunday, and day 2 matches Tuesday (3).
                if (intent.getIntExtra("day", 0) + 1 != c.get(Calendar.DAY_OF_WEEK)) {
                    return;
                }
            }

            notification(intent.getIntExtra("id", 0), context, intent.getStringExtra("title"),
                    intent.getStringExtra("content"));
        }
    }


    /**
     * getRunningTasks(1) returns at most the front task, and the app counts as in front when that
     * task's top activity belongs to this package.
     */
    protected boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos.size() > 0)//size是任务数，从0开始排顺序
        {//当前正在运行的任务
            if (packageName.equals(runningTaskInfos.get(0).topActivity.getPackageName())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void notification(int id, Context context, String title, String content) {
        try {
            Log.d(TAG, "MessageReceiver notification");
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.app_icon,
                    content, System.currentTimeMillis());
            // DEFAULT_ALL applies the default sound, vibration and lights, and FLAG_AUTO_CANCEL
            // removes the notification when it is tapped.
            notification.defaults = Notification.DEFAULT_ALL;
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
            // A tap opens the game; the title and text are what the notification shows.
            notification.contentIntent = contentIntent;
            notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
            notification.extras.putCharSequence(Notification.EXTRA_TEXT, content);
            // Notifying with an id already shown replaces that notification.
            notificationManager.notify(id, notification);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so onReceive never throws from here.
            Log.d(TAG, "notification exception! " + e.getMessage());
        }

    }

}
