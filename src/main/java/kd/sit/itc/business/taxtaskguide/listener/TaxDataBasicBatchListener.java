/*
 * After a feedback rollback, recounts how many distinct raw data basic records still back each
 * person's tax data basic record, and voids raw data basic records for people left with no raw
 * data. It collects the data basic ids and tax file ids from the successful rows, loads those
 * basics, then loads the non-voided raw data for the same files, year-month and task. Each basic's
 * srcrefnum becomes "0", "1" or "2" by how many distinct raw basics its file has. The basic save
 * and the voiding update run in one required transaction that is rolled back and rethrown on any
 * exception.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 实现描述：回退反馈后，刷新人员数据基础的原始数据引用数，并作废没有原始数据的人员的原始数据基础
 *
 */
public class TaxDataBasicBatchListener implements TaxTaskGuideOpBatchListener {

    private static final Log LOGGER = LogFactory.getLog(TaxDataBasicBatchListener.class);

    @Override
    public int priority() {
        // Returns the fixed priority value 10.
        return 10;
    }

    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");
        return TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode().equals(opType);
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res,
                                             Map<Long, List<DynamicObject>> srcDataMap,
                                             DynamicObject taxTaskOpRecord,
                                             TaxTaskEntity taxTaskEntity,
                                             TaxTaskGuideStepCaseInfo caseInfo) {
        // An empty or null success list returns success with no query or save.
        List<DynamicObject> taxDataSuccess = res.getSuccessResult();
        if (CollectionUtils.isEmpty(taxDataSuccess)) {
            return BaseResult.success(null);
        }
        // Sets drop duplicates, so several successful rows sharing one basic or file add only one
        // id.
        Set<Long> dataBasicIds = Sets.newHashSetWithExpectedSize(taxDataSuccess.size());
        Set<Long> fileIds = Sets.newHashSetWithExpectedSize(taxDataSuccess.size());
        for (DynamicObject dataSuccess : taxDataSuccess) {
            dataBasicIds.add(dataSuccess.getLong("taxdatabasic.id"));
            fileIds.add(dataSuccess.getLong("taxfile.boid"));
        }
        int yearMonth = taxTaskEntity.yearMonth();
        Long taskId = taxTaskEntity.getId();
        HRBaseServiceHelper basicServiceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject[] dataBasics = basicServiceHelper.query("id,taxfile.boid,srcrefnum",
                new QFilter[]{
                        new QFilter("id", "in", dataBasicIds),
                });
        HRBaseServiceHelper rawDataServiceHelper = new HRBaseServiceHelper("itc_taxrawdata");
        QFilter fileIdFilter = new QFilter("taxfile.boid", "in", fileIds);
        QFilter yearMonthFilter = new QFilter("yearmonth", "=", yearMonth);
        QFilter taskIdFilter = new QFilter("taxtask.id", "=", taskId);
        // Rows with status "E" are excluded; the same filter, with the year-month and task
        // filters, is reused below when choosing raw data basics to void.
        QFilter statusFilter = new QFilter("status", "!=", "E");
        Map<Long, Set<Long>> rawBasicOfFile = Maps.newHashMapWithExpectedSize(dataBasics.length);
        DynamicObject[] rawDataArr = rawDataServiceHelper.query("id,taxdatabasic.id,taxfile.boid",
                new QFilter[]{
                        fileIdFilter,
                        yearMonthFilter,
                        taskIdFilter,
                        statusFilter
                });
        // Groups the distinct raw data basic ids by tax file, so three raw rows of one file
        // pointing at basics 5, 5 and 7 give that file the set {5, 7}.
        for (DynamicObject object : rawDataArr) {
            Set<Long> rawBasicIds = rawBasicOfFile.computeIfAbsent(object.getLong("taxfile.boid"),
                    ky -> Sets.newHashSetWithExpectedSize(8));
            rawBasicIds.add(object.getLong("taxdatabasic.id"));
        }
        Set<Long> abandonTaxFileIds = Sets.newHashSetWithExpectedSize(dataBasics.length);
        for (DynamicObject dataBasic : dataBasics) {
            long fileBoId = dataBasic.getLong("taxfile.boid");
            Set<Long> rawBasicIds = rawBasicOfFile.get(fileBoId);
            // A file with no remaining raw data gets "0" and is queued for voiding; one distinct
            // basic gives "1"; two or more, such as {5, 7}, give "2".
            if (CollectionUtils.isEmpty(rawBasicIds)) {
                abandonTaxFileIds.add(fileBoId);
                dataBasic.set("srcrefnum", "0");
            } else if (rawBasicIds.size() == 1) {
                dataBasic.set("srcrefnum", "1");
            } else {
                dataBasic.set("srcrefnum", "2");
            }
        }
        // The basic save and the voiding update share this transaction, so a failure in either
        // rolls back both.
        TXHandle required = TX.required();
        try {
            basicServiceHelper.save(dataBasics);
            if (!CollectionUtils.isEmpty(abandonTaxFileIds)) {
                HRBaseServiceHelper rawDataBasicServiceHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
                QFilter taxFileFilter = new QFilter("taxfile.boid", "in", abandonTaxFileIds);
                // Loads the raw data basic records of the files left without raw data, within the
                // same year-month and task, that are not already voided.
                DynamicObject[] query = rawDataBasicServiceHelper.query("id,status"
                        , new QFilter[]{
                                taxFileFilter,
                                yearMonthFilter,
                                taskIdFilter,
                                statusFilter,
                        });
                if (!ArrayUtils.isEmpty(query)) {
                    for (DynamicObject object : query) {
                        // Status "E" is the same value the status filters exclude, so voided
                        // records drop out of later queries built with those filters.
                        object.set("status", "E");
                    }
                }
                // update is called with whatever the query returned, including when it found
                // nothing.
                rawDataBasicServiceHelper.update(query);
            }
        } catch (Exception e) {
            // The transaction is marked for rollback before the error is logged and rethrown
            // wrapped in a RuntimeException, so the caller sees the failure.
            required.markRollback();
            LOGGER.error("By Morgan afterBatchOperation error", e);
            throw new RuntimeException(e);
        } finally {
            // close runs on both the success and failure paths, ending the transaction scope
            // opened by TX.required.
            required.close();
        }
        return BaseResult.success(null);
    }
}
