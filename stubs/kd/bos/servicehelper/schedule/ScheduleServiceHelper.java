// Stand-in for the Cosmic platform's ScheduleServiceHelper: reads a scheduled task record (sch_task) from the in-memory store.
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = new HRBaseServiceHelper("sch_task").queryOne("job,schedule", new QFilter[]{new QFilter("id", "=", taskId)});
        return task == null ? null : new TaskInfo(task.getString("job.id"), task.getString("schedule.id"));
    }
}
