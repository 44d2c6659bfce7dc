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
}
