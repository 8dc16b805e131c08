/*
 * Time helpers over epoch milliseconds in the default time zone and locale. Calendar-based checks
 * compare a timestamp with now by year, day, week or AM/PM, and SimpleDateFormat wrappers render
 * dates. The duration methods convert between milliseconds and H:M:S text. No state is kept, and
 * each formatter is built per call.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {

    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    private static final long CHAT_TIME_SPAN = 3 * 60 * 1000;

    /**
     * True when the new timestamp is at most 24 hours after the old one, or anywhere before it,
     * because only the difference is compared; an old value of 0 gives false.
     */
    public static boolean isSameDay(long timestampNew, long timestampOld) {
        if (timestampOld == 0) {
            return false;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestampNew);
        return (timestampNew - timestampOld) <= ONE_DAY;
    }

    public static int getDayOfYear() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Both year and day of year must match, so the same calendar day in another year is rejected.
     */
    public static boolean isToday(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timestamp);
        return cal1.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) - cal.get(
                Calendar.DAY_OF_YEAR) == 0;
    }

    /**
     * The years must match too, so when today is January 1 a timestamp from December 31 gives
     * false.
     */
    public static boolean isYesterday(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timestamp);
        return cal1.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) - cal.get(
                Calendar.DAY_OF_YEAR) == -1;
    }

    /**
     * Only week-of-year numbers are compared, so week 10 of any year matches week 10 of this one;
     * week boundaries follow the default locale.
     */
    public static boolean isSameWeekWithToday(long timestamp) {
        Calendar today = Calendar.getInstance();
        Calendar tc = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        tc.setTimeInMillis(timestamp);
        return today.get(Calendar.WEEK_OF_YEAR) == tc.get(Calendar.WEEK_OF_YEAR);
    }

    public static boolean isNotSameAmPm(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        int amPmTime = cal.get(Calendar.AM_PM);
        // The timestamp's AM_PM value is read before the same calendar is reused for the current
        // time.
        cal.setTimeInMillis(System.currentTimeMillis());
        return amPmTime != cal.get(Calendar.AM_PM);
    }


    public static String getTimeStringDetail(long timeInMills) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(timeInMills);
    }

    public static String getSubsStringDetail(long timeInMills) {
        // Produces ISO 8601 with milliseconds and a zone offset such as +08:00, or Z for UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return formatter.format(timeInMills);
    }

    public static String getFormatStringDetail(long timeInMills, String format, Locale locale) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        return formatter.format(timeInMills);
    }

    public static String getFormatStringDetail(long timeInMills, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(timeInMills);
    }


    public static String getSimpleTimeStringDetail(long timeInMills) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(timeInMills);
    }

    public static String getHourAndMinute(long timeInMills, boolean isIncludeAmPm) {
        // HH is 24-hour, so the marker only adds the locale's AM/PM text beside it.
        SimpleDateFormat formatter = isIncludeAmPm ? new SimpleDateFormat("a HH:mm") : new SimpleDateFormat("HH:mm");
        return formatter.format(timeInMills);
    }

    public static String getWeekHourAndMinute(long timeInMills) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE HH:mm");
        return formatter.format(timeInMills);
    }

    public static String getSimpleWeek(long timeInMills) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
        return formatter.format(timeInMills);
    }

    public static String millionSeconds2StringColon(long millionSeconds) {
        long hour = 0;
        long minute = 0;
        long second = 0;

        // Example: 3723000 ms → 3723 s → 1 h, 2 min, 3 s → "01:02:03". From 1 to 999 ms the result
        // rounds up to "00:00:01", and zero or negative gives "00:00:00".
        if (millionSeconds > 0) {
            long tempSecond = millionSeconds / 1000;
            if (tempSecond > 0) {
                hour = tempSecond / 60 / 60;
                minute = (tempSecond - hour * 60 * 60) / 60;
                second = (tempSecond - hour * 60 * 60) % 60;
            } else {
                second = 1;
            }
        }

        return String.format("%1$02d:%2$02d:%3$02d", hour, minute, second);
    }

    public static String durationToString(long msec) {
        if (msec < 0) {
            return "00:00:00";
        }
        try {
            // Milliseconds are truncated to whole seconds held in an int; hours appear only once
            // minutes pass 59, e.g. 3723000 → 62 minutes → "01:02:03".
            int s = (int) (msec / 1000);
            int hour;
            int minute;
            int second;

            minute = s / 60;
            second = s % 60;
            if (minute > 59) {
                hour = minute / 60;
                minute = minute % 60;
                return String.format("%02d:%02d:%02d", hour, minute, second);
            }
            return String.format("%02d:%02d:%02d", 0, minute, second);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "00:00:00";
    }

    public static long durationToLong(String duration) {
        if (duration == null || duration.isEmpty()) {
            return 0;
        }

        long second = 0;

        try {
            // Everything from the last dot is dropped. Three parts then read as H:M:S and two as
            // M:S, e.g. "01:02:03.500" → 3723 s → 3723000. Any other part count returns 0, and a
            // non-numeric part is caught and returns 0.
            if (duration.lastIndexOf(".") != -1) {
                duration = duration.substring(0, duration.lastIndexOf("."));
            }

            String[] timeArray = duration.split(":");
            if (timeArray.length == 3) {
                long hour = Long.parseLong(timeArray[0]) * 60 * 60;
                second = hour + Long.parseLong(timeArray[1]) * 60 + Long.parseLong(timeArray[2]);
            } else if (timeArray.length == 2) {
                long min = Long.parseLong(timeArray[0]) * 60;
                second = min + Long.parseLong(timeArray[1]);
            }

            return second * 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static String getToday() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1; only the minute is zero-padded, so 9:05
        // prints "9:05" while month and day stay unpadded.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        String today = year + "/" + month + "/" + day + "  " + hour + ":" + min;
        if (min < 10) {
            today = year + "/" + month + "/" + day + "  " + hour + ":" + "0" + min;
        }
        return today;
    }
    
}
