// Stand-in for the Cosmic platform's ScheduleServiceHelper: reads a task run (sch_task) from the store.
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = DataStore.load("sch_task", taskId);
        return task == null ? null : new TaskInfo(String.valueOf(task.get("job_id")), String.valueOf(task.get("schedule_id")));
    }
}
