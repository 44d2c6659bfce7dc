/*
 * Marks a tax task's tax data records as declared, in batches run by the multi-thread task base
 * class. For each batch, queryData loads the tax data rows and their raw source rows and groups
 * them per tax data id. handleData then checks status in two passes, and saves only if every group
 * in the batch passes both. Progress shows in a dialog opened on the view. When the batches
 * finish, afterHandleDataBatch writes the failure messages and the ids grouped by status into the
 * page cache, where a later request can read them.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.SrcStatus;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.KeyGenerator;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.DeclareResultEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class TaskGuideDeclareTask extends AssignMultiThreadTask<TaxDataSrcGroup<Long,DynamicObject>> {

    private static final Log LOGGER = LogFactory.getLog(TaskGuideRollbackLockTask.class);

    /**
     * Hosts the progress dialog, and supplies the page id that keys the result cache.
     */
    private final IFormView view;
    private final TaxTaskEntity taxTaskEntity;
    private final TaxTaskGuideStepCaseInfo stepCaseInfo;
    private final TaxTaskGuideOpEnum opEnum;
    /**
     * Used only in the debug log line.
     */
    private final long taxUnitId;

    public TaskGuideDeclareTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, long taxUnitId) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
        this.taxUnitId = taxUnitId;
        LOGGER.debug("handle {}", taxUnitId);
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        // Clears any global parameters before this batch loads its data.
        GlobalParam.remove();

        List<QFilter> qFilters = new ArrayList<>(6);
        // 查询个税单数据
        qFilters.add(new QFilter("id", "in", ids));
        // Restricts the rows to the task's period, so an id from another year-month yields no
        // group.
        qFilters.add(new QFilter("yearmonth", "=", Integer.valueOf(taxTaskEntity.yearMonth())));
        List<DynamicObject> taxDataList = loadTaxData(qFilters);

        // 个税单数据分组
        Map<Long, TaxDataSrcGroup<Long, DynamicObject>> dataSrcGroupMap = new HashMap<>(taxDataList.size());
        // Each tax data row gets its own group keyed by its id, even if it later receives no
        // source rows.
        taxDataList.forEach(taxDataItem -> {
            dataSrcGroupMap
                    .put(taxDataItem.getLong("id")
                            , new TaxDataSrcGroup<>(taxDataItem, KeyGenerator.DYNAMIC_OBJ_GENERATOR));
        });

        // 查询源数据
        qFilters.clear();
        // The id and year-month filters were cleared first, so the raw data is matched on its
        // taxdata reference instead, plus whatever filters the helper adds for this task.
        qFilters.add(new QFilter("taxdata", "in", ids));
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(qFilters, taxTaskEntity);
        DynamicObject[] taxSrcDataArr = loadSrcTaxData(qFilters);
        for (DynamicObject srcData : taxSrcDataArr) {
            TaxDataSrcGroup<Long, DynamicObject> taxDataSrcGroup = dataSrcGroupMap.get(srcData.getLong("taxdata"));
            // Source rows that point to a tax data id with no group are skipped, for example one
            // dropped by the year-month filter.
            if (taxDataSrcGroup != null) {
                taxDataSrcGroup.addTaxSrcData(srcData);
            }
        }

        return Lists.newArrayList(dataSrcGroupMap.values());
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        List<TaxDataSrcGroup<Long,DynamicObject>> dataList = dataBatch.getDataList();

        if (CollectionUtils.isEmpty(dataList)) {
            // An empty batch counts as success with nothing to save.
            return new BatchResult<>(true, dataList);
        }

        BatchResult<TaxDataSrcGroup<Long,DynamicObject>> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));

        // 1.校验个税单业务状态是否允许标记申报
        for (TaxDataSrcGroup<Long,DynamicObject> group : dataList) {
            DynamicObject taxData = group.getTaxData();
            String taxDataBizStatus = taxData.getString("bizstatus");
            long taxCategoryId = taxData.getLong("taxcategory.id");
            TaxCategoryEntity taxCategory = taxTaskEntity.getTaxCategory(taxCategoryId);
            if (!TaxDataBizStatusEnum.DECLARE.isGreaterThan(taxDataBizStatus)) {
                // The branches are tried in order and the first match wins. A record fails here
                // when DECLARE is not greater than its current status, and later branches apply
                // only to records that pass this one.
                result.addFailItem(group, DeclareResultEnum.END_FAIL, taxData.getString("taxfile.number"), taxData.getString("taxfile.person.name"),
                        taxCategory.getIncomeItemLocaleString(), TaxDataBizStatusEnum.getI18nNameByCode(taxDataBizStatus));
            } else if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())
                    && TaxDataBizStatusEnum.FEEDBACK.isGreaterThan(taxDataBizStatus)) {
                result.addFailItem(group, DeclareResultEnum.NOT_IMPORT_FAIL, taxData.getString("taxfile.number"), taxData.getString("taxfile.person.name"),
                        taxCategory.getIncomeItemLocaleString(), TaxDataBizStatusEnum.getI18nNameByCode(taxDataBizStatus));
            } else if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(taxTaskEntity.getTaxTaskType())
                    && !TaxDataBizStatusEnum.FEEDBACK.getCode().equals(taxDataBizStatus)) {
                result.addFailItem(group, DeclareResultEnum.NOT_PUSH_SALARY_FAIL, taxData.getString("taxfile.number"), taxData.getString("taxfile.person.name"),
                        taxCategory.getIncomeItemLocaleString(), TaxDataBizStatusEnum.getI18nNameByCode(taxDataBizStatus));
            } else {
                // Status checks passed. Note the group's taxCategory is looked up even for
                // success, so an unknown category id must not reach this loop.
                result.addSuccessResult(group);
            }
        }

        List<TaxDataSrcGroup<Long, DynamicObject>> successResult = result.getSuccessResult();
        // All or nothing: with 3 groups where one fails, 2 succeed, 2 ≠ 3, so the success list is
        // cleared. The batch is then returned holding only the one failure, and the other two are
        // neither saved nor marked failed.
        if (CollectionUtils.isEmpty(successResult) || successResult.size() != dataList.size()) {
            successResult.clear();
            return result;
        }

        // 2.校验对应源数据的状态是否都已获取
        BatchResult<TaxDataSrcGroup<Long,DynamicObject>> srcResult = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
        for (TaxDataSrcGroup<Long,DynamicObject> group : dataList) {
            Map<Long, DynamicObject> srcDataMap = group.getSrcDataMap();
            DynamicObject taxData = group.getTaxData();
            String taxDataBizStatus = taxData.getString("bizstatus");
            // Set once any source row of this group fails. A group with no source rows skips the
            // inner loop and passes.
            boolean flag = false;
            for (Map.Entry<Long, DynamicObject> entry : srcDataMap.entrySet()) {
                DynamicObject srcData = entry.getValue();
                String srcDataStatus = srcData.getString("taxdatabasic.srcstatus");
                long taxCategoryId = taxData.getLong("taxcategory.id");
                TaxCategoryEntity taxCategory = taxTaskEntity.getTaxCategory(taxCategoryId);
                // A source row fails when its status is empty or RECEIVED is not at or below it.
                // The first failing row ends the check for that group.
                if (StringUtils.isEmpty(srcDataStatus) || !SrcStatus.RECEIVED.isLessEqThan(srcDataStatus)) {
                    srcResult.addFailItem(group, DeclareResultEnum.SALARY_OBTAIN_FAIL, taxData.getString("taxfile.number"), taxData.getString("taxfile.person.name"),
                            taxCategory.getIncomeItemLocaleString(), TaxDataBizStatusEnum.getI18nNameByCode(taxDataBizStatus));
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                srcResult.addSuccessResult(group);
            }
        }
        List<TaxDataSrcGroup<Long, DynamicObject>> srcSuccessResult = srcResult.getSuccessResult();
        // Same all-or-nothing rule as the first pass: the step-2 failures are returned and nothing
        // in the batch is saved.
        if (CollectionUtils.isEmpty(srcSuccessResult) || srcSuccessResult.size() != dataList.size()) {
            srcSuccessResult.clear();
            return srcResult;
        }

        // 3.保存个税单数据
        List<DynamicObject> taxDataDys = successResult.stream().map(srcGroup -> srcGroup.getTaxData()).collect(Collectors.toList());
        BatchResult<DynamicObject> declareTaxDataDys = new BatchResult(true, taxDataDys);
        // The save always uses the DECLARE operation, whatever opEnum was given to the
        // constructor.
        BatchResult<DynamicObject> resultAfterOp = TaxDataServiceHelper.saveTaxData(declareTaxDataDys, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.DECLARE, true);
        if (!resultAfterOp.isSuccess()) {
            // If the save fails, every group in the batch becomes a failure with the ERROR status
            // code, before the save's own outcome is merged into the result.
            result.addFailResult(result.getSuccessResult(), result.getMessage(), ResultStatusEnum.ERROR.getCode());
        }
        TaxTaskGuideServiceHelper.repackageResult(result, resultAfterOp);

        return result;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Assigns the inherited field, so the base class can drive and close the same dialog.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        // The callback and the empty fieldVal map are passed to the dialog unchanged, and labelVal
        // supplies its title text.
        cond.put("callback","parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在标记申报", "TaskGuideDeclareTask_0", "sit-itc-business", new Object[0]));
        processHandler.open(view, ResManager.loadKDString("标记申报进度条", "TaskGuideDeclareTask_1", "sit-itc-business", new Object[0]), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<TaxDataSrcGroup<Long, DynamicObject>> afterHandleDataBatch(int status) {
        // Reads finalResult, which the base class fills in across all batches.
        TaxTaskGuideCacheData cacheData = new TaxTaskGuideCacheData(finalResult, taxTaskEntity, stepCaseInfo, opEnum);
        List<ResultItem<TaxDataSrcGroup<Long, DynamicObject>>> failItemList = finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        // Maps each failed tax data id to its message, where a repeated id keeps the last message.
        // Each id is also listed under its item's status code.
        for (ResultItem<TaxDataSrcGroup<Long, DynamicObject>> item : failItemList) {
            long id = item.getData().getTaxData().getLong("id");
            idMsgMap.put(id, item.getMessage());
            int errorCode = item.getStatus();
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
            ids.add(id);
        }

        List<TaxDataSrcGroup<Long, DynamicObject>> successResult = finalResult.getSuccessResult();
        // Success ids go under the INFO code, sharing one list with any failure items that also
        // carry that code.
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        successResult.forEach(srcGroup -> {
            ids.add(srcGroup.getTaxData().getLong("id"));
        });
        cacheData.setIdMsgMap(idMsgMap);
        cacheData.setStatusIdMap(statusIdMap);

        PageCache pageCache = new PageCache(view.getPageId());
        // Serialized to JSON under a fixed key in this page's cache, so each run replaces the
        // previous run's data.
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(cacheData));
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        // Ignores the status and always names the same callback operation.
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }

    private List<DynamicObject> loadTaxData(List<QFilter> qFilters) {
        // Loads the status and operation-record fields, plus the category and tax file, which
        // handleData reads through dotted paths such as taxfile.person.name.
        String prop = "bizstatus,taxcategory,taxfile,yearmonth,taxunit,status,reportoprecord,feedbackoprecord,refoprecord,"
                + "exportoprecord,lockoprecord,importoprecord,confirmoprecord,endoprecord";
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");

        DynamicObject[] taxDataArr = dataServiceHelper.query(prop, qFilters.toArray(new QFilter[0]));
        // Copied into a modifiable list.
        return new ArrayList<>(Arrays.asList(taxDataArr));
    }

    private DynamicObject[] loadSrcTaxData(List<QFilter> qFilters) {
        String prop = "yearmonth,taxdata,taxdatabasic,yearmonth,bizstatus,taxfile,taxunit,reportoprecord,feedbackoprecord,refoprecord,"
                + "exportoprecord,lockoprecord,importoprecord,confirmoprecord,endoprecord";
        // Returns the raw array from the query. The caller only iterates it.
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxrawdata");
        return dataServiceHelper.query(prop, qFilters.toArray(new QFilter[0]));
    }
}
