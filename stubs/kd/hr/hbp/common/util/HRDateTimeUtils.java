// Stand-in for the HR base's HRDateTimeUtils: parses "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" and formats dates.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
    }
}
