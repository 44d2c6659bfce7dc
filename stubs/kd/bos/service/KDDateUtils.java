// Stand-in for the Cosmic platform's KDDateUtils: the system time zone.
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
