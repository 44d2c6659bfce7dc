/*
 * Finds listener implementations through ServiceLoader once, when the class is loaded, sorts them
 * by ascending priority, and passes post-operation callbacks to each listener whose match accepts
 * the operation record. There are two separate chains. Batch listeners get the DynamicObject batch
 * result plus the source-data map, while operation listeners get a result of any type. Each call
 * builds a new BatchResult and adds one BaseResult for every matched listener. A listener that
 * throws is logged and recorded as a failure, and the remaining listeners still run.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.api.TaxTaskGuideOpListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class TaxTaskGuideOpListenerFactory {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskGuideOpListenerFactory.class);

    private TaxTaskGuideOpListenerFactory() {
    }

    /**
     * Written only by the static initializer during class initialization; later calls only iterate
     * it.
     */
    private static final List<TaxTaskGuideOpBatchListener> BATCH_LISTENERS = new ArrayList<>(10);
    private static final List<TaxTaskGuideOpListener> OP_LISTENERS = new ArrayList<>(10);

    static  {
        ServiceLoader<TaxTaskGuideOpBatchListener> loadBatch = ServiceLoader.load(TaxTaskGuideOpBatchListener.class);
        Iterator<TaxTaskGuideOpBatchListener> iteratorBatch = loadBatch.iterator();
        while(iteratorBatch.hasNext()){
            BATCH_LISTENERS.add(iteratorBatch.next());
        }
        ServiceLoader<TaxTaskGuideOpListener> loadOp = ServiceLoader.load(TaxTaskGuideOpListener.class);
        Iterator<TaxTaskGuideOpListener> iteratorOp = loadOp.iterator();
        while(iteratorOp.hasNext()){
            OP_LISTENERS.add(iteratorOp.next());
        }
        // Lower priority values run first. List.sort is stable, so listeners with equal priority
        // keep the order in which ServiceLoader found them.
        BATCH_LISTENERS.sort(Comparator.comparingInt(TaxTaskGuideOpBatchListener::priority));
        OP_LISTENERS.sort(Comparator.comparingInt(TaxTaskGuideOpListener::priority));
    }

    public static BatchResult<?> afterBatchOperation(
            BatchResult<DynamicObject> data,
            Map<Long, List<DynamicObject>> srcDataMap,
            DynamicObject taxTaskOpRecord,
            TaxTaskEntity taxTaskEntity,
            TaxTaskGuideStepCaseInfo caseInfo) {
        // A new result is created on every call, so if no listener matches, it is returned with no
        // BaseResult added.
        BatchResult<?> result = new BatchResult<>(true, null);
        for (TaxTaskGuideOpBatchListener listener : BATCH_LISTENERS) {
            // Each listener decides from the operation record alone whether it applies; the data
            // and the task are not checked here.
            if (!listener.match(taxTaskOpRecord)) {
                continue;
            }
            // The try is inside the loop, so an exception from one listener becomes a failed
            // BaseResult and does not skip the listeners after it.
            try {
                BaseResult<?> baseResult = listener.afterBatchOperation(data, srcDataMap, taxTaskOpRecord, taxTaskEntity, caseInfo);
                result.addBaseResult(baseResult);
            } catch (Exception e) {
                LOGGER.warn("Error occurs when TaxTaskGuideOpListenerFactory.afterDoOperation", e);
                // Only the exception message goes into the result; the stack trace reaches only
                // the log.
                result.addBaseResult(BaseResult.fail(e.getMessage()));
            }
        }
        return result;
    }

    public static BatchResult<?> afterOperation(
            BatchResult<?> data,
            DynamicObject taxTaskOpRecord,
            TaxTaskEntity taxTaskEntity,
            TaxTaskGuideStepCaseInfo caseInfo) {
        BatchResult<?> result = new BatchResult<>(true, null);
        // Operation listeners are dispatched the same way as batch listeners, but they receive no
        // source-data map.
        for (TaxTaskGuideOpListener listener : OP_LISTENERS) {
            if (!listener.match(taxTaskOpRecord)) {
                continue;
            }
            try {
                BaseResult<?> baseResult = listener.afterOperation(data, taxTaskOpRecord, taxTaskEntity, caseInfo);
                result.addBaseResult(baseResult);
            } catch (Exception e) {
                LOGGER.warn("Error occurs when TaxTaskGuideOpListenerFactory.afterDoOperation", e);
                result.addBaseResult(BaseResult.fail(e.getMessage()));
            }
        }
        return result;
    }

}
