/*
 * Builds one calculation unit per tax file from existing tax data and imported raw data, checks
 * each unit's status, and saves tax data derived from the raw data. beforePrepareDataBatch creates
 * the operation record and loads the permitted tax units. queryData reads those tax units to fill
 * TaxCalUnit objects for a list of tax file ids. handleData validates a batch, writes the changes
 * in one transaction and passes the operation record to the listeners. afterHandleDataBatch groups
 * the final results by tax file and stores them in the page cache for the calling form. Because
 * taxTaskOpRecord and taxUnitIds are only filled in beforePrepareDataBatch, it must run before the
 * other steps.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.listener.TaxTaskGuideOpListenerFactory;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.RefResultEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * <引用导入源数据生成算薪数据的批量任务>
 *
 */
public class TaskGuideRawDataReferTask extends AssignMultiThreadTask<TaxCalUnit> {
    private static final Log LOGGER = LogFactory.getLog(TaskGuideRawDataReferTask.class);
    protected static final String TAX_FILE_ID = "taxfile.id";
    protected static final String TAX_FILE = "taxfile";

    /**
     * Form view that hosts the progress bar; its page id also keys the page cache written in
     * afterHandleDataBatch.
     */
    protected final IFormView view;
    protected final TaxTaskEntity taxTaskEntity;
    protected final TaxTaskGuideStepCaseInfo stepCaseInfo;
    protected final TaxTaskGuideOpEnum opEnum;
    /**
     * Operation record created in beforePrepareDataBatch; passed to opEnum.handle for each tax
     * data row and to the listeners after each batch and after the whole run.
     */
    protected DynamicObject taxTaskOpRecord;
    /**
     * 当前用户拥有算薪数据权限的核算组织ID，超级用户时为空（不限制）
     */
    protected Set<Long> taxUnitIds;

    public TaskGuideRawDataReferTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
    }

    /**
     * Creates the operation record for this task step and loads the task's tax item map into
     * taxTaskEntity. Returns the record-creation result as it came back. For a super user
     * taxUnitIds stays null, and queryData reads null as no tax unit restriction.
     */
    protected BaseResult<?> beforePrepareDataBatch(){
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(
            taxTaskEntity, stepCaseInfo, opEnum, null);
        if (!SITPermissionServiceHelper.isSuperUser()){
            // Limits non-super users to the tax units granted for this permission item on
            // itc_taxdata.
            taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(Long.valueOf(RequestContext.get().getCurrUserId()), "17/+CT1QBPNP",
                    "itc_taxdata", "47150e89000000ac");
        }
        taxTaskOpRecord = taxTaskRecord.getData();
        TaxTaskServiceHelper.loadTaxItemMap(this.taxTaskEntity);
        return taxTaskRecord;
    }

    /**
     * list holds the tax file ids of one batch. Runs four queries: tax data basics, then their tax
     * data, then raw data basics, then their raw data. Each row is attached to the unit of its tax
     * file in a map keyed by taxfile.boid. Files that have only raw data still get a unit.
     */
    @Override
    protected List<TaxCalUnit> queryData(String key, List<?> list) {
        //标记当前的查询是为导入算薪数据服务的
        GlobalParam.set("_forRefData", Boolean.TRUE);
        try {
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", this.taxTaskEntity.yearMonth());
            QFilter taxTaskFilter = new QFilter("taxtask.id", "=", this.taxTaskEntity.getId());
            // Rows in status E are treated as invalid; handleData uses the same E value to void
            // rows, so voided rows never come back here.
            QFilter statusFilter = new QFilter("status", "!=", "E");
            QFilter taxFileFilter = new QFilter(TAX_FILE_ID, "in", list);
            // With no permission restriction, the filter only requires a non-zero tax unit, so any
            // tax unit passes.
            QFilter taxUnitFilter = null == taxUnitIds ? new QFilter("taxunit.id", "!=", 0L) :
                    new QFilter("taxunit.id", "in", taxUnitIds);
            PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdatabasic");
            // 读取算薪基础数据
            DynamicObject[] taxDataBasics = SitDataServiceHelper.commonQuery(info,
                    new QFilter[]{yearMonthFilter, taxFileFilter, taxTaskFilter, statusFilter, taxUnitFilter});
            // If two basic rows share one tax file, the later row's unit replaces the earlier one
            // in the map.
            Map<Long, TaxCalUnit> taxCalUnitOfFile = Maps.newHashMapWithExpectedSize(list.size());
            List<Long> basicIds = Lists.newArrayListWithCapacity(list.size());
            for (DynamicObject taxDataBasic : taxDataBasics) {
                long taxFileId = taxDataBasic.getLong("taxfile.boid");
                // 每个薪资档案对应一个计算单元
                TaxCalUnit calUnit = new TaxCalUnit();
                calUnit.setExtraParam("isLocalCal", taxTaskEntity.isLocalCal());
                taxCalUnitOfFile.put(taxFileId, calUnit);
                calUnit.setTaxDataBasic(taxDataBasic);
                DynamicObject taxFile = taxDataBasic.getDynamicObject(TAX_FILE);
                calUnit.setExtraParam(TAX_FILE, taxFile);
                basicIds.add(taxDataBasic.getLong("id"));
            }
            // The tax data query runs only when at least one basic row was found; an empty
            // in-filter would otherwise be sent.
            if (!CollectionUtils.isEmpty(basicIds)) {
                PropertiesQueryInfo dataInfo = new PropertiesQueryInfo("itc_taxdata");
                dataInfo.subProp("entryentity", new String[]{"entryyearmonth",
                        "taxitem", "datadirect", "itemvalue", "calvalue", "diffvalue"});
                QFilter basicFilter = new QFilter("taxdatabasic.id", "in", basicIds);
                // 读取算薪数据
                DynamicObject[] taxData = SitDataServiceHelper.commonQuery(dataInfo,
                        new QFilter[]{yearMonthFilter, basicFilter, statusFilter});
                for (DynamicObject taxDatum : taxData) {
                    // 所属薪资档案
                    long taxFileId = taxDatum.getLong("taxfile.boid");
                    // 核算类别
                    long catId = taxDatum.getLong("taxcategory.id");
                    // The unit is looked up by the file of the tax data row, and several category
                    // rows may add to one unit.
                    TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                    // 装入算薪数据
                    calUnit.addTaxData(taxDatum);
                    calUnit.addCatIds(catId);
                    //判断当前的算薪数据是否有结束、申报记录
                    if (TaxTaskGuideOpEnum.isYes(taxDatum.getString("endoprecord.optype"))) {
                        calUnit.setExtraParam("hasEnd", "1");
                    } else if (TaxTaskGuideOpEnum.isYes(taxDatum.getString("reportoprecord.optype"))) {
                        calUnit.setExtraParam("hasDeclare", "1");
                    }
                }
            }
            PropertiesQueryInfo rawDataBasicInfo = new PropertiesQueryInfo("itc_taxrawdatabasic");
            // 获取导入源数据
            DynamicObject[] taxRawDataBasic = SitDataServiceHelper.commonQuery(rawDataBasicInfo,
                    new QFilter[]{yearMonthFilter, taxFileFilter, taxTaskFilter, statusFilter}, "createtime desc");
            List<Long> rawBasicIds = Lists.newArrayListWithCapacity(taxRawDataBasic.length);
            for (DynamicObject taxDatum : taxRawDataBasic) {
                long taxFileId = taxDatum.getLong("taxfile.boid");
                TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                // A file with raw data but no tax data gets a fresh unit with no tax data;
                // handleData later creates a new basic record for it.
                if (calUnit == null) {
                    calUnit = new TaxCalUnit();
                    calUnit.setExtraParam("isLocalCal", taxTaskEntity.isLocalCal());
                    calUnit.setExtraParam(TAX_FILE, taxDatum.getDynamicObject(TAX_FILE));
                    taxCalUnitOfFile.put(taxFileId, calUnit);
                }
                calUnit.addTaxRawDataBasic(taxDatum);
                rawBasicIds.add(taxDatum.getLong("id"));
            }
            if(!CollectionUtils.isEmpty(rawBasicIds)){
                QFilter basicFilter = new QFilter("taxdatabasic.id", "in", rawBasicIds);
                PropertiesQueryInfo rawDataInfo = new PropertiesQueryInfo("itc_taxrawdata");
                rawDataInfo.subProp("entryentity", new String[]{"entryyearmonth",
                        "originalValue", "taxitem", "datadirect", "itemvalue", "calvalue", "diffvalue"});
                DynamicObject[] taxRawData = SitDataServiceHelper.commonQuery(rawDataInfo,
                        new QFilter[]{yearMonthFilter, basicFilter, statusFilter});
                for (DynamicObject taxRawDatum : taxRawData) {
                    // 所属薪资档案
                    long taxFileId = taxRawDatum.getLong("taxfile.boid");
                    // 核算类别
                    long catId = taxRawDatum.getLong("taxcategory.id");
                    TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                    // 装入导入源数据
                    calUnit.addTaxRawData(taxRawDatum);
                    calUnit.addCatIds(catId);
                    //锁定状态：没有锁定记录还是非锁定状态，否则就是已锁定；
                    if (!TaxTaskGuideOpEnum.isYes(taxRawDatum.getString("lockoprecord.optype"))) {
                        calUnit.setExtraParam("hasUnLock", "1");
                    } else {
                        //记录批量引用的最小业务状态，方便进行错误提示
                        String bizStatus = taxRawDatum.getString("bizstatus");
                        String minStatus = calUnit.getExtraParam("minStatus");
                        if(StringUtils.isEmpty(minStatus) || bizStatus.compareTo(minStatus) < 0){
                            calUnit.setExtraParam("minStatus", bizStatus);
                        }
                    }
                }
            }
            // Returns every unit collected from either source, in the map's iteration order.
            return new ArrayList<>(taxCalUnitOfFile.values());
        } finally {
            GlobalParam.remove();
        }
    }

    /**
     * Works in two phases. First each unit is sorted into success or fail by the status checks.
     * Then new and changed rows are built for the successful units and saved together in one
     * transaction. The units' own result is returned, and the saved rows go to the batch listener.
     */
    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        List<TaxCalUnit> dataList = dataBatch.getDataList();
        // An empty batch counts as successful and carries the same empty list.
        if (CollectionUtils.isEmpty(dataList)) {
            return new BatchResult<>(true, dataList);
        }

        BatchResult<TaxCalUnit> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
        //首先根据已结束、已申报、未申报、已锁定等情况看是否直接错误跳出
        for (TaxCalUnit taxCalUnit : dataList) {
            TaxDataWrapper taxData = taxCalUnit.getTaxData();
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();

            // Tax data counts as empty when the wrapper is missing or it has no category rows.
            boolean dataEmpty = taxData == null || CollectionUtils.isEmpty(taxData.getCategoryData());
            //算薪数据和导入源数据都为空，跳过进行下次循环
            if (dataEmpty && CollectionUtils.isEmpty(srcDataMap)) {
                continue;
            }
            // 获取算薪人员对应的薪资档案、员工编号、员工姓名
            DynamicObject taxFile = taxCalUnit.getExtraParam(TAX_FILE);
            // Every unit built by queryData carries its tax file under TAX_FILE, so the lookup
            // here relies on that.
            String taxFileNumber = taxFile.getString("number");
            String personNumber = taxFile.getString("person.number");
            String personName = taxFile.getString("person.name");

            //1、先对算薪数据状态进行校验：对已结束、已申报的人员不进行处理
            if(taxData != null){
                // Ended data is checked before declared data, matching the priority already set in
                // queryData.
                if(YesOrNoEnum.isYes(taxCalUnit.getExtraParam("hasEnd"))){
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR, taxFileNumber, personNumber, personName, TaxDataBizStatusEnum.END.getI18nParamString());
                    continue;
                } else if(YesOrNoEnum.isYes(taxCalUnit.getExtraParam("hasDeclare"))){
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR, taxFileNumber, personNumber, personName, TaxDataBizStatusEnum.DECLARE.getI18nParamString());
                    continue;
                }
            }
            //2、校验申报状态：任务要求申报时，未申报的人员不处理
            if(taxData != null){
                boolean needDeclare = this.taxTaskEntity.isNeedDeclare();
                if(needDeclare){
                    // When the task requires declaration, a unit fails unless its basic row's
                    // declarestatus is yes.
                    if(!YesOrNoEnum.isYes(taxData.getBasicData().getString("declarestatus"))){
                        result.addFailItem(taxCalUnit, RefResultEnum.PERSON_NOT_DECLARE, taxFileNumber, personNumber, personName);
                        continue;
                    }
                }
            }
            //3、校验导入源数据的锁定状态
            if(!CollectionUtils.isEmpty(srcDataMap) && !YesOrNoEnum.isYes(taxCalUnit.getExtraParam("hasUnLock"))){
                if(srcDataMap.size() > 1){
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_RAW_DATA_STATUS_ERROR, taxFileNumber, personNumber, personName);
                } else {
                    String minStatus = taxCalUnit.getExtraParam("minStatus");
                    TaxDataBizStatusEnum statusEnum = TaxDataBizStatusEnum.fromCode(minStatus);
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR, taxFileNumber, personNumber, personName, statusEnum.getI18nParamString());
                }
                continue;
            }
            result.addSuccessResult(taxCalUnit);
        }

        // Nothing passed the checks, so there is nothing to save.
        List<TaxCalUnit> successResult = result.getSuccessResult();
        if(CollectionUtils.isEmpty(successResult)){
            return result;
        }

        // 需要保存的算薪基础数据、算薪数据及导入源数据
        List<DynamicObject> oldList = new ArrayList<>(dataList.size());
        List<DynamicObject> newList = new ArrayList<>(dataList.size());
        List<DynamicObject> newBasicList = new ArrayList<>(dataList.size());
        List<DynamicObject> oldBasicList = new ArrayList<>(dataList.size());
        HRBaseServiceHelper dataBasicServiceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        // Collects the saved tax data rows for the batch listener; they move to the fail side if
        // the transaction fails.
        BatchResult<DynamicObject> taxDataResult = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size() >> 1));
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
        List<DynamicObject> srcDataListAll = new ArrayList<>(dataList.size() * 4);
        ORM ormBasic = ORM.create();
        // Pre-allocates one basic id per unit in the batch. index uses one only for units without
        // tax data, so the count is an upper bound.
        long[] ids = ormBasic.genLongIds("itc_taxdatabasic", dataList.size());
        int index = 0;
        Map<Long, List<DynamicObject>> rawDataListMap = new HashMap<>(dataList.size());
        for (TaxCalUnit taxCalUnit : successResult) {
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();

            Collection<TaxDataWrapper> srcValues = srcDataMap.values();
            Map<Long, DynamicObject> categoryData;
            // A unit reaches here with no tax data only if its raw data map is non-empty, since
            // the first loop skipped units with neither. So the first raw value can seed the new
            // basic record.
            if(taxDataWrapper == null){
                //没有算薪基础数据时，根据导入源基础数据新建
                DynamicObject basicData = dataBasicServiceHelper.generateEmptyDynamicObject();
                basicData.set("id", ids[index++]);
                TaxDataServiceHelper.updateTaxDataBasicFromRawDataBasic(basicData,srcValues.iterator().next(),taxTaskEntity);
                taxDataWrapper = new TaxDataWrapper(basicData);
                categoryData = taxDataWrapper.getCategoryData();
                taxCalUnit.setTaxData(taxDataWrapper);
                newBasicList.add(basicData);
            } else {
                oldBasicList.add(taxDataWrapper.getBasicData());
                categoryData = taxDataWrapper.getCategoryData();
                //如果计算单元不存在导入源则直接无效即可
                if(CollectionUtils.isEmpty(srcDataMap)){
                    if(!CollectionUtils.isEmpty(categoryData)){
                        //将各核算类别的算薪数据置为无效
                        categoryData.forEach((k,v) -> {
                            v.set("status", "E");
                        });
                        oldList.addAll(categoryData.values());
                    }
                    continue;
                }
            }
            //根据导入源数据补充算薪数据
            TaxDataServiceHelper.updateTaxDataFromRawData(taxTaskEntity, taxDataWrapper, srcValues, oldList, newList, srcDataListAll, dataServiceHelper);
            //按核算类别筛选有效的导入源数据
            boolean calStatus = false;
            boolean multiStatus = false;
            // For each category of tax data, collects the raw category rows that are not voided.
            // The list is registered in rawDataListMap under the tax data row id for the batch
            // listener.
            for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                //进行过滤处理，并且设置算薪数据的状态
                List<DynamicObject> srcEffect = new ArrayList<>(srcValues.size());
                rawDataListMap.put(entry.getValue().getLong("id"), srcEffect);
                for (TaxDataWrapper srcData : srcValues) {
                    DynamicObject category = srcData.getCategory(entry.getKey());
                    //无效的不进行处理
                    if(category != null && !"E".equals(category.get("status"))){
                        srcEffect.add(category);
                    }
                }
                // A category with no valid raw row is voided and does not count toward calStatus.
                if(CollectionUtils.isEmpty(srcEffect)){
                    // 没有有效的导入源数据，直接作废处理
                    entry.getValue().set("status", "E");
                    continue;
                }
                // Runs the step's operation handling first and then derives the row's status from
                // its raw rows; both act on the same tax data row.
                opEnum.handle(entry.getValue(), srcEffect, taxTaskOpRecord, taxTaskEntity);
                //根据导入源数据回滚算薪数据的状态
                TaxDataBizStatusEnum.rollbackStatusFromRawData(entry.getValue(), srcEffect);
                calStatus = true;
                // For example, category A with one valid raw row and category B with two gives
                // multiStatus true.
                multiStatus = multiStatus || srcEffect.size() > 1;
            }
            // srcrefnum is "0" when no category had valid raw data, and calstatus is reset to "0"
            // too. It is "1" when each category had exactly one raw row, and "2" when any had
            // several.
            if(!calStatus){
                taxDataWrapper.setBasicProp("srcrefnum", "0");
                taxDataWrapper.setBasicProp("calstatus", "0");
            } else {
                taxDataWrapper.setBasicProp("srcrefnum", multiStatus ? "2" : "1");
            }
        }

        // All saves share one transaction: basics, new rows, changed rows, then raw rows. On any
        // exception the batch result is set to error with the exception message. The saved rows
        // are moved to the fail side and the transaction is marked for rollback before it closes.
        TXHandle required = TX.required();
        try {
            if(!CollectionUtils.isEmpty(newBasicList)){
                dataServiceHelper.save(newBasicList.toArray(new DynamicObject[0]));
            }
            if(!CollectionUtils.isEmpty(oldBasicList)){
                dataServiceHelper.save(oldBasicList.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(newList)) {
                dataServiceHelper.save(newList.toArray(new DynamicObject[0]));
                taxDataResult.getSuccessResult().addAll(newList);// 增加成功结果集
            }
            if (!CollectionUtils.isEmpty(oldList)) {
                dataServiceHelper.save(oldList.toArray(new DynamicObject[0]));
                taxDataResult.getSuccessResult().addAll(oldList);// 增加成功结果集
            }
            if(!CollectionUtils.isEmpty(srcDataListAll)){
                dataServiceHelper.save(srcDataListAll.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            LOGGER.warn("handle data error By Robin " + dataBatch.getBatchIndex(), e);
            // 记录失败日志
            result.ofSuccess(false).ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("导入算薪数据失败：{0}。", "TaxTaskGuideServiceHelper_8",
                            "sit-itc-business", e.getLocalizedMessage()));
            // 添加整个事务失败的记录
            taxDataResult.addFailResult(taxDataResult.getSuccessResult(), e.getMessage(),
                    ResultStatusEnum.ERROR.getCode());
            // 清空成功列表
            taxDataResult.getSuccessResult().clear();
            required.markRollback();
        } finally {
            required.close();
        }
        // Called after the transaction closes, whether it committed or rolled back. On rollback
        // taxDataResult holds only fail rows.
        TaxTaskGuideOpListenerFactory.afterBatchOperation(taxDataResult,
            rawDataListMap,
            taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        return result;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导入算薪数据", "TaskGuideSrcDataReferTask_1", "sit-itc-formplugin"));
        // 打开进度条
        processHandler.open(view, ResManager.loadKDString("导入进度条", "TaskGuideSrcDataReferTask_2", "sit-itc-formplugin"), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<TaxCalUnit> afterHandleDataBatch(int status) {
        TaxTaskGuideCacheData from = new TaxTaskGuideCacheData(finalResult, this.taxTaskEntity, this.stepCaseInfo, this.opEnum);
        //导入算薪数据的后续处理，不同的操作环节有自己的特殊处理，具体看不同的监听器
        TaxTaskGuideOpListenerFactory.afterOperation(finalResult, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        List<ResultItem<TaxCalUnit>> failItemList = finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        for (ResultItem<TaxCalUnit> item : failItemList) {
            //将错误消息和状态按照薪资档案ID分配
            TaxCalUnit calUnit = item.getData();
            DynamicObject taxFile = calUnit.getExtraParam(TAX_FILE);
            long id = taxFile.getLong("id");
            // When a file has several fail items, the last message overwrites the earlier ones.
            idMsgMap.put(id, item.getMessage());
            int errorCode = item.getStatus();
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key-> new ArrayList<>());
            ids.add(id);
        }
        List<TaxCalUnit> successResult = finalResult.getSuccessResult();
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key-> new ArrayList<>());
        // Each successful unit has tax data here, because handleData sets a new wrapper on units
        // that had none.
        successResult.forEach(e-> ids.add(e.getTaxData().getBasicData().getLong("taxfile.id")));
        from.setIdMsgMap(idMsgMap);
        from.setStatusIdMap(statusIdMap);
        PageCache pageCache = new PageCache(view.getPageId());
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(from));

        return super.afterHandleDataBatch(status);
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
