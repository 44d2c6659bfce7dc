/*
 * Sets the declare status on a tax task's per-unit entries after a declare or rollback-declare
 * batch. Only the first successful record is read, to find its tax unit. The task is then loaded
 * from "itc_taxtask", and each unit entry with that unit id is set to "1" for declare or "0" for
 * rollback, and the task is saved. For any other operation, or when nothing succeeded, it returns
 * success without touching the database.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class TaxTaskStatusBatchListener implements TaxTaskGuideOpBatchListener {
    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");
        return TaxTaskGuideOpEnum.DECLARE.getCode().equals(opType)
                || TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getCode().equals(opType);
    }

    @Override
    public BaseResult<?> afterBatchOperation(
            BatchResult<DynamicObject> data, Map<Long, List<DynamicObject>> srcDataMap,
            DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        // TaxTaskGuideOpEnum.of yields null for a code it does not know; that case, like an empty
        // success list, returns success with no update.
        TaxTaskGuideOpEnum opType = TaxTaskGuideOpEnum.of(taxTaskOpRecord.getString("optype"));
        List<DynamicObject> successResult = data.getSuccessResult();
        if (opType == null || CollectionUtils.isEmpty(successResult) ) {
            return BaseResult.success(null);
        }
        // The tax unit comes only from the first successful record, so every matching entry is set
        // for that one unit, whatever units the other records belong to.
        DynamicObject dynamicObject = successResult.get(0);
        if(null == dynamicObject){
            return BaseResult.success(null);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtask");
        // The "in" filter is given a single task id, so the query returns at most the one task.
        QFilter idFilter = new QFilter("id", "in", taxTaskEntity.getId());
        // Only the id and the two entry fields are loaded, so the save below writes back just
        // these loaded properties.
        DynamicObject[] query = serviceHelper.query("id, taxtaskunitentry.taxunit, taxtaskunitentry.declarestatus", new QFilter[]{idFilter});
        long taxUnitId = dynamicObject.getLong("taxfile.taxunit.id");

        switch (opType) {
            case DECLARE:
                for (DynamicObject dy : query) {
                    DynamicObjectCollection taxtaskunitentry = dy.getDynamicObjectCollection("taxtaskunitentry");
                    for (DynamicObject entry : taxtaskunitentry) {
                        // Both sides are primitive longs, so == compares values. A task entry for
                        // a different unit is left unchanged.
                        if (entry.getLong("taxunit.id") == taxUnitId) {
                            entry.set("declarestatus","1");
                        }
                    }
                }
                // Save runs even when no entry matched, writing the task back unchanged.
                serviceHelper.save(query);
                break;
            case ROLLBACK_DECLARE:
                for (DynamicObject dy : query) {
                    DynamicObjectCollection taxtaskunitentry = dy.getDynamicObjectCollection("taxtaskunitentry");
                    for (DynamicObject entry : taxtaskunitentry) {
                        if (entry.getLong("taxunit.id") == taxUnitId) {
                            entry.set("declarestatus","0");
                        }
                    }
                }
                serviceHelper.save(query);
                break;
            default:
                break;
        }
        return BaseResult.success(null);
    }
}
