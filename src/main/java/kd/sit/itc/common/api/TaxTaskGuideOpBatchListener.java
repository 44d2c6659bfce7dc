/*
 * Defines a hook that runs after a batch of tax data is saved. It receives the batch result,
 * source data lists keyed by a Long id, the operation record, the task context and the step info.
 */
package kd.sit.itc.common.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 向导操作保存个税数据后的批量监听器，通过 ServiceLoader 注册
 */
public interface TaxTaskGuideOpBatchListener {

    default boolean match(DynamicObject taxTaskOpRecord) {
        // Defaults to true, so an implementation that does not override it matches every record.
        return true;
    }

    default int priority() {
        return 0;
    }

    BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> data, Map<Long, List<DynamicObject>> srcDataMap,
                                      DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity,
                                      TaxTaskGuideStepCaseInfo caseInfo);
}
