/*
 * Recounts the tax files under the task after source data is referenced or rolled back, and after
 * a feedback rollback that carries a raw calculation task id.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;

/**
 * 引用或回退原始数据后，重新统计任务下的人员数据
 *
 */
public class TaxDataSrcStatusBatchListener implements TaxTaskGuideOpListener {



    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");
        // Both reference operations and both rollback-reference operations always match.
        if (TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA.getCode().equals(opType)
                || TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA.getCode().equals(opType)
                || TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON.getCode().equals(opType)
                || TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK.getCode().equals(opType)) {
            return true;
        }
        if (TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode().equals(opType)) {
            // A feedback rollback matches only when a non-null, non-zero raw calculation task id
            // is present under this GlobalParam key; the cast assumes the stored value is a Long.
            Long rawCalTaskId = (Long) GlobalParam.get("feedbackRollback_rawCalTaskId");
            return rawCalTaskId != null && !rawCalTaskId.equals(0L);
        }
        return false;
    }

    @Override
    public BaseResult<?> afterOperation(BatchResult<?> res, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        // The result of the recount is returned as this listener's result as it stands.
        return TaxTaskServiceHelper.countFileForTask(taxTaskEntity);
    }
}
