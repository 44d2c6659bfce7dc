/*
 * Defines a hook that runs after a whole guide operation and receives its result, the operation
 * record, the task context and the step info.
 */
package kd.sit.itc.common.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 向导操作整体完成后的监听器，通过 ServiceLoader 注册
 */
public interface TaxTaskGuideOpListener {

    /**
     * There is no default, so each implementation must decide which records it handles.
     */
    boolean match(DynamicObject taxTaskOpRecord);

    default int priority() {
        return 0;
    }

    BaseResult<?> afterOperation(BatchResult<?> res, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity,
                                 TaxTaskGuideStepCaseInfo caseInfo);
}
