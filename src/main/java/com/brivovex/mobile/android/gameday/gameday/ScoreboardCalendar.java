package com.brivovex.mobile.android.gameday.gameday;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The scoreboard's day, in New York time, kept within the season that ranges.json gives:
 * {"start":"yyyyMMdd","end":"yyyyMMdd"}. Without ranges the days are unbounded.
 */
public class ScoreboardCalendar {

    public static final TimeZone NEW_YORK_TIME_ZONE = TimeZone.getTimeZone("America/New_York");

    private final Calendar _first;
    private final Calendar _last;
    private final Calendar _calendar = Calendar.getInstance(NEW_YORK_TIME_ZONE);

    public ScoreboardCalendar(JSONObject ranges) {
        _first = day(ranges, "start");
        _last = day(ranges, "end");
        resetCalendar();
    }

    private static Calendar day(JSONObject ranges, String key) {
        Date d = ranges == null ? null : convertToDate(ranges.optString(key));
        if (d == null) {
            return null;
        }
        Calendar c = Calendar.getInstance(NEW_YORK_TIME_ZONE);
        c.setTime(d);
        return c;
    }

    /**
     * Reads the first eight characters as yyyyMMdd, New York midnight; null if they aren't a date.
     */
    public static Date convertToDate(String yyyyMMdd) {
        if (yyyyMMdd == null || yyyyMMdd.length() < 8) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setTimeZone(NEW_YORK_TIME_ZONE);
        format.setLenient(false);
        try {
            return format.parse(yyyyMMdd.substring(0, 8));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Today's games run past midnight, so New York times before 10:00 still count as the day
     * before, as on the widget.
     */
    private static Calendar today() {
        Calendar today = Calendar.getInstance(NEW_YORK_TIME_ZONE);
        today.add(Calendar.HOUR_OF_DAY, -10);
        startOfDay(today);
        return today;
    }

    private static void startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    public Date getTime() {
        return _calendar.getTime();
    }

    public Calendar getCalendar() {
        return _calendar;
    }

    public boolean isToday() {
        return _calendar.getTimeInMillis() == today().getTimeInMillis();
    }

    /**
     * Goes to today, or to the season's nearest edge when today is outside it.
     */
    public void resetCalendar() {
        Calendar today = today();
        if (_last != null && today.after(_last)) {
            today = _last;
        } else if (_first != null && today.before(_first)) {
            today = _first;
        }
        _calendar.setTimeInMillis(today.getTimeInMillis());
    }

    public boolean isFirstDay() {
        return _first != null && !_calendar.after(_first);
    }

    public boolean isLastDay() {
        return _last != null && !_calendar.before(_last);
    }

    /**
     * Moves a day on; false, without moving, on the last day.
     */
    public boolean incrementDate() {
        if (isLastDay()) {
            return false;
        }
        _calendar.add(Calendar.DAY_OF_MONTH, 1);
        return true;
    }

    /**
     * Moves a day back; false, without moving, on the first day.
     */
    public boolean decrementDate() {
        if (isFirstDay()) {
            return false;
        }
        _calendar.add(Calendar.DAY_OF_MONTH, -1);
        return true;
    }
}
