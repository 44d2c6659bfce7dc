// Host part of the stand-in platform: runs a scheduled task as the scheduler would, as a run (sch_task) of the job (sch_job) bound to its class and that job's schedule (sch_schedule).
package kd.bos.host;

import java.lang.reflect.Field;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler {

    private Scheduler() {
    }

    public static AbstractTask run(String taskClass, Map<String, Object> params) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        DynamicObject run = (DynamicObject) EntityMetadataCache.getDataEntityType("sch_task").createInstance();
        for (DynamicObject job : Query.find("sch_job", new QFilter[]{new QFilter("taskclassname", "=", taskClass)}, "id", 1)) {
            run.set("job", job.getPkValue());
            for (DynamicObject schedule : Query.find("sch_schedule", new QFilter[]{new QFilter("job", "=", job.getPkValue())}, "id", 1)) {
                run.set("schedule", schedule.getPkValue());
            }
        }
        DataStore.save(run);
        Field taskId = AbstractTask.class.getDeclaredField("taskId");
        taskId.setAccessible(true);
        taskId.set(task, String.valueOf(run.getPkValue()));
        task.execute(RequestContext.get(), params);
        return task;
    }
}
