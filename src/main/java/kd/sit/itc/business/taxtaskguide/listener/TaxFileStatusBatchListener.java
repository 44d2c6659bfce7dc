/*
 * After a declare operation, sets the report status of every tax file behind the successful tax
 * data rows to "1". It gathers the tax file ids from the success list, loads those files with only
 * id and reportstatus, marks each one and saves them. Operation types other than declare, or codes
 * TaxTaskGuideOpEnum.of cannot map, end in success with no changes.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 实现描述：申报后刷新人员档案的申报状态
 *
 */
public class TaxFileStatusBatchListener implements TaxTaskGuideOpBatchListener {
    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");
        // Only the declare operation type matches.
        return TaxTaskGuideOpEnum.DECLARE.getCode().equals(opType);
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res,
                                             Map<Long, List<DynamicObject>> srcDataMap,
                                             DynamicObject taxTaskOpRecord,
                                             TaxTaskEntity taxTaskEntity,
                                             TaxTaskGuideStepCaseInfo caseInfo) {
        TaxTaskGuideOpEnum opType = TaxTaskGuideOpEnum.of(taxTaskOpRecord.getString("optype"));
        // A code that does not map to an enum constant returns success before the switch, so it
        // cannot reach a null switch value.
        if (opType == null) {
            return BaseResult.success(null);
        }
        switch (opType) {
            case DECLARE: {
                List<DynamicObject> data = res.successResult();
                // Ids are taken from each row's taxfile reference; duplicates are not removed, so
                // two rows for one file put its id in the list twice.
                List<Long> taxFileIds = data.stream().map(e -> e.getLong("taxfile.id")).collect(Collectors.toList());
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
                QFilter idFilter = new QFilter("id", "in", taxFileIds.toArray(new Long[0]));
                DynamicObject[] query = serviceHelper.query("id,reportstatus", new QFilter[]{idFilter});
                // Every loaded file gets "1" whatever report status it held before, and the whole
                // array is then saved in one call.
                Stream.of(query).forEach(e -> e.set("reportstatus", "1"));
                serviceHelper.save(query);
                break;
            }
            default:
                break;

        }
        // The declare branch and the default branch both end in this success result.
        return BaseResult.success(null);
    }
}
