/*
 * Detaches raw payroll data from the tax data that references it, so that raw data can be
 * returned. beforePrepareDataBatch creates the operation record first, and handleData and the
 * listeners use it afterwards. For each calculation unit, handleData picks the referenced raw
 * data, optionally only the raw data from one raw calculation task. It stops at the first raw data
 * with a locked category, clears the references of the raw data it accepted, and recomputes each
 * tax data category from the raw data that is left. All of this is saved in one transaction.
 * afterHandleDataBatch then groups the entry ids by result status into the page cache, and
 * openProcessHandler and closeParams drive the progress dialog.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.listener.TaxTaskGuideOpListenerFactory;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.RollbackRefResultEnum;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

/**
 * 导入算薪数据 - 退回算薪数据任务
 */
public class TaskGuideRawDataReferRollbackTask extends TaskGuideRawDataReferTask {


    private static final Log LOGGER = LogFactory.getLog(TaskGuideRawDataReferRollbackTask.class);


    /**
     * Zero means every referenced raw data is rolled back. Any other value limits the rollback to
     * raw data whose basic "rawcaltask.id" equals this id.
     */
    private final long rawCalTaskId;

    /**
     * Pass 0 as rawCalTaskId to roll back without filtering by raw calculation task.
     */
    public TaskGuideRawDataReferRollbackTask(IFormView view,
                                             TaxTaskEntity taxTaskEntity,
                                             TaxTaskGuideStepCaseInfo stepCaseInfo,
                                             TaxTaskGuideOpEnum opEnum,
                                             long rawCalTaskId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.rawCalTaskId = rawCalTaskId;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // Stays null when there is no filter, so the record is created without a rawCalTaskId
        // parameter.
        Map<String, Object> param = null;
        if (rawCalTaskId != 0L) {
            param = new HashMap<>(2);
            param.put("rawCalTaskId", this.rawCalTaskId);
        }
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, param);
        // Kept in a field because handleData passes it to opEnum.handle and to the batch listener,
        // and afterHandleDataBatch passes it to afterOperation.
        this.taxTaskOpRecord = taxTaskRecord.getData();
        return taxTaskRecord;
    }

    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        List<TaxCalUnit> dataList = dataBatch.getDataList();
        // An empty batch returns success at once and saves nothing, and the batch listener is not
        // called.
        if (CollectionUtils.isEmpty(dataList)) {
            return new BatchResult<>(true, dataList);
        }
        List<DynamicObject> updateBasicList = new ArrayList<>(dataList.size());
        List<DynamicObject> updateBasicRawList = new ArrayList<>(dataList.size());
        List<DynamicObject> updateList = new ArrayList<>(dataList.size());
        List<DynamicObject> srcDataList = new ArrayList<>(dataList.size());
        // Keyed by tax data category id, holding the raw categories detached from that entry;
        // afterBatchOperation receives it.
        Map<Long, List<DynamicObject>> rawDataListMap = new HashMap<>(dataList.size());
        BatchResult<TaxCalUnit> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
        // Collects tax data category objects so that the batch listener can tell which entries
        // were updated.
        BatchResult<DynamicObject> taxDataResult = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size() >> 1));
        for (TaxCalUnit taxCalUnit : dataList) {
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            TaxDataWrapper taxData = taxCalUnit.getTaxData();
            Iterator<Map.Entry<String, TaxDataWrapper>> iterator = srcDataMap.entrySet().iterator();
            BaseResult<TaxDataWrapper> res = null;
            List<TaxDataWrapper> rollbackSrc = new ArrayList<>(srcDataMap.size());
            // Accepted raw data is removed from the unit's own srcDataMap, so afterwards the map
            // holds only the references that stay.
            while (iterator.hasNext()) { // 先确认是否允许退回
                Map.Entry<String, TaxDataWrapper> next = iterator.next();
                // With a filter, raw data from other raw calculation tasks is neither checked nor
                // removed.
                if (rawCalTaskId != 0L && next.getValue().getBasicData().getLong("rawcaltask.id") != this.rawCalTaskId) continue;
                // res keeps the first success, or the lock failure that ends the loop. Raw data
                // accepted before a lock is still rolled back. For example, with three raw data
                // where the second is locked, only the first is detached.
                BaseResult<TaxDataWrapper> resTmp = allowRollback(next.getValue());
                if (!resTmp.isSuccess()) {
                    res = resTmp;
                    break;
                } else {
                    res = res == null ? resTmp : res;
                }
                rollbackSrc.add(next.getValue());
                updateBasicRawList.add(next.getValue().getBasicData());
                iterator.remove();
            }
            // res is null when no raw data passed the filter. Without a filter this happens only
            // when the unit has no raw data; the unit then goes on with nothing to detach, so each
            // category ends with status "E" and srcrefnum "0".
            if (res == null) {
                if (rawCalTaskId != 0L) {
                    result.addFailItem(taxCalUnit, RollbackRefResultEnum.SRC_STATUS_FILE,
                            taxData.getBasicData().getString("taxfile.number"),
                            taxData.getBasicData().getString("taxfile.person.number"),
                            taxData.getBasicData().getString("taxfile.person.name"));
                    continue;
                }
            } else if (!res.isSuccess() && rollbackSrc.isEmpty()) {
                result.addFailItem(taxCalUnit, res.getMessage(), res.getStatus());
                continue;
            } else if (CollectionUtils.isEmpty(rollbackSrc)) {
                continue;
            }
            // Works per category id: the same category of every rolled-back raw data is detached
            // from this tax data entry.
            for (Map.Entry<Long, DynamicObject> entry : taxData.getCategoryData().entrySet()) {
                List<DynamicObject> srcRollback = Lists.newArrayListWithCapacity(rollbackSrc.size());
                for (TaxDataWrapper wrapper : rollbackSrc) {
                    // Marks the raw basic data "E". These objects are already queued in
                    // updateBasicRawList, so the change is saved with them.
                    wrapper.getBasicData().set("status", "E");
                    DynamicObject category = wrapper.getCategory(entry.getKey());
                    if (category != null) {
                        category.set("taxdata", null); // 清除对算薪数据的引用
                        srcRollback.add(category);
                    }
                }
                // The operation hook receives the tax data entry, the raw categories just detached
                // from it, the operation record and the task.
                this.opEnum.handle(entry.getValue(), srcRollback, this.taxTaskOpRecord, this.taxTaskEntity);
                srcDataList.addAll(srcRollback);
                rawDataListMap.put(entry.getValue().getLong("id"), srcRollback);
                taxDataResult.addSuccessResult(entry.getValue());
                updateList.add(entry.getValue());
                // 还保留了引用数据，重新计算状态
                if (srcDataMap.isEmpty()) {
                    entry.getValue().set("status", "E");
                    continue;
                }
                List<DynamicObject> srcEffect = Lists.newArrayListWithCapacity(rollbackSrc.size());
                for (Map.Entry<String, TaxDataWrapper> wrapperEntry : srcDataMap.entrySet()) {
                    DynamicObject category = wrapperEntry.getValue().getCategory(entry.getKey());
                    if (category != null) {
                        srcEffect.add(category);
                    }
                }
                // Rebuilds the entry's values from the remaining raw categories with the same
                // category id.
                TaxDataServiceHelper.updateTaxDataFromRawDataV2(this.taxTaskEntity, entry.getValue(), srcEffect);
                // The remaining raw data may not contain this category; the entry then falls back
                // to "E", like an entry with no references.
                if (CollectionUtils.isEmpty(srcEffect)) {
                    entry.getValue().set("status", "E");
                } else {
                    TaxDataBizStatusEnum.rollbackStatusFromRawData(entry.getValue(), srcEffect);
                }
            }
            updateBasicList.add(taxData.getBasicData());
            // srcrefnum records the remaining reference count, capped at 2. For example, three raw
            // data with one rolled back leaves two, which gives "2".
            if (srcDataMap.isEmpty()) {
                taxData.getBasicData().set("srcrefnum", "0");
            } else if (srcDataMap.size() == 1) {
                taxData.getBasicData().set("srcrefnum", "1");
            } else { // 2 或 多个
                taxData.getBasicData().set("srcrefnum", "2");
            }
            result.addSuccessResult(taxCalUnit);
        }
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
        HRBaseServiceHelper dataBasicServiceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        HRBaseServiceHelper rawDataBasicServiceHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
        // All four saves share this transaction, so they commit or roll back together. The
        // listener after the try block runs only once the transaction is closed.
        TXHandle required = TX.required();
        try {
            if (!CollectionUtils.isEmpty(updateList)) {
                dataServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(srcDataList)) {
                dataServiceHelper.save(srcDataList.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(updateBasicList)) {
                dataBasicServiceHelper.save(updateBasicList.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(updateBasicRawList)) {
                rawDataBasicServiceHelper.save(updateBasicRawList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            LOGGER.warn("handle data error By Morgan {}, {}", dataBatch.getBatchIndex(), e);
            // Units already in the success list stay there; the batch as a whole is marked as an
            // error with the localized message.
            result.ofSuccess(false)
                    .ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("导入算薪数据失败：{0}。", "TaxTaskGuideServiceHelper_8", "sit-itc-business", e.getLocalizedMessage()));
            // Every tax data entry counted as updated is moved to the failures and the success
            // list is cleared, so the listener sees no entry as saved.
            taxDataResult.addFailResult(taxDataResult.getSuccessResult(), e.getMessage(), ResultStatusEnum.ERROR.getCode());
            taxDataResult.getSuccessResult().clear();
            // The rollback must be marked before close in the finally block ends the transaction.
            required.markRollback();
        } finally {
            required.close();
        }
        // 事务结束后处理业务
        TaxTaskGuideOpListenerFactory.afterBatchOperation(taxDataResult, rawDataListMap, this.taxTaskOpRecord, this.taxTaskEntity, this.stepCaseInfo);
        return result;
    }

    /**
     * 任一分类数据已被操作记录锁定时不允许退回
     */
    private BaseResult<TaxDataWrapper> allowRollback(TaxDataWrapper wrapper) {
        // Returns at the first category whose lock operation type counts as yes. The failure
        // message carries that category's tax file number, person number and person name.
        Map<Long, DynamicObject> categoryData = wrapper.getCategoryData();
        for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
            if (TaxTaskGuideOpEnum.isYes(entry.getValue().getString("lockoprecord.optype"))) {
                return BaseResult.fail(RollbackRefResultEnum.STATUS_FAIL.loadKDString(entry.getValue().get("taxfile.number"),
                        entry.getValue().get("taxfile.person.number"),
                        entry.getValue().get("taxfile.person.name")));
            }
        }
        return BaseResult.success(wrapper);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Stored in the processHandler field as well as returned. The condition carries an empty
        // fieldVal, a "parentProcess" callback and the dialog title.
        this.processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在退回算薪数据", "TaskGuideRawDataReferRollbackTask_1", "sit-itc-formplugin"));
        this.processHandler.open(this.view, ResManager.loadKDString("退回进度条", "TaskGuideRawDataReferRollbackTask_2", "sit-itc-formplugin"), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<TaxCalUnit> afterHandleDataBatch(int status) {

        // The id maps are attached further down, after they are filled from finalResult.
        TaxTaskGuideCacheData cacheData = new TaxTaskGuideCacheData(finalResult, taxTaskEntity, stepCaseInfo, opEnum);

        // The operation listener is called before the ids are collected, with the same finalResult
        // and operation record.
        TaxTaskGuideOpListenerFactory.afterOperation(finalResult, this.taxTaskOpRecord, this.taxTaskEntity, this.stepCaseInfo);

        List<ResultItem<TaxCalUnit>> failItemList = finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        // 记录失败的新的itc_taxdata分录id
        for (ResultItem<TaxCalUnit> item : failItemList) {
            Map<Long, DynamicObject> categoryData = item.getData().getTaxData().getCategoryData();
            for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                long id = entry.getValue().getLong("id");
                idMsgMap.put(id, item.getMessage());
                int errorCode = item.getStatus();
                List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
                ids.add(id);
            }
        }
        // 记录成功的 - INFO
        List<TaxCalUnit> successResult = finalResult.getSuccessResult();
        // Created even when nothing succeeded, so the INFO code is always present in statusIdMap,
        // possibly with an empty list.
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        successResult.forEach(unit -> {
            for (Map.Entry<Long, DynamicObject> entry : unit.getTaxData().getCategoryData().entrySet()) {
                ids.add(entry.getValue().getLong("id"));
            }
        });
        cacheData.setIdMsgMap(idMsgMap);
        cacheData.setStatusIdMap(statusIdMap);
        // Written as JSON under "dataOfPrevRequest" in the cache of the current page, keyed by the
        // view's page id.
        PageCache pageCache = new PageCache(this.view.getPageId());
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(cacheData));
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
