/*
 * One row of the message push template: a daily, weekly or system message with its text and the
 * time it is due. day runs from 0 (Sunday) to 6 (Saturday), one less than Calendar.DAY_OF_WEEK.
 */
package com.dallalia.project.messagepush;

import android.app.AlarmManager;

import java.util.Calendar;

public class MessageInfo {
    public static final int EveryDayEvent = 1;
    public static final int WeekEvent = 2;
    public static final int SystemEvent = 3;

    private int id;
    private String title;
    private int type;
    private int system;
    private String content;
    private int day;
    private int hour;
    private int min;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getSystem() { return system; }
    public void setSystem(int system) { this.system = system; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getHour() { return hour; }
    public void setHour(int hour) { this.hour = hour; }
    public int getMin() { return min; }
    public void setMin(int min) { this.min = min; }

    /**
     * The first moment after now at hour:min, on the row's weekday for a weekly row.
     */
    public long getNextTime() {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.getTimeInMillis() <= now || (type == WeekEvent && c.get(Calendar.DAY_OF_WEEK) != day + 1)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * A week for a weekly row, else a day.
     */
    public long getRepeatTime() {
        return type == WeekEvent ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
    }
}
