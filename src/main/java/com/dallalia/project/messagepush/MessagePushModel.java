/*
 * Schedules local notification alarms from a comma-separated template and tracks an on/off switch
 * for them. startService must run first: it picks the Context used by every other method and the
 * directory searched for the template, then calls updateMessagePush. The template is parsed once
 * into _messageList and cached. updateMessagePush sets a repeating wake-up alarm per daily or
 * weekly entry when the switch is on, or cancels each entry's alarm when it is off.
 * addSystemMessage adds a one-shot alarm for a system entry. Every alarm broadcasts the action
 * that MessageReceiver checks.
 */
package com.dallalia.project.messagepush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class MessagePushModel {
    /**
     * Created on the first call to instance() and kept for the life of the process.
     */
    private static MessagePushModel _instance;
    /**
     * Stays null until startService runs, so isOpen, updateMessagePush and addSystemMessage all
     * need startService to have been called first.
     */
    private Context _context = null;
    public static final String TAG = "MessagePushModel";

    private String _templateFileName = "t_message_push_template";
    /**
     * Assigned only while null, so the template is read at most once per process and later file
     * changes are not picked up.
     */
    private ArrayList<MessageInfo> _messageList;

    /**
     * Directory searched first for the template file; the bundled assets are the fallback.
     */
    private String _filesPath = "";

    public static MessagePushModel instance() {
        if (_instance == null) {
            _instance = new MessagePushModel();
        }
        return _instance;
    }

    public void startService(Context ct) {
        Log.d(TAG, "MessageModel Start Service");

        // The current Unity activity is preferred as the context, but the file path below still
        // comes from ct.
        if (UnityPlayer.currentActivity != null) {
            _context = UnityPlayer.currentActivity;
        } else {
            _context = ct;
        }

        if (ct != null) {
            File fileParent = ct.getExternalFilesDir(null);
            // getExternalFilesDir can return null when shared storage is unavailable, so the
            // internal files directory is used instead.
            if (fileParent != null) {
                _filesPath = fileParent.getAbsolutePath();
            } else {
                _filesPath = ct.getFilesDir().getAbsolutePath();
            }
        }

        updateMessagePush();
    }

    /**
     * Must match MessageReceiver.MESSAGE_PUSH_ALARM, because the receiver ignores broadcasts with
     * any other action.
     */
    public String getActionName() {
        return "com.sbzh.union.core.messagepush.MESSAGE_PUSH_ALARM";
    }


    public void openMessagePush() {
        Log.d(TAG, "openMessagePush");
        // The state is saved before updating because updateMessagePush reads it back through
        // isOpen.
        setMessagePushState(true);
        updateMessagePush();
    }

    public void closeMessagePush() {
        // Returns early when already off, which avoids a second write and a second pass of
        // cancels.
        if (!isOpen()) return;
        setMessagePushState(false);
        updateMessagePush();
    }

    public void updateMessagePush() {
        if (isOpen()) {
            Log.d(TAG, "开启消息推送");
        } else {
            Log.d(TAG, "关闭消息推送");
        }

        Log.d(TAG, "actionName = " + getActionName());
        AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        // One Intent is reused for every entry. Extras do not take part in PendingIntent matching,
        // so the entry id used as request code is what keeps each entry's alarm separate.
        Intent intent = new Intent(getActionName());
        if (_messageList == null) {
            _messageList = readMessageList();
        } else {
            Log.d(TAG, "messageList is not null?");
        }
        try {
            Log.d(TAG, "Start updating...messageList length=" + _messageList.size());
            // 按开关状态设置或取消所有的定时推送
            for (MessageInfo info : _messageList) {
                intent.putExtra("id", info.getId());
                intent.putExtra("title", info.getTitle());

                intent.putExtra("content", info.getContent());

                intent.putExtra("hour", info.getHour());
                intent.putExtra("min", info.getMin());
                intent.putExtra("type", info.getType());
                intent.putExtra("day", info.getDay());

                // The same action and request code give the same PendingIntent in both branches,
                // so cancel removes exactly what setRepeating registered. FLAG_UPDATE_CURRENT
                // replaces the stored extras with this entry's values.
                PendingIntent sender = PendingIntent.getBroadcast(_context, info.getId(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                if (isOpen()) {
                    // 只有每日和每周消息设置重复闹钟
                    if (info.getType() == MessageInfo.EveryDayEvent || info.getType() == MessageInfo.WeekEvent) {
                        Log.d(TAG, "title=" + info.getTitle() + ", alarmTime=" + showDate(info.getNextTime()) + ", repeate=" + info.getRepeatTime());
                        // Setting an alarm again for the same PendingIntent replaces the earlier
                        // one, so repeated calls do not stack alarms.
                        am.setRepeating(AlarmManager.RTC_WAKEUP, info.getNextTime(), info.getRepeatTime(), sender);
                    }
                } else {
                    Log.d(TAG, "cancel");
                    am.cancel(sender);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "updateMessagePush error  " + e.getMessage());
        }
    }

    /**
     * Fires once, delayMillis after now; for example, 60000 fires one minute later. Does nothing
     * when the switch is off or no system entry has this code.
     */
    public void addSystemMessage(int systemType, int delayMillis, boolean isOnlyOne) {
        if (_messageList == null) {
            _messageList = readMessageList();
        }
        MessageInfo info = getSystemMessage(systemType);
        if (info != null && isOpen()) {
            long time = System.currentTimeMillis() + delayMillis;
            AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getActionName());
            intent.putExtra("id", info.getId());
            intent.putExtra("title", info.getTitle());

            intent.putExtra("content", info.getContent());

            intent.putExtra("hour", info.getHour());
            intent.putExtra("min", info.getMin());
            intent.putExtra("type", info.getType());
            intent.putExtra("day", info.getDay());

            // For shared messages the request code is delayMillis. Delays of 60000 and 120000 give
            // two separate alarms, while a repeated delay replaces the earlier alarm with that
            // delay.
            PendingIntent sender;
            if (isOnlyOne) {
                // The entry id as request code plus FLAG_CANCEL_CURRENT drops any earlier pending
                // alarm for this entry, so only the latest one remains.
                sender = PendingIntent.getBroadcast(_context, info.getId(), intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                //允许存在相同消息
                sender = PendingIntent.getBroadcast(_context, delayMillis, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Log.d(TAG, "加一条系统消息推送:" + showDate(time));
            am.set(AlarmManager.RTC_WAKEUP, time, sender);
        }
    }

    /**
     * ".assetbundle" is tried before ".csv". A failed read or parse returns null and moves on to
     * the next extension, and if both fail an empty list is returned, so callers never get null.
     */
    private ArrayList<MessageInfo> readMessageList() {
        ArrayList<MessageInfo> list = tryReadMessageList(".assetbundle");
        if (list == null) {
            list = tryReadMessageList(".csv");
        }
        if (list == null) {
            list = new ArrayList<>();
            Log.d(TAG, "not found assetbundle or csv template for message push");
        }
        return list;
    }

    private ArrayList<MessageInfo> tryReadMessageList(String extname) {
        Log.d(TAG, "getMessageList");
        ArrayList<MessageInfo> list = new ArrayList<MessageInfo>();
        MessageInfo info;
        try {
            InputStream in = null;
            // For each extension, a file in the files directory takes precedence over the asset
            // under MessagePush/.
            File file = new File(_filesPath + "/" + _templateFileName + extname);
            if (file.isFile() && file.exists()) {
                Log.d(TAG, "will read message push file:" + file.getAbsolutePath());
                in = new FileInputStream(file);
            } else {
                String pathname = "MessagePush/" + _templateFileName + extname;
                Log.d(TAG, "try to read message push file:" + pathname);
                in = _context.getAssets().open(pathname);
            }

            // available() is used as the total length and the whole content is read with a single
            // read call.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            String fileCon = new String(buffer, "UTF-8");
            // Both \r and \n act as delimiters and empty lines are skipped, so blank lines are not
            // counted among the five header rows.
            StringTokenizer st = new StringTokenizer(fileCon, "\r\n");
            int height = st.countTokens();
            String[] readline = new String[height];
            int j = 0;
            while (st.hasMoreTokens()) {
                readline[j++] = st.nextToken();
            }

            // 前5行为表头
            for (int i = 5; i < readline.length; i++) {
                info = new MessageInfo();
                // StringTokenizer skips empty fields, so an empty column shifts every later field
                // left. A row with fewer than eight fields throws, and the whole file is then
                // discarded.
                StringTokenizer st1 = new StringTokenizer(readline[i], ",");
                String id = st1.nextToken();
                String title = st1.nextToken();
                String type = st1.nextToken();
                String system = st1.nextToken();// 系统通知
                String content = st1.nextToken();
                String day = st1.nextToken();
                String hour = st1.nextToken();
                String min = st1.nextToken();

                info.setId(Integer.parseInt(id));
                info.setTitle(title);
                info.setType(Integer.parseInt(type));
                info.setSystem(Integer.parseInt(system));
                info.setContent(content);
                info.setDay(Integer.parseInt(day));
                info.setHour(Integer.parseInt(hour));
                info.setMin(Integer.parseInt(min));

                list.add(info);
            }


        } catch (Exception e) {
            Log.d(TAG, "getMessageList error  " + e.getMessage());
            // null tells readMessageList to try the next extension; rows parsed before the failure
            // are dropped.
            return null;
        }

        return list;
    }

    /**
     * Returns the first match in file order, so a later row with the same system code is never
     * used.
     */
    private MessageInfo getSystemMessage(int systemType) {
        for (MessageInfo info : _messageList) {
            if (info.getType() == MessageInfo.SystemEvent && info.getSystem() == systemType) {
                return info;
            }
        }
        return null;
    }


    private boolean isOpen() {
        SharedPreferences prefs = _context.getSharedPreferences("ZhaohuanMessagePush", Context.MODE_PRIVATE);
        // Defaults to true, so push counts as on until closeMessagePush saves false.
        return prefs.getBoolean("0", true);
    }

    private void setMessagePushState(Boolean open) {
        Log.d(TAG, "setMessagePushState");
        SharedPreferences prefs = _context.getSharedPreferences("ZhaohuanMessagePush", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("0", open);
        // commit writes synchronously, so the new state is on disk before updateMessagePush runs.
        e.commit();
    }


    /**
     * Used only for logging. The month gets +1 because Calendar months start at 0, seconds are
     * always printed as 0, and DAY_OF_WEEK runs from 1 (Sunday) to 7.
     */
    private String showDate(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
                + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":0"
                + "  day of week is " + c.get(Calendar.DAY_OF_WEEK);
    }

}
