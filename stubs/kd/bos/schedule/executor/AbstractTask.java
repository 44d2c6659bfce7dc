// Stand-in for the Cosmic platform's AbstractTask: a scheduled task, run by the scheduler with its task id.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
