/*
 * Writes one log record per successfully processed tax data row into itc_taxdatarecord, on a
 * background thread after a three-second pause. Each record carries the tax data id, an info
 * result status, the task's year-month and the operation record. Its entry rows list the ids of
 * the raw data rows mapped to that tax data id. The method itself returns success at once, before
 * any record is written.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class OperationLogBatchListener implements TaxTaskGuideOpBatchListener {

    @Override
    public int priority() {
        // Returns the fixed priority value 10000.
        return 10000;
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> data,
                                             Map<Long, List<DynamicObject>> srcDataMap,
                                             DynamicObject taxTaskOpRecord,
                                             TaxTaskEntity taxTaskEntity,
                                             TaxTaskGuideStepCaseInfo caseInfo) {
        // The lambda captures data, srcDataMap, taxTaskOpRecord and taxTaskEntity and reads them
        // only when the pool runs it, after this method has returned.
        SITThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
            try {
                // If the thread is interrupted during the pause, the interrupt flag is restored
                // and the records are still built and saved.
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatarecord");
            int yearMonth = taxTaskEntity.yearMonth();
            List<DynamicObject> successItems = data.getSuccessResult();
            // The array has one slot per success row, so two successful rows give two log records;
            // an empty success list leads to saving an empty array.
            DynamicObject[] records = new DynamicObject[successItems.size()];
            for (int i = 0; i < successItems.size(); i++) {
                DynamicObject record = serviceHelper.generateEmptyDynamicObject();
                records[i] = record;
                long taxDataId = successItems.get(i).getLong("id");
                record.set("taxdata", taxDataId);
                record.set("resultstatus", ResultStatusEnum.INFO.getCode());
                record.set("yearmonth", yearMonth);
                record.set("taxtaskrecord", taxTaskOpRecord);
                // A tax data id with no or empty raw data in the map still gets a log record, only
                // with no entry rows.
                List<DynamicObject> srcData = srcDataMap.get(taxDataId);
                if (!CollectionUtils.isEmpty(srcData)) {
                    DynamicObjectCollection entryEntity = record.getDynamicObjectCollection("entryentity");
                    for (DynamicObject src : srcData) {
                        DynamicObject dynamicObject = entryEntity.addNew();
                        dynamicObject.set("entryyearmonth", yearMonth);
                        dynamicObject.set("taxrawdata", src.get("id"));
                    }
                }
            }
            // A failure in save is raised inside the pool task, not to the caller, which has
            // already received success.
            serviceHelper.save(records);
        });
        return BaseResult.success(null);

    }
}
