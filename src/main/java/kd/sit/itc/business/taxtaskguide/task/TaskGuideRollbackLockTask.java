/*
 * Rolls back the lock on tax data for one step of the tax task guide as a multi-threaded job
 * driven by AssignMultiThreadTask, which feeds id slices to queryData and the loaded groups to
 * handleData. queryData groups each tax data row with its raw source rows, and handleData checks
 * business, calculation and source statuses per group, keeps the groups that pass, and saves them
 * through TaxDataServiceHelper.saveTaxData. Rows that carry a successful import record are also
 * handed, through GlobalParam keys set just before the save, as a list to clean.
 * afterHandleDataBatch writes a per-id summary of the final result into the page cache of the
 * view, which also hosts the progress bar.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.sit.itc.business.taxtaskguide.model.SrcStatus;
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
import kd.sit.sitbp.common.enums.RollbackLockResultEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 任务计算向导 - 撤销锁定
 */
public class TaskGuideRollbackLockTask extends AssignMultiThreadTask<TaxDataSrcGroup<Long, DynamicObject>> {
    private final static Log LOGGER = LogFactory.getLog(TaskGuideRollbackLockTask.class);

    private final IFormView view;
    private final TaxTaskEntity taxTaskEntity;
    private final TaxTaskGuideStepCaseInfo stepCaseInfo;
    /**
     * Used only in the cached summary written by afterHandleDataBatch; the save in handleData
     * always passes ROLLBACK_EXPORT_REPORT.
     */
    private final TaxTaskGuideOpEnum opEnum;
    /**
     * Raw calculation task to restrict the rollback to; 0 means no restriction, and only groups
     * with several source rows are filtered by it.
     */
    private final long rawCalTaskId;

    /**
     * Stores the context shared by all batches and publishes rawCalTaskId under the key
     * feedbackRollback_rawCalTaskId in GlobalParam when the task is built.
     */
    public TaskGuideRollbackLockTask(IFormView view, TaxTaskEntity taxTaskEntity,
                                     TaxTaskGuideStepCaseInfo stepCaseInfo,
                                     TaxTaskGuideOpEnum opEnum, long rawCalTaskId) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
        this.rawCalTaskId = rawCalTaskId;
        // 保存计算任务id
        GlobalParam.set("feedbackRollback_rawCalTaskId", rawCalTaskId);
    }

    /**
     * Loads one slice of tax data and its source rows and returns one group per tax data id; the
     * list order follows HashMap iteration, not the order of ids.
     */
    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        GlobalParam.remove();
        LOGGER.info("Trace By Avery, {} - {}", "queryData start");
        // 1. 筛选数据
        List<QFilter> qFilters = new ArrayList<>(6);
        // The slice ids restrict the query; the helper then adds the task and step conditions, so
        // ids outside the current task or step are not loaded.
        qFilters.add(new QFilter("id", "in", ids));
        TaxTaskGuideServiceHelper.packageFiltersForData(qFilters, taxTaskEntity, this.stepCaseInfo);
        LOGGER.info("Trace By Avery, {} - {}", "TaxTaskGuideServiceHelper.packageFiltersForData");
        List<DynamicObject> taxDataList = TaxTaskGuideServiceHelper.loadTaxData(qFilters);
        // 按照数据id分组
        Map<Long, TaxDataSrcGroup<Long, DynamicObject>> dataSrcGroupMap = new HashMap<>(taxDataList.size());
        // Keyed by tax data id so source rows can be attached in one pass; a duplicate id would
        // keep only the last group.
        taxDataList.forEach(e -> dataSrcGroupMap.put(e.getLong("id"), new TaxDataSrcGroup<>(e, KeyGenerator.DYNAMIC_OBJ_GENERATOR)));
        // 2. 筛选来源数据
        qFilters.clear();
        // The same filter list is reused, now matching source rows by their taxdata reference to
        // the slice ids.
        qFilters.add(new QFilter("taxdata", "in", ids));
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(qFilters, taxTaskEntity, this.stepCaseInfo);
        DynamicObject[] taxSrcDataArr = TaxTaskGuideServiceHelper.loadTaxSrcData(qFilters);
        LOGGER.info("Trace By Avery, {} - {}", "TaxTaskGuideServiceHelper.loadTaxSrcData");
        for (DynamicObject srcData : taxSrcDataArr) {
            TaxDataSrcGroup<Long, DynamicObject> taxDataSrcGroup = dataSrcGroupMap.get(srcData.getLong("taxdata"));
            // Source rows whose tax data was filtered out in step 1 have no group and are dropped.
            if (taxDataSrcGroup != null) {
                taxDataSrcGroup.addTaxSrcData(srcData);
            }
        }
        LOGGER.info("Trace By Avery, {} - {}", "queryData end");
        return Lists.newArrayList(dataSrcGroupMap.values());
    }

    /**
     * Splits a batch into groups that may be rolled back and groups that fail, saves the passing
     * ones, and merges the save outcome into the returned result; any exception marks the whole
     * batch as failed.
     */
    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        List<TaxDataSrcGroup<Long, DynamicObject>> dataList = dataBatch.getDataList();
        LOGGER.info("Trace By Avery, {} - {}", "handleData start");
        // An empty batch returns at once as a successful result without calling the save.
        if (CollectionUtils.isEmpty(dataList)) {
            LOGGER.info("Trace By Avery, {} - {}", "handleData end at once");
            return new BatchResult<>(true, dataList);
        }
        try {
            // Holds a success list and a fail list, each sized to the batch.
            BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
            List<TaxDataSrcGroup<Long, DynamicObject>> delImportDataList = new ArrayList<>(dataList.size());
            Set<Long> needToCleanImportDataTaxDataIds = new HashSet<>(16);
            for (TaxDataSrcGroup<Long, DynamicObject> group : dataList) {
                LOGGER.info("Trace By Avery, {} - {}", "handleData start loop");
                Map<Long, DynamicObject> srcDataMap = group.getSrcDataMap();
                DynamicObject taxData = group.getTaxData();
                // Built from a list of the source values taken before the loop below removes
                // entries, so the import cleanup keeps every source row of the group.
                TaxDataSrcGroup<Long, DynamicObject> newTaxDataSrcGroup = new TaxDataSrcGroup<>(taxData, new ArrayList<>(srcDataMap.values()), KeyGenerator.DYNAMIC_OBJ_GENERATOR);
                delImportDataList.add(newTaxDataSrcGroup);
                Iterator<Map.Entry<Long, DynamicObject>> iterator = srcDataMap.entrySet().iterator();
                String taxDataBizStatus = taxData.getString("bizstatus");
                String taxDataCalStatus = taxData.getString("taxdatabasic.calstatus");
                // 多条raw数据时逐条校验
                if (srcDataMap.size() > 1) {
                    LOGGER.info("Trace By Avery, {} - {}", "srcDataMap.size", srcDataMap.size());
                    // With several source rows the tax data itself must satisfy
                    // DECLARE.isGreaterThan(bizstatus); otherwise the whole group fails before any
                    // row is looked at.
                    if (!TaxDataBizStatusEnum.DECLARE.isGreaterThan(taxDataBizStatus)) {
                        result.addFailItem(group, RollbackLockResultEnum.TAX_DATA_STATUS_ERROR, taxData.getString("taxfile.number"), taxData.getString("taxfile.person.name"), TaxDataBizStatusEnum.getI18nNameByCode(taxDataBizStatus));
                        continue;
                    }
                    List<String> errMsgPara = new ArrayList<>(4);
                    // Only the first rejected source row is recorded: both branches below fill
                    // errMsgPara and errMsg only while errMsg is still empty, so later rejections
                    // are dropped.
                    Map<RollbackLockResultEnum, List<String>> errMsg = new HashMap<>(1);
                    while (iterator.hasNext()) {
                        Map.Entry<Long, DynamicObject> next = iterator.next();
                        DynamicObject rawData = next.getValue();
                        String rawTaxDataBizStatus = rawData.getString("bizstatus");
                        // Rows from another calculation task are removed silently and never
                        // produce an error message.
                        String rawDataCalStatus = rawData.getString("taxdatabasic.calstatus");
                        // 如果指定了计算任务，要过滤一下非指定计算任务生成的raw数据
                        if (rawCalTaskId != 0L && next.getValue().getLong("taxdatabasic.rawcaltask.id") != rawCalTaskId) {
                            iterator.remove();
                            continue;
                        }
                        // A source row whose own status is out of range is removed from the map;
                        // its data becomes the failure message only if no valid row survives.
                        if (validateBizStatus(rawTaxDataBizStatus, rawDataCalStatus)) {
                            if (CollectionUtils.isEmpty(errMsg)) {
                                errMsgPara.add(rawData.getString("taxfile.number"));
                                errMsgPara.add(rawData.getString("taxfile.person.name"));
                                errMsgPara.add(rawData.getString("taxdatabasic.rawcaltask.number"));
                                errMsgPara.add(TaxDataBizStatusEnum.getI18nNameByCode(rawTaxDataBizStatus));
                                errMsg.put(RollbackLockResultEnum.TAX_RAW_DATA_STATUS_ERROR, errMsgPara);
                            }
                            iterator.remove();
                            continue;
                        }
                        String rawDataCalTaskStatus = rawData.getString("taxdatabasic.srcstatus");
                        // Outside local calculation, a row already calculated whose srcstatus does
                        // not satisfy RECEIVED.isGreaterThan is rejected, e.g. a source that has
                        // already progressed to or past the received state.
                        if ((!TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType()) && YesOrNoEnum.isYes(rawDataCalStatus) && !SrcStatus.RECEIVED.isGreaterThan(rawDataCalTaskStatus))) {
                            if (CollectionUtils.isEmpty(errMsg)) {
                                errMsgPara.add(rawData.getString("taxfile.number"));
                                errMsgPara.add(rawData.getString("taxfile.person.name"));
                                errMsgPara.add(rawData.getString("taxdatabasic.rawcaltask.number"));
                                errMsgPara.add(SrcStatus.getI18nNameByCode(rawDataCalTaskStatus));
                                errMsg.put(RollbackLockResultEnum.TAX_RAW_DATA_SRC_STATUS_ERROR, errMsgPara);
                            }
                            iterator.remove();
                            continue;
                        }
                        // The import flag is read from the source row, but the id recorded is that
                        // of the tax data.
                        if (YesOrNoEnum.isYes(rawData.getString("importoprecord.result"))) {
                            // 有导入记录的数据需要清理导入数据
                            needToCleanImportDataTaxDataIds.add(taxData.getLong("id"));
                        }
                    }
                    // Once filtered rows are removed, every row left already matches rawCalTaskId,
                    // so this branch is taken when no source row survived the loop.
                    if (srcDataMap.size() == 0 || (rawCalTaskId != 0L && !containCalTaskId(srcDataMap, rawCalTaskId))) {
                        // No recorded error means every row was filtered out by calculation task,
                        // so the group is skipped and lands in neither the success nor the fail
                        // list.
                        if (CollectionUtils.isEmpty(errMsg)) {
                            // 没有指定计算任务的算薪数据，不撤销
                            continue;
                        }
                        // Example: row A fails its business status and then row B fails its source
                        // status; the group fails with TAX_RAW_DATA_STATUS_ERROR and A's number,
                        // name, task number and status.
                        Map.Entry<RollbackLockResultEnum, List<String>> errMsgEntry = errMsg.entrySet().iterator().next();
                        result.addFailItem(group, errMsgEntry.getKey(), errMsgEntry.getValue().get(0), errMsgEntry.getValue().get(1), errMsgEntry.getValue().get(2), errMsgEntry.getValue().get(3));
                        // A failed group must not have its import data cleaned, so any mark set
                        // during the loop is withdrawn.
                        needToCleanImportDataTaxDataIds.remove(taxData.getLong("id"));
                    } else {
                        // The group succeeds even if some rows were rejected; those rows are
                        // already gone from the map that the save reads below.
                        result.addSuccessResult(group);
                    }
                    continue;
                }
                // 普通情况，只有一条raw数据
                LOGGER.info("Trace By Avery, {} - {}", "srcDataMap.size = 1", srcDataMap.size());
                // With a single source row the status check runs on the tax data itself and no
                // calculation task filter is applied.
                if (validateBizStatus(taxDataBizStatus, taxDataCalStatus)) {
                    result.addFailItem(group, RollbackLockResultEnum.TAX_DATA_STATUS_ERROR, taxData.getString("taxfile.number"), taxData.getString("taxfile.person.name"), TaxDataBizStatusEnum.getI18nNameByCode(taxDataBizStatus));
                    continue;
                }
                // Takes the one source row to check its source and calculation status.
                Map.Entry<Long, DynamicObject> entry = iterator.next();
                DynamicObject taxRawData = entry.getValue();
                String rawDataCalTaskStatus = taxRawData.getString("taxdatabasic.srcstatus");
                String rawDataCalStatus = taxRawData.getString("taxdatabasic.calstatus");
                // Same source-status rule as in the multi-row path, but it fails with
                // TAX_DATA_SRC_STATUS_ERROR and three message parameters.
                if ((!TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType()) && YesOrNoEnum.isYes(rawDataCalStatus) && !SrcStatus.RECEIVED.isGreaterThan(rawDataCalTaskStatus))) {
                    result.addFailItem(group, RollbackLockResultEnum.TAX_DATA_SRC_STATUS_ERROR, taxRawData.getString("taxfile.number"), taxRawData.getString("taxfile.person.name"), SrcStatus.getI18nNameByCode(rawDataCalTaskStatus));
                    continue;
                }
                // 其他情况均为成功
                if (YesOrNoEnum.isYes(taxData.getString("importoprecord.result"))) {
                    // 有导入记录的数据需要清理导入数据
                    needToCleanImportDataTaxDataIds.add(taxData.getLong("id"));
                }
                // Here the import flag comes from the tax data rather than from the source row.
                result.addSuccessResult(group);
            }
            // Collects the passing tax data and, per tax data id, the source rows that are still
            // in each group's map.
            List<TaxDataSrcGroup<Long, DynamicObject>> successResult = result.getSuccessResult();
            List<DynamicObject> taxDataDys = new ArrayList<>(successResult.size());
            Map<Long, List<DynamicObject>> srcDataMap = new HashMap<>(successResult.size());
            for (TaxDataSrcGroup<Long, DynamicObject> group : successResult) {
                DynamicObject taxData = group.getTaxData();
                taxDataDys.add(taxData);
                long taxDataId = taxData.getLong("id");
                List<DynamicObject> srcDataList = new ArrayList<>(group.getSrcDataMap().values());
                srcDataMap.put(taxDataId, srcDataList);
            }
            // The full passing list is handed to the save wrapped in a BatchResult marked
            // successful.
            BatchResult<DynamicObject> rollbackTaxDataDys = new BatchResult<>(true, taxDataDys);
            // 存储需要删除导入日志的数据
            List<DynamicObject> delTaxDataDys = new ArrayList<>(delImportDataList.size());
            Map<Long, List<DynamicObject>> delSrcDataMap = new HashMap<>(delImportDataList.size());
            // Only groups marked for import cleanup and not withdrawn are kept, each with the full
            // source list copied before filtering.
            for (TaxDataSrcGroup<Long, DynamicObject> group : delImportDataList) {
                DynamicObject taxData = group.getTaxData();
                long taxDataId = taxData.getLong("id");
                if (needToCleanImportDataTaxDataIds.contains(taxDataId)) {
                    delTaxDataDys.add(taxData);
                    List<DynamicObject> srcDataList = new ArrayList<>(group.getSrcDataMap().values());
                    delSrcDataMap.put(taxDataId, srcDataList);
                }
            }
            BatchResult<DynamicObject> delImportTaxDataDys = new BatchResult<>(true, delTaxDataDys);
            // Old values are removed and the new ones set before saveTaxData runs, so no value
            // left by an earlier batch remains under these keys during the save.
            GlobalParam.remove("delImportTaxDataDys");
            GlobalParam.remove("delSrcDataMap");
            GlobalParam.set("delImportTaxDataDys", delImportTaxDataDys);
            GlobalParam.set("delSrcDataMap", delSrcDataMap);
            // Saves with the fixed operation ROLLBACK_EXPORT_REPORT and the source rows keyed by
            // tax data id; the final argument is passed as true.
            BatchResult<DynamicObject> resultAfterOp = TaxDataServiceHelper.saveTaxData(rollbackTaxDataDys, this.taxTaskEntity,
                    this.stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_EXPORT_REPORT, srcDataMap, true);
            LOGGER.info("Trace By Avery, {} - {} - {}", "resultAfterOp after save", resultAfterOp.isSuccess(), resultAfterOp.getMessage());
            // A failed save moves every group counted as a success so far into the fail list with
            // ERROR status before the results are merged.
            if (!resultAfterOp.isSuccess()) {
                result.addFailResult(result.getSuccessResult(), result.getMessage(), ResultStatusEnum.ERROR.getCode());
            }
            TaxTaskGuideServiceHelper.repackageResult(result, resultAfterOp);
            return result;
        } catch (Exception e) {
            LOGGER.error("Error occurs when hand data", e);
            // Any exception turns the whole input batch into a failed result instead of
            // propagating.
            return new BatchResult<>(false, dataList);
        }
    }

    /**
     * Returns true when the status is not in the range that allows a rollback: it needs
     * EXPORT_LOCK.isLessEqThan(bizStatus), and the upper bound is FEEDBACK for calculated data in
     * a tax import task and DECLARE otherwise.
     */
    private boolean validateBizStatus(String bizStatus, String calStatus) {
        if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(taxTaskEntity.getTaxTaskType()) && YesOrNoEnum.isYes(calStatus)) {
            return !TaxDataBizStatusEnum.EXPORT_LOCK.isLessEqThan(bizStatus) || !TaxDataBizStatusEnum.FEEDBACK.isGreaterThan(bizStatus);
        } else {
            return !TaxDataBizStatusEnum.EXPORT_LOCK.isLessEqThan(bizStatus) || !TaxDataBizStatusEnum.DECLARE.isGreaterThan(bizStatus);
        }
    }

    /**
     * Returns false for an empty map and true as soon as any source row belongs to the given raw
     * calculation task.
     */
    private boolean containCalTaskId(Map<Long, DynamicObject> srcDataMap, long rawCalTaskId) {
        if (CollectionUtils.isEmpty(srcDataMap)) {
            return false;
        }
        for (Map.Entry<Long, DynamicObject> entry : srcDataMap.entrySet()) {
            if (entry.getValue().getLong("taxdatabasic.rawcaltask.id") == rawCalTaskId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assigns the inherited processHandler and opens a progress bar on the view titled from the
     * sit-itc-business resources.
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        // 打开进度条
        processHandler = new BaseProcessHandler();
        // The progress dialog condition carries an empty fieldVal, the callback name
        // parentProcess, and a labelVal holding the title.
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在撤销锁定", "TaskGuideRollbackLockTask_1", "sit-itc-business", new Object[0]));
        processHandler.open(view, ResManager.loadKDString("撤销锁定进度条", "TaskGuideRollbackLockTask_2", "sit-itc-business", new Object[0]), cond);
        return processHandler;
    }

    /**
     * Runs after the batches with the merged finalResult and stores a summary that a later request
     * of the same page can read under dataOfPrevRequest.
     */
    @Override
    protected BaseResult<TaxDataSrcGroup<Long, DynamicObject>> afterHandleDataBatch(int status) {
        // 保存任务计算向导的缓存数据
        TaxTaskGuideCacheData from = new TaxTaskGuideCacheData(this.finalResult, this.taxTaskEntity, this.stepCaseInfo, this.opEnum);
        // The failure message is keyed by tax data id, so two failures for the same id keep only
        // the last message.
        List<ResultItem<TaxDataSrcGroup<Long, DynamicObject>>> failItemList = this.finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        for (ResultItem<TaxDataSrcGroup<Long, DynamicObject>> item : failItemList) {
            long id = item.getData().getTaxData().getLong("id");
            idMsgMap.put(id, item.getMessage());
            // 按状态分组失败项id
            int errorCode = item.getStatus();
            // Failure ids are grouped by their status code.
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
            ids.add(id);
        }
        List<TaxDataSrcGroup<Long, DynamicObject>> successResult = this.finalResult.getSuccessResult();
        // 成功的，用info状态表示
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        // Success ids go under the INFO code; if a failure item also had that code, both share one
        // list.
        successResult.forEach(e -> ids.add(e.getTaxData().getLong("id")));
        from.setIdMsgMap(idMsgMap);
        from.setStatusIdMap(statusIdMap);
        // The summary is serialized to JSON and cached against the page id of the view before the
        // base class finishes the batch.
        PageCache pageCache = new PageCache(this.view.getPageId());
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(from));
        return super.afterHandleDataBatch(status);
    }

    /**
     * Tells the closing progress dialog to call the afterProcessClose operation.
     */
    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
