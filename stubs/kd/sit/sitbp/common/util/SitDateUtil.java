// Stand-in for the SIT base's SitDateUtil: date helpers of the SIT apps.
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class SitDateUtil {

    public static int toYearMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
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

    /**
     * Whether the date's day lies within the days from start to end.
     */
    public static boolean isCover(Date date, Date start, Date end) {
        return !SITDateTimeUtils.dayBefore(date, start) && !SITDateTimeUtils.dayBefore(end, date);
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
