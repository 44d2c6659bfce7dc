// Stand-in for the SIT base's SITDateTimeUtils: date helpers.
package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class SITDateTimeUtils {

    public static Date getTodayDateWithoutTime() {
        try {
            return formatDateToDate(new Date(), "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The date cut to what the pattern shows.
     */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(format.format(date));
    }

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
