/*
 * Tests local push messages: rows of a CSV template become repeating AlarmManager alarms, and a
 * fired alarm becomes a notification only while the game is not in front and, for weekly rows,
 * only on that row's day. The tests write the template into external files and read results from
 * Robolectric's shadow alarm and notification managers; host.home puts the game in the background.
 * The ZhaohuanMessagePush preference records whether pushes are on, and closing and opening remove
 * and restore the alarms.
 */
package com.dallalia.project.messagepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dallalia.project.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

public class MessagePushTest extends AppTestBase {
    /**
     * Five header lines come before the data rows; in the rows used below, the columns are id,
     * title, type (1 daily, 2 weekly), a fourth value that is always 0 here, content, day of week
     * counted from 0, hour and minute.
     */
    private static final String HEADER = "id\nint\ncomment\nkey\nnote\n";

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void template(String rows) throws Exception {
        // Overwrites the template in external files so that startService reads these rows.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "t_message_push_template.csv"))) {
            out.write((HEADER + rows).getBytes("UTF-8"));
        }
    }

    @Test
    public void templateRowsBecomeAlarmsAndAlarmsNotifications() throws Exception {
        // With no test template written, the rows startService finds yield one daily and one
        // weekly alarm; their order in the shadow list is not relied on, so the intervals are
        // sorted first.
        run("com.dallalia.project.messagepush.MessagePushModel startService [null]");
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms();
        assertEquals(2, set.size());
        long[] intervals = {set.get(0).getIntervalMs(), set.get(1).getIntervalMs()};
        java.util.Arrays.sort(intervals);
        assertEquals(AlarmManager.INTERVAL_DAY, intervals[0]);
        assertEquals(AlarmManager.INTERVAL_DAY * 7, intervals[1]);

        run("com.dallalia.project.messagepush.MessagePushModel closeMessagePush []");
        assertEquals(0, alarms().size());
        // Closing removes every alarm and stores false under key 0.
        assertEquals(false, activity.getSharedPreferences("ZhaohuanMessagePush", Context.MODE_PRIVATE).getBoolean("0", true));
        // While pushes are off, a system message adds no alarm, and reopening brings back only the
        // two template alarms.
        run("com.dallalia.project.messagepush.MessagePushModel addSystemMessage [1, 60000, true]");
        assertEquals(0, alarms().size());
        run("com.dallalia.project.messagepush.MessagePushModel openMessagePush []");
        assertEquals(2, alarms().size());

        // Counts show the key is id and flag together: two true calls for id 1 add one alarm (2 to
        // 3), then the two false calls for id 1 add one and id 9 another (3 to 5), so a true and a
        // false message with the same id are kept apart.
        run("com.dallalia.project.messagepush.MessagePushModel addSystemMessage [1, 60000, true]");
        run("com.dallalia.project.messagepush.MessagePushModel addSystemMessage [1, 120000, true]");
        assertEquals(3, alarms().size());
        run("com.dallalia.project.messagepush.MessagePushModel addSystemMessage [1, 60000, false]");
        run("com.dallalia.project.messagepush.MessagePushModel addSystemMessage [1, 120000, false]");
        run("com.dallalia.project.messagepush.MessagePushModel addSystemMessage [9, 60000, false]");
        assertEquals(5, alarms().size());

    }

    /** The game's template with one row, started, and its alarm fired while the game is not in front. */
    private void fireOnlyRow(String row) throws Exception {
        template(row);
        run("com.dallalia.project.messagepush.MessagePushModel startService [null]");
        host.home();
        // Fires the first alarm's PendingIntent by hand, as the alarm service would.
        alarms().get(0).operation.send();
        host.runDue();
    }

    @Test
    public void alarmBecomesANotificationOnlyWhileTheGameIsNotInFront() throws Exception {
        template("4,Daily,1,0,Your reward waits,0,12,0\n");
        run("com.dallalia.project.messagepush.MessagePushModel startService [null]");
        // Firing while the game is in front shows nothing; after home the same alarm posts
        // notification 4, with the row's id as the notification id, its content as ticker and
        // text, and its title as the title.
        alarms().get(0).operation.send();
        host.runDue();
        assertEquals(0, notifications().getActiveNotifications().length);
        host.home();
        alarms().get(0).operation.send();
        host.runDue();
        Notification shown = shadowOf(notifications()).getNotification(4);
        assertEquals("Your reward waits", shown.tickerText);
        assertEquals("Daily", shown.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Your reward waits", shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Tapping the notification opens the game's activity.
        assertEquals(activity.getComponentName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent());
        // An intent with a different action is ignored even though it carries an id and content.
        new MessageReceiver().onReceive(activity, new Intent("other").putExtra("id", 6).putExtra("content", "x"));
        assertNull(shadowOf(notifications()).getNotification(6));
    }

    @Test
    public void weeklyAlarmNotifiesOnItsDayOnly() throws Exception {
        // DAY_OF_WEEK runs from 1 for Sunday to 7; subtracting one gives the row's 0-based day, so
        // Wednesday, 4, becomes 3.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        fireOnlyRow("5,Boss,2,0,The boss is here," + today + ",20,0\n");
        assertEquals("The boss is here", shadowOf(notifications()).getNotification(5).tickerText);
    }

    @Test
    public void weeklyAlarmOnAnotherDayNotifiesNothing() throws Exception {
        // DAY_OF_WEEK mod 7 gives the next day 0-based: Saturday, 7, becomes 0 (Sunday), and
        // Wednesday, 4, becomes 4 (Thursday).
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
        fireOnlyRow("5,Boss,2,0,The boss is here," + tomorrow + ",20,0\n");
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void theGamesTemplateIsReadAndAMalformedOneSetsNothing() throws Exception {
        template("7,Raid,2,0,The raid opens,3,21,15\n");
        run("com.dallalia.project.messagepush.MessagePushModel startService [null]");
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms().get(0).getIntervalMs());

        run("com.dallalia.project.messagepush.MessagePushModel closeMessagePush []");
        set(MessagePushModel.class, "_instance", null);
        // The second row has an empty title and only seven columns; the whole template is
        // rejected, so even the valid raid row is not scheduled.
        template("7,Raid,2,0,The raid opens,3,21,15\n8,,1,0,no title,0,8\n");
        run("com.dallalia.project.messagepush.MessagePushModel startService [null]");
        run("com.dallalia.project.messagepush.MessagePushModel openMessagePush []");
        assertEquals(0, alarms().size());
    }

    @Test
    public void nextTimeIsTheNextHourAndMinuteOnTheRowsDay() {
        long now = System.currentTimeMillis();
        for (int type : new int[]{MessageInfo.EveryDayEvent, MessageInfo.WeekEvent}) {
            for (int day = 0; day < 7; day++) {
                MessageInfo info = new MessageInfo();
                info.setType(type);
                info.setDay(day);
                // Hours 0 to 18 and minutes 0 to 42 stay within range for days 0 to 6.
                info.setHour(day * 3);
                info.setMin(day * 7);
                Calendar next = Calendar.getInstance();
                next.setTimeInMillis(info.getNextTime());
                long ahead = next.getTimeInMillis() - now;
                // The next time must be strictly in the future and no further away than one repeat
                // period.
                assertTrue(ahead > 0 && ahead <= info.getRepeatTime());
                assertEquals(day * 3, next.get(Calendar.HOUR_OF_DAY));
                assertEquals(day * 7, next.get(Calendar.MINUTE));
                assertEquals(0, next.get(Calendar.SECOND));
                if (type == MessageInfo.WeekEvent) {
                    // For weekly rows the 0-based day plus one is the Calendar day, so day 0 falls
                    // on Sunday.
                    assertEquals(day + 1, next.get(Calendar.DAY_OF_WEEK));
                }
            }
        }
    }

    @Test
    public void messageServiceIsDeclaredAndStartsAndStops() {
        Intent intent = new Intent(activity, MessageService.class);
        // Resolving the intent shows MessageService is declared in the manifest.
        assertEquals(MessageService.class.getName(), activity.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // Creating, starting and destroying the service in that order must log exactly these three
        // lines under its tag.
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1).destroy();
        assertEquals("[MessageService Create, MessageService Start, MessageService onDestroy]",
                ShadowLog.getLogsForTag(MessageService.TAG).stream().map(item -> item.msg).collect(Collectors.toList()).toString());
    }
}
