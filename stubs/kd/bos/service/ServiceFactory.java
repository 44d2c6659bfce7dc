// Stand-in for the Cosmic platform's ServiceFactory: the platform services by interface; the schedule manager switches sch_job and sch_schedule records off in the in-memory store.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ServiceFactory {

    private static final ScheduleManager SCHEDULE_MANAGER = new ScheduleManager() {
        @Override
        public void disableJob(String jobId) {
            disable("sch_job", jobId, "enable", "0");
        }

        @Override
        public void disableSchedule(String scheduleId) {
            disable("sch_schedule", scheduleId, "status", "1");
        }
    };

    private static void disable(String entity, String id, String field, String value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject record = helper.queryOne(field, new QFilter[]{new QFilter("id", "=", id)});
        if (record != null) {
            record.set(field, value);
            helper.saveOne(record);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return (T) SCHEDULE_MANAGER;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
