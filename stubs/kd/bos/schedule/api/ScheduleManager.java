// Stand-in for the Cosmic platform's ScheduleManager: switches scheduler jobs and schedules off.
package kd.bos.schedule.api;

public interface ScheduleManager {

    void disableJob(String jobId);

    void disableSchedule(String scheduleId);
}
