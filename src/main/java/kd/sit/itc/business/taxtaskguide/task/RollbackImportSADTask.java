/*
 * Clears imported special additional deduction data for tax basic records as a multi-threaded
 * task. queryData loads basic records by id and pairs each with the deduction record that
 * references it, or with null when there is none. handleData rejects a pair whose basic record is
 * not imported, is already prepared, or has a source reference. It passes the remaining deduction
 * records, with their basic records, to saveTaxDeduct and turns that call's failures back into
 * failed pairs. afterHandleDataBatch groups the ids in finalResult by status and stores the
 * serialized summary in the view's page cache; openProcessHandler and closeParams set up the
 * progress dialog and its close callback.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxtaskguide.imports.TaxTaskGuideImportDBServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 撤销导入专项附加扣除异步任务。
 */
public class RollbackImportSADTask extends AssignMultiThreadTask<Pair<DynamicObject, DynamicObject>> {

    /**
     * 当前动态表单插件视图。
     */
    private final IFormView view;

    /**
     * 当前导入对应的{@link TaxTaskEntity}。
     */
    private final TaxTaskEntity taxTaskEntity;

    /**
     * 撤销导入操作。
     */
    private final TaxTaskGuideOpEnum opEnum;

    /**
     * {@link TaxTaskEntity}对应的{@link TaxTaskGuideStepCaseInfo}。
     */
    private TaxTaskGuideStepCaseInfo stepCaseInfo;

    /**
     * 构造器。
     *
     * @param view         视图
     * @param taxTaskEntity 任务实体
     * @param stepCaseInfo  步骤实例
     * @param opEnum 撤销导入操作
     */
    public RollbackImportSADTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum ) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        // stepCaseInfo, taxTaskEntity and opEnum are passed unchanged both to saveTaxDeduct and to
        // the cached summary, so both describe the same step.
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
    }

    /**
     * The ids are tax basic data ids, and one pair is returned per basic record actually loaded;
     * an id with no record yields no pair.
     */
    @Override
    protected List<Pair<DynamicObject, DynamicObject>> queryData(String key, List<?> ids) {
        //传入id为空时直接返回
        if (CollectionUtils.isEmpty(ids)) {
            // An empty id list skips both queries.
            return Collections.emptyList();
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = {idFilter};
        List<DynamicObject> taxDataBasicDatas = TaxTaskGuideImportDBServiceHelper.loadTaxBasicData(filters);
        //获取专项附加扣除数据
        QFilter taxBasicFilter = new QFilter("taxdatabasic", "in", ids);
        QFilter[] taxBasicFilters = {taxBasicFilter};
        Map<Long, DynamicObject> taxDeductMap
            = Maps.newHashMapWithExpectedSize(taxDataBasicDatas.size());
        // Deduction rows are filtered by their taxdatabasic reference, not by their own id.
        List<DynamicObject> deductDates = TaxTaskGuideImportDBServiceHelper.loadTaxDeductData(taxBasicFilters);
        // If several deduction rows reference the same basic record, the last one put wins; for
        // example, rows A then B both pointing at id 7 leave only B in the map.
        deductDates.forEach(e -> taxDeductMap.put(e.getLong("taxdatabasic.id"), e));
        List<Pair<DynamicObject, DynamicObject>> result
            = new ArrayList<>(taxDataBasicDatas.size());
        for (DynamicObject dy : taxDataBasicDatas) {
            // The value stays null when the basic record has no deduction row; handleData then
            // leaves that pair out of the save.
            DynamicObject dynamicObject = taxDeductMap.get(dy.getLong("id"));
            Pair<DynamicObject, DynamicObject> pair = new Pair<>(dy, dynamicObject);
            result.add(pair);
        }
        return result;
    }

    @Override
    protected BatchResult<Pair<DynamicObject, DynamicObject>> handleData(DataBatch<Pair<DynamicObject, DynamicObject>> dataBatch) {
        List<Pair<DynamicObject, DynamicObject>> dataList = dataBatch.getDataList();
        if (CollectionUtils.isEmpty(dataList)) {
            // An empty batch is reported as successful, wrapping the same list.
            return new BatchResult<>(true, dataList);
        }

        BatchResult<Pair<DynamicObject, DynamicObject>> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
        // 待清除的专项附加扣除数据及其对应的主表数据
        List<DynamicObject> taxDataBasicList = new ArrayList<>(dataList.size());
        List<DynamicObject> deductList = new ArrayList<>(dataList.size());

        for (Pair<DynamicObject, DynamicObject> pair : dataList) {
            DynamicObject basic = pair.getKey();
            //未导入无需清除
            if (!YesOrNoEnum.YES.getCode().equals(basic.getString("bizstatus"))) {
                String msg = ResManager.loadKDString("{0}{1}：未导入专扣数据，无需清除。",
                    "RollbackImportSADTask_4", "sit-itc-business", basic.getString("taxfile.number"), basic.getString("taxfile.person.name"));
                result.addFailItem(pair, msg);
                continue;
            }
            //数据准备完成不可清除
            String msg = ResManager.loadKDString("{0}{1}：数据准备完成状态为已完成，无法清除。",
                "RollbackImportSADTask_2", "sit-itc-business", basic.getString("taxfile.number"), basic.getString("taxfile.person.name"));
            if (YesOrNoEnum.YES.getCode().equals(basic.getString("preparestatus"))) {
                result.addFailItem(pair, msg);
                continue;
            }
            // Any srcrefnum other than the NO_REF code blocks clearing, reported as salary data
            // already imported.
            if(!SrcRefNumEnums.NO_REF.getCode().equals(basic.getString("srcrefnum"))){
                String calStatusErrMsg = ResManager.loadKDString("{0}{1}：已导入算薪数据，无法清除数据。", "RollbackImportSADTask_3", "sit-itc-business",
                        basic.getString("taxfile.number"), basic.getString("taxfile.person.name"));
                result.addFailItem(pair, calStatusErrMsg);
                continue;
            }
            // Only pairs that pass all three checks reach here.
            result.addSuccessResult(pair);

        }

        List<Pair<DynamicObject, DynamicObject>> successResult = result.getSuccessResult();
        // When nothing passed, the save call is skipped.
        if (CollectionUtils.isEmpty(successResult)) {
            return result;
        }

        for (Pair<DynamicObject, DynamicObject> pair : successResult) {
            DynamicObject deductDy = pair.getValue();
            // A pair with no deduction record stays in the success list, although nothing is saved
            // for it.
            if (null == deductDy) {
                continue;
            }
            // deductList and taxDataBasicList are filled together, so they hold only pairs that
            // have a deduction record.
            deductList.add(deductDy);
            taxDataBasicList.add(pair.getKey());
        }
        // It starts successful with every collected deduction record; its success flag, fail list
        // and message are read after saveTaxDeduct.
        BatchResult<DynamicObject> deductResult
            = new BatchResult<>(true, deductList);
        TaxTaskGuideImportDBServiceHelper.saveTaxDeduct(deductResult, taxDataBasicList, taxTaskEntity, stepCaseInfo, opEnum, true);
        if(deductResult.isSuccess()){
            return result;
        }
        // Basic records are indexed by id so that each failed deduction can be paired again
        // through its taxdatabasic.id.
        Map<Long, DynamicObject> map = new HashMap<>(taxDataBasicList.size());
        taxDataBasicList.forEach(e -> map.put(e.getLong("id"), e));
        List<DynamicObject> failResult = deductResult.getFailResult();
        for(DynamicObject failDy : failResult){
            DynamicObject dynamicObject = map.get(failDy.getLong("taxdatabasic.id"));
            Pair<DynamicObject, DynamicObject> pair = new Pair<>(dynamicObject, failDy);
            // Every failed deduction gets the same single message taken from deductResult.
            result.addFailItem(pair, deductResult.getMessage());
        }
        return result;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Assigns the inherited processHandler before opening it on this view, with an empty
        // fieldVal, the "parentProcess" callback and a title label.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在清除专项附加扣除数据",
            "RollbackImportSADTask_0", "sit-itc-business"));
        processHandler.open(this.view, ResManager.loadKDString("清除进度",
            "RollbackImportSADTask_1", "sit-itc-business"), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<Pair<DynamicObject, DynamicObject>> afterHandleDataBatch(int status) {
        TaxTaskGuideCacheData from = new TaxTaskGuideCacheData(this.finalResult, this.taxTaskEntity, this.stepCaseInfo, this.opEnum);
        List<ResultItem<Pair<DynamicObject, DynamicObject>>> failItemList = this.finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        for (ResultItem<Pair<DynamicObject, DynamicObject>> item : failItemList) {
            // The pair's key is the basic record; a repeated id keeps the last message.
            long id = item.getData().getKey().getLong("id");
            idMsgMap.put(id, item.getMessage());
            int errorCode = item.getStatus();
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
            ids.add(id);
        }
        List<Pair<DynamicObject, DynamicObject>> successResult = this.finalResult.getSuccessResult();
        // The INFO entry is created even with no successes, so that key is always present.
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        successResult.forEach(e -> ids.add(e.getKey().getLong("id")));
        from.setIdMsgMap(idMsgMap);
        from.setStatusIdMap(statusIdMap);
        PageCache pageCache = new PageCache(this.view.getPageId());
        // The summary is stored as JSON under "dataOfPrevRequest" in the cache of the view's page.
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(from));
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        // The same single callback entry is returned whatever the status.
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
