// Stand-in for the SIT base's SITDateTimeUtils: date arithmetic and day comparisons.
package kd.sit.sitbp.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class SITDateTimeUtils {

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, (int) days);
        return calendar.getTime();
    }

    public static Date addSecond(Date date, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTime();
    }

    /**
     * Days from the first date to the second.
     */
    public static long dateDiff(Date from, Date to) {
        return ChronoUnit.DAYS.between(day(from), day(to));
    }

    /**
     * Whether the first date is on an earlier day than the second.
     */
    public static boolean dayBefore(Date date, Date other) {
        return day(date).isBefore(day(other));
    }

    public static boolean dayEquals(Date date, Date other) {
        return day(date).isEqual(day(other));
    }

    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
