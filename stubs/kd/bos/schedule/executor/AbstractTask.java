// Stand-in for the Cosmic platform's AbstractTask: a scheduled task; the scheduler (kd.bos.host.Scheduler) sets taskId to the id of the sch_task record of the run.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
