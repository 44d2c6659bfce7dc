/*
 * Formats the time elapsed between two dates as a localized string of days, hours, minutes and
 * seconds, after dropping milliseconds from both ends.
 */
package kd.sit.itc.business.calreport;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

public class CalReportDateUtil {

    public static String getTimeStr(Date startTime, Date endTime) {
        Calendar calendar = Calendar.getInstance();
        // Zeroing milliseconds on both instants makes the difference a whole number of seconds, so
        // a sub-second gap reads as zero seconds.
        calendar.setTime(startTime);
        calendar.set(Calendar.MILLISECOND, 0);
        startTime = calendar.getTime();
        calendar.setTime(endTime);
        calendar.set(Calendar.MILLISECOND, 0);
        endTime = calendar.getTime();
        long diff = endTime.getTime() - startTime.getTime();
        // An end before the start yields an empty string rather than negative units.
        if (diff < 0) {
            return "";
        }
        // Each unit subtracts the larger units already taken; e.g. a diff of 90061000 ms gives 1
        // day, 1 hour, 1 minute and 1 second.
        long day = diff / (24 * 60 * 60 * 1000);
        long hour = (diff / (60 * 60 * 1000) - day * 24);
        long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long sec = ((diff / 1000) - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        StringBuilder sb = new StringBuilder();
        // Zero days, hours or minutes are omitted, but seconds are always appended, so equal dates
        // give "0" plus the seconds label.
        if (day != 0){
            sb.append(day).append(ResManager.loadKDString("天", "CalReportDateUtil_0", "swc-hsas-formplugin"));
        }
        if (hour > 0){
            sb.append(hour).append(ResManager.loadKDString("小时", "CalReportDateUtil_1", "swc-hsas-formplugin"));
        }
        if (min> 0){
            sb.append(min).append(ResManager.loadKDString("分钟", "CalReportDateUtil_2", "swc-hsas-formplugin"));
        }
        sb.append(sec).append(ResManager.loadKDString("秒", "CalReportDateUtil_3", "swc-hsas-formplugin"));
        return sb.toString();
    }


}
