// Stand-in for the Cosmic platform's ScheduleManager: switches job (sch_job) and schedule (sch_schedule) records in the store off.
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class ScheduleManager {

    public void disableJob(String jobId) {
        disable("sch_job", jobId, "enable");
    }

    public void disableSchedule(String scheduleId) {
        disable("sch_schedule", scheduleId, "status");
    }

    private static void disable(String entity, String id, String field) {
        DynamicObject record = DataStore.load(entity, id);
        if (record != null) {
            record.set(field, "0");
            DataStore.save(record);
        }
    }
}
