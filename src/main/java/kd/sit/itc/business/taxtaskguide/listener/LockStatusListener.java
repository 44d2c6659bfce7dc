/*
 * Runs after a feedback rollback and resets the operation-record links and item values on each
 * successfully processed tax data row and on its raw data rows. One cloned import, declare and
 * confirm record is built per call and shared by every row touched, and each item's itemvalue is
 * overwritten with its calvalue. All changes are set on the objects passed in; no save call is
 * made here.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.api.SitAppReportService;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

import org.springframework.util.CollectionUtils;

/**
 * 实现描述：人员维度回退反馈的时候，人员维度导入、申报、确认的操作记录会出现与实际数据不符的情况，需要单独刷一下
 *
 */
public class LockStatusListener implements TaxTaskGuideOpBatchListener {
    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        // Only the rollback-feedback operation type matches; for every other type
        // afterBatchOperation is not meant to run for this listener.
        String opType = taxTaskOpRecord.getString("optype");
        return TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode().equals(opType);
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res,
                                             Map<Long, List<DynamicObject>> srcDataMap,
                                             DynamicObject taxTaskOpRecord,
                                             TaxTaskEntity taxTaskEntity,
                                             TaxTaskGuideStepCaseInfo caseInfo) {
        // Only rows that succeeded in the batch are touched; with an empty or null success list
        // the method returns success without creating any cloned records.
        List<DynamicObject> taxDataList = res.successResult();
        if (CollectionUtils.isEmpty(taxDataList)) {
            return BaseResult.success(null);
        }
        // The three clones are made once, outside the loop, so every tax data row and raw data row
        // in this batch points at the same three record objects rather than one set per row.
        SitAppReportService reportService = SitAppReportService.lookUpSitAppReportService("itc");
        DynamicObject importRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.IMPORT);
        DynamicObject reportRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.DECLARE);
        DynamicObject confirmRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.CONFIRM);
        for (DynamicObject taxData : taxDataList) {
            taxData.set("importoprecord", importRecord);
            taxData.set("reportoprecord", reportRecord);
            taxData.set("confirmoprecord", confirmRecord);
            // Each entry row takes its calculated value as its item value, so a row with calvalue
            // 120 ends with itemvalue 120 whatever it held before.
            DynamicObjectCollection itemDataList = taxData.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(itemDataList)) {
                for (DynamicObject itemData : itemDataList) {
                    itemData.set("itemvalue", itemData.get("calvalue"));
                }
            }
            long taxDataId = taxData.getLong("id");
            // Raw rows are found by the tax data id; a tax data row with no raw rows in the map
            // keeps its own updates and only the raw-row step is skipped.
            List<DynamicObject> rawDataList = srcDataMap.get(taxDataId);
            if (CollectionUtils.isEmpty(rawDataList)) {
                continue;
            }
            // Raw rows get the same three shared clones and the same calvalue-to-itemvalue copy as
            // their tax data row.
            for (DynamicObject rawData : rawDataList) {
                rawData.set("importoprecord", importRecord);
                rawData.set("reportoprecord", reportRecord);
                rawData.set("confirmoprecord", confirmRecord);
                DynamicObjectCollection rawItemDataList = rawData.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(rawItemDataList)) {
                    for (DynamicObject itemData : rawItemDataList) {
                        itemData.set("itemvalue", itemData.get("calvalue"));
                    }
                }
            }
        }
        return BaseResult.success(null);
    }
}
