// Stand-in for the SIT base's SitDateUtil: date helpers of the SIT apps.
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.host.Values;

public class SitDateUtil {

    public static int toYearMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Turns the values of the keys into dates (text or epoch millis), in place.
     */
    public static void convertDate(Map<String, Object> data, String[] keys) {
        for (String key : keys) {
            Object value = data.get(key);
            if (value instanceof Number) {
                data.put(key, new Date(((Number) value).longValue()));
            } else if (value != null) {
                data.put(key, Values.toDate(value));
            }
        }
    }

    /**
     * Whether the date lies within [start, end], a null end being open.
     */
    public static boolean isCover(Date date, Date start, Date end) {
        return date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /**
     * Whether [start1, end1] and [start2, end2] share a day, null ends being open.
     */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        return (start1 == null || end2 == null || !start1.after(end2)) && (start2 == null || end1 == null || !start2.after(end1));
    }

    /**
     * The last moment of the date's day.
     */
    public static Date ceil(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date lastDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date parseDate(String text, String pattern) throws java.text.ParseException {
        return new java.text.SimpleDateFormat(pattern).parse(text);
    }
}
