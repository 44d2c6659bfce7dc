// Stand-in for the SIT base's SITDateTimeUtils: date helpers.
package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
}
