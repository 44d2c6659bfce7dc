/*
 * Rolls back the confirmation of tax data rows as a multi-threaded task behind a progress dialog.
 * For each assigned id list, queryData loads the tax data rows of the task's year-month with their
 * source rows. handleData checks each row's business status and saves only the rows that pass,
 * through the ROLLBACK_CONFIRM operation. afterHandleDataBatch then indexes the combined result by
 * id and status and stores it as JSON in the view's page cache under "dataOfPrevRequest".
 * closeParams names the operation called back when the dialog closes.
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
import kd.sit.sitbp.common.enums.RollbackConfirmEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class TaxGuideRollbackConfirmTask extends AssignMultiThreadTask<TaxDataSrcGroup<Long, DynamicObject>> {
    private static final Log LOGGER = LogFactory.getLog(TaxGuideRollbackConfirmTask.class);

    /**
     * Hosts the progress dialog, and its page id keys the page cache written after the batches.
     */
    private final IFormView view;
    /**
     * Supplies the year-month that scopes both queries, and is also passed to the save and to the
     * cached data.
     */
    private final TaxTaskEntity taxTaskEntity;
    private final TaxTaskGuideStepCaseInfo stepCaseInfo;
    /**
     * handleData passes TaxTaskGuideOpEnum.ROLLBACK_CONFIRM directly, so this value reaches only
     * the cached data.
     */
    private final TaxTaskGuideOpEnum opEnum;

    public TaxGuideRollbackConfirmTask(IFormView view,
                               TaxTaskEntity taxTaskEntity,
                               TaxTaskGuideStepCaseInfo stepCaseInfo,
                               TaxTaskGuideOpEnum opEnum) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("id", "in", ids));
        qFilters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
        List<DynamicObject> taxDataList = TaxTaskGuideServiceHelper.loadTaxData(qFilters);

        // The filter list is reused, and the second query matches source rows by their taxdata
        // reference rather than by id.
        qFilters.clear();
        qFilters.add(new QFilter("taxdata", "in", ids));
        qFilters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
        DynamicObject[] taxSrcDataArr = TaxTaskGuideServiceHelper.loadTaxSrcData(qFilters);

        // Groups are keyed by tax data id for a single lookup per source row. Source rows whose
        // taxdata id was not loaded are skipped by the null check.
        Map<Long, TaxDataSrcGroup<Long, DynamicObject>> dataSrcGroupMap = new HashMap<>(taxDataList.size());
        taxDataList.forEach(e -> dataSrcGroupMap.put(e.getLong("id"), new TaxDataSrcGroup<>(e, KeyGenerator.DYNAMIC_OBJ_GENERATOR)));
        for (DynamicObject srcData : taxSrcDataArr) {
            TaxDataSrcGroup<Long, DynamicObject> taxDataSrcGroup = dataSrcGroupMap.get(srcData.getLong("taxdata"));
            if (taxDataSrcGroup != null) {
                taxDataSrcGroup.addTaxSrcData(srcData);
            }
        }
        return Lists.newArrayList(dataSrcGroupMap.values());
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        List<TaxDataSrcGroup<Long, DynamicObject>> dataList = dataBatch.getDataList();
        // An empty batch returns a successful result holding the same empty list, and nothing is
        // saved.
        if (CollectionUtils.isEmpty(dataList)) {
            return new BatchResult<>(true, dataList);
        }
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));

        // Each group is judged by its own bizstatus. When TaxDataBizStatusEnum.CONFIRM.isLessThan
        // reports true for that status, the group fails with RollbackConfirmEnum.END_FAIL, with
        // the tax file number, person name and localized status name as message arguments.
        // Otherwise it counts as a success.
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataList) {
            DynamicObject taxData = group.getTaxData();
            String taxDataBizStatus = taxData.getString("bizstatus");
            if (TaxDataBizStatusEnum.CONFIRM.isLessThan(taxDataBizStatus)) {
                result.addFailItem(group, RollbackConfirmEnum.END_FAIL,
                        taxData.getString("taxfile.number"),
                        taxData.getString("taxfile.person.name"),
                        TaxDataBizStatusEnum.getI18nNameByCode(taxDataBizStatus));
            } else {
                result.addSuccessResult(group);
            }
        }

        // Only groups that passed the status check are saved. If every group failed it, the save
        // is still called with an empty list.
        List<TaxDataSrcGroup<Long, DynamicObject>> successResult = result.getSuccessResult();
        List<DynamicObject> taxDataDys = successResult.stream().map(e -> e.getTaxData()).collect(Collectors.toList());

        // 调用保存接口（没有返回哪些数据保存失败的列表）
        BatchResult<DynamicObject> rollbackConfirmTaxDataDys = new BatchResult<>(true, taxDataDys);
        BatchResult<DynamicObject> resultAfterOp = TaxDataServiceHelper.saveTaxData(rollbackConfirmTaxDataDys, taxTaskEntity,
                stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_CONFIRM, true);
        // The save gives no per-row failures, so a failed save adds all groups that passed the
        // check to the fail list with the ERROR code and this result's own message. The
        // status-check failures already recorded stay in that list.
        if (!resultAfterOp.isSuccess()) {
            result.addFailResult(result.getSuccessResult(), result.getMessage(), ResultStatusEnum.ERROR.getCode());
        }
        // 重新包装校验结果/result
        TaxTaskGuideServiceHelper.repackageResult(result, resultAfterOp);
        return result;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Sets the inherited processHandler field as well as returning it. The condition map
        // carries an empty fieldVal, the parentProcess callback and the localized dialog title.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在撤销确认结果", "TaxGuideRollbackConfirmTask_0", "sit-itc-business", new Object[0]));
        processHandler.open(view, ResManager.loadKDString("撤销确认结果进度条", "TaxGuideRollbackConfirmTask_1", "sit-itc-business", new Object[0]), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<TaxDataSrcGroup<Long, DynamicObject>> afterHandleDataBatch(int status) {
        // finalResult is the inherited result gathered over all batches, so it holds both
        // status-check failures and save failures.
        TaxTaskGuideCacheData from = new TaxTaskGuideCacheData(finalResult, taxTaskEntity, stepCaseInfo, opEnum);
        List<ResultItem<TaxDataSrcGroup<Long, DynamicObject>>> failItemList = finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        for (ResultItem<TaxDataSrcGroup<Long, DynamicObject>> item : failItemList) {
            long id = item.getData().getTaxData().getLong("id");
            // An id that appears in several fail items keeps only the last message.
            idMsgMap.put(id, item.getMessage());
            int errorCode = item.getStatus();
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
            ids.add(id);
        }
        List<TaxDataSrcGroup<Long, DynamicObject>> successResult = finalResult.getSuccessResult();
        // The INFO list is created even with no successes, so the map always has an INFO key. For
        // example, an END_FAIL row 1 and successes 2 and 3 give one entry with id 1 under that
        // row's status code and INFO: [2, 3].
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        successResult.forEach(e -> ids.add(e.getTaxData().getLong("id")));
        from.setIdMsgMap(idMsgMap);
        from.setStatusIdMap(statusIdMap);

        PageCache pageCache = new PageCache(view.getPageId());
        // The cache is written before the base method runs.
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(from));
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        // The same callback operation is returned whatever the status.
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }

}
