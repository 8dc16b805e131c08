/*
 * Static helpers that format epoch milliseconds with SimpleDateFormat and parse UTC timestamps
 * ending in a literal Z back to milliseconds. A new formatter is made on each call.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Uses the device's default locale and time zone; formatTimeLocale takes the locale
     * explicitly.
     */
    public static String formatTime(long timeMillis, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(timeMillis);
    }

    public static String formatTimeLocale(long timeMillis, String pattern, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        return sdf.format(timeMillis);
    }

    public static String formatMinute(long millis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return simpleDateFormat.format(millis);
    }

    /**
     * Tries the pattern with milliseconds first, then the one without, so a timestamp with no
     * fraction fails the first and is read by the second; 0 is returned for null, empty or
     * unparseable input, the same value as the epoch itself.
     */
    public static long parseUtcTime(String utcTimeStr) {
        if (utcTimeStr == null || utcTimeStr.isEmpty()) {
            return 0;
        }
        // 兼容格式：带毫秒 / 不带毫秒
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // 指定为UTC时区
                Date date = sdf.parse(utcTimeStr);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {}
        }
        return 0; // 全部格式解析失败
    }
}
