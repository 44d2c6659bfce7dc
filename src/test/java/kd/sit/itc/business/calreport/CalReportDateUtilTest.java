/*
 * Checks that getTimeStr renders the gap between two dates as days, hours, minutes and seconds. It
 * drops leftover milliseconds, omits leading zero units, and gives an empty string when the end
 * precedes the start.
 */
package kd.sit.itc.business.calreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class CalReportDateUtilTest {

    @Test
    void elapsedTimeAsText() {
        Date start = new Date(1_700_000_000_000L);
        long second = 1000L;
        assertEquals("1天2小时3分钟4秒", CalReportDateUtil.getTimeStr(start, new Date(start.getTime() + (26 * 3600 + 3 * 60 + 4) * second)));
        assertEquals("5分钟0秒", CalReportDateUtil.getTimeStr(start, new Date(start.getTime() + 300 * second + 999)));
        assertEquals("", CalReportDateUtil.getTimeStr(start, new Date(start.getTime() - second)));
    }
}
