/*
 * Runs a rollback of tax data to its imported-file state as a multi-threaded assign task with a
 * progress dialog. queryData turns a batch of ids into groups, each holding one tax data record
 * and its source records. handleData rejects records an import task may not roll back, then saves
 * the rest in one ROLLBACK_IMPORT call. After all batches, afterHandleDataBatch writes per-id
 * messages and ids grouped by status from finalResult into the view's page cache as JSON, and
 * closeParams names the operation to run when the dialog closes.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.KeyGenerator;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.RollbackImportResultEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 回滚至加载文件
 * <p>
 * <pre>
 *      加载类任务中，税款数据业务状态不早于“已反馈”时，不允许执行回滚至加载文件
 * </pre>
 */
public class TaskGuideRollbackImportTask extends AssignMultiThreadTask<TaxDataSrcGroup<Long, DynamicObject>> {
    private static final Log LOGGER = LogFactory.getLog(TaskGuideRollbackImportTask.class);

    /**
     * Hosts the progress dialog, and its page id selects the page cache that receives the results.
     */
    private IFormView view;

    private TaxTaskEntity taxTaskEntity;

    private TaxTaskGuideStepCaseInfo stepCaseInfo;

    /**
     * Only goes into the cached result data; the save step always passes ROLLBACK_IMPORT whatever
     * this holds.
     */
    private TaxTaskGuideOpEnum opEnum;

    private long taxUnitId;

    public TaskGuideRollbackImportTask(IFormView view, TaxTaskEntity taxTaskEntity,
                                       TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, long taxUnitId) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
        this.taxUnitId = taxUnitId;
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        // query and group by taxdata id
        List<QFilter> qFilters = new ArrayList<>(6);
        // Restricts loading to this batch's ids; the task and step filters added next can drop
        // some of them, and those ids then get no group at all.
        qFilters.add(new QFilter("id", "in", ids));
        TaxTaskGuideServiceHelper.packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);
        List<DynamicObject> taxDataList = TaxTaskGuideServiceHelper.loadTaxData(qFilters);
        // Keyed by tax data id so that source rows found below can be attached to their parent in
        // one lookup each.
        Map<Long, TaxDataSrcGroup<Long, DynamicObject>> dataSrcGroupMap = new HashMap(taxDataList.size());
        taxDataList.forEach(e1 -> {
            dataSrcGroupMap.put(e1.getLong("id"),
                    new TaxDataSrcGroup(e1, KeyGenerator.DYNAMIC_OBJ_GENERATOR));
        });

        // query src data
        qFilters.clear();
        // Source rows point to their parent through the taxdata field, so the same batch ids
        // select them.
        qFilters.add(new QFilter("taxdata", "in", ids));
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(qFilters, taxTaskEntity, stepCaseInfo);

        DynamicObject[] taxSrcDataArr = TaxTaskGuideServiceHelper.loadTaxSrcData(qFilters);
        for (DynamicObject srcData : taxSrcDataArr) {
            TaxDataSrcGroup<Long, DynamicObject> taxDataSrcGroup = dataSrcGroupMap.get(srcData.getLong("taxdata"));
            // Skips source rows whose parent was excluded by the tax data filters, so no group is
            // created from a source row alone.
            if (taxDataSrcGroup != null) {
                taxDataSrcGroup.addTaxSrcData(srcData);
            }
        }
        // Group order follows the hash map, not the order of the incoming ids.
        return Lists.newArrayList(dataSrcGroupMap.values());
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        List<TaxDataSrcGroup<Long, DynamicObject>> dataList = dataBatch.getDataList();
        // An empty batch counts as a success and returns at once without calling the save service.
        if (CollectionUtils.isEmpty(dataList)) {
            return new BatchResult(true, dataList);
        }
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult(new ArrayList(dataList.size()), new ArrayList(dataList.size()));
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataList) {
            DynamicObject taxData = (DynamicObject) group.getTaxData();
            String taxDataBizStatus = taxData.getString("bizstatus");
            // 只有加载类任务需要检查税款数据业务状态
            // 若税款数据业务状态不早于“已反馈”，则当前不允许执行回滚至加载文件
            if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(taxTaskEntity.getTaxTaskType())
                    && !TaxDataBizStatusEnum.FEEDBACK.isGreaterThan(taxDataBizStatus)) {

                // The failure records the tax file number, person name and localized status name,
                // which feed the rejection message shown for this record.
                result.addFailItem(group, RollbackImportResultEnum.PUSH_SALARY_FILE, taxData.getString("taxfile.number"),
                        taxData.getString("taxfile.person.name"),
                        TaxDataBizStatusEnum.getI18nNameByCode(taxDataBizStatus));
                continue;
            }

            result.addSuccessResult(group);

        }

        // op
        List<TaxDataSrcGroup<Long, DynamicObject>> successResult = result.getSuccessResult();
        // When every record was rejected, the save step is skipped and only the failures are
        // returned.
        if (null == successResult || successResult.size() == 0) {
            return result;
        }

        List<DynamicObject> taxDataDys = successResult.stream().map(e1 -> (DynamicObject) e1.getTaxData()).collect(Collectors.toList());
        // Passed to the save service as a fully successful batch, because the status check above
        // has already filtered out the rejected records.
        BatchResult<DynamicObject> declareTaxDataDys = new BatchResult<>(true, taxDataDys);
        BatchResult<DynamicObject> resultAfterOp = TaxDataServiceHelper.saveTaxData(
                declareTaxDataDys,
                taxTaskEntity,
                stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_IMPORT, true);
        // If the save fails, every record that passed the status check is added as a failure with
        // the ERROR status code.
        if (!resultAfterOp.isSuccess()) {
            result.addFailResult(result.getSuccessResult(), result.getMessage(),
                    ResultStatusEnum.ERROR.getCode());
        }
        // repackage with the operation result
        TaxTaskGuideServiceHelper.repackageResult(result, resultAfterOp);
        // Holds the status rejections plus the outcome of the save, merged by repackageResult.
        return result;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Stored in the inherited field as well as returned, so the base task can work with the
        // same handler.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        // The field values map stays empty; the labels map carries only the dialog title.
        cond.put("fieldVal", fieldVal);
        // 父页面回调方法
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title",
                ResManager.loadKDString("正在删除税局数据", "TaskGuideRollbackImportTask_0", "sit-itc-business", new Object[0]));
        processHandler.open(view,
                ResManager.loadKDString("删除税局数据进度条", "TaskGuideRollbackImportTask_1", "sit-itc-business", new Object[0]), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<TaxDataSrcGroup<Long, DynamicObject>> afterHandleDataBatch(int status) {
        // 获取结果后写入缓存
        TaxTaskGuideCacheData from =
                new TaxTaskGuideCacheData(finalResult, taxTaskEntity, stepCaseInfo, opEnum);
        // Reads the results gathered from all batches, not just the last one.
        List<ResultItem<TaxDataSrcGroup<Long, DynamicObject>>> failItemList = finalResult.getFailResultOriginal();

        // Each tax data id maps to a single message, and a later failure item for the same id
        // replaces the earlier one.
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        // Groups failed ids by status code; for example, two ERROR failures a and b plus a success
        // c give {ERROR: [a, b], INFO: [c]}.
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        for (ResultItem<TaxDataSrcGroup<Long, DynamicObject>> item : failItemList) {
            long id = (item.getData()).getTaxData()
                    .getLong("id");
            idMsgMap.put(id, item.getMessage());
            int errorCode = item.getStatus();
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
            ids.add(id);
        }

        List<TaxDataSrcGroup<Long, DynamicObject>> successResult = finalResult.getSuccessResult();
        // 成功的记录没有对应的错误码，直接以成功消息分组
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        successResult.forEach(e1 -> ids.add(e1.getTaxData()
                .getLong("id")));

        from.setIdMsgMap(idMsgMap);
        from.setStatusIdMap(statusIdMap);
        PageCache pageCache = new PageCache(view.getPageId());
        // Serialized so the page can read back the outcome of this run from its cache in a later
        // request.
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(from));
        // The cache is written before the base class finishes, so the data is already in place
        // when the dialog's close callback runs.
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        // Names the operation the dialog triggers on close; the status argument is not used, so
        // every outcome sends the same value.
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
