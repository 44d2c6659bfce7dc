/*
 * A scheduled task entry point whose execute returns at once without touching any data, whatever
 * context or parameter map the scheduler passes in.
 */
package kd.sit.itc.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class TaxFileStatusUpdateTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TaxFileStatusUpdateTask.class);
    private static final int batchSize = 500;


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 不执行任何操作
    }
}
