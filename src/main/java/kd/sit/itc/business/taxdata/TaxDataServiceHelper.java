/*
 * Rebuilds personal tax report rows ("itc_taxdata") from raw tax rows ("itc_taxrawdata") and saves
 * them. The update methods first copy each existing entry line into an "oldValues" map keyed by
 * tax item id. They then rebuild the lines from the source rows, passing each item through
 * mergeItemValue, which either runs a MergeAlgorithm or keeps the old value. queryTaxSrcData loads
 * the raw rows linked to given report ids for the task's year-month. The saveTaxData overloads
 * feed into each other: they create an operation record when given an op type, load raw rows
 * grouped by report id when no global map is set, and finish in the last overload, which saves
 * inside a transaction and then runs the after-operation listeners.
 */
package kd.sit.itc.business.taxdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxdata.model.TaxDataMergeAlgorithmParamInitializer;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.listener.TaxTaskGuideOpListenerFactory;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.CustomFunction;
import kd.sit.sitbp.common.api.MergeAlgorithm;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SitBaseUtil;

/**
 * <h3>个税报表数据</h3>
 */
public class TaxDataServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxDataServiceHelper.class);

    /**
     * Merges the source rows into the categories of taxData. Every existing category is appended
     * to oldList, each newly built category to newList, and every source category row to
     * srcDataListAll. Saving these lists is left to the caller. Source rows flagged for deletion
     * are only marked and add no item values.
     */
    public static void updateTaxDataFromRawData(TaxTaskEntity taxTaskEntity, TaxDataWrapper taxData,
                                                Collection<TaxDataWrapper> srcDataList, List<DynamicObject> oldList,
                                                List<DynamicObject> newList, List<DynamicObject> srcDataListAll,
                                                HRBaseServiceHelper dataServiceHelper) {
        Map<Long, DynamicObject> categoryMap = taxData.getCategoryData();
        // Per category id, holds the parameter map handed to mergeItemValue; the "oldValues" entry
        // lets non-merged items fall back to their previous values.
        HashMap<Long, Map<String, Object>> paramMap = Maps.newHashMapWithExpectedSize(categoryMap.size());

        // old value
        for (Map.Entry<Long, DynamicObject> entry : categoryMap.entrySet()) {
            DynamicObject category = entry.getValue();
            oldList.add(category);

            Map<String, Object> itemParam = new HashMap<>();
            paramMap.put(entry.getKey(), itemParam);

            Map<Long, Object> oldValues = new HashMap<>();
            itemParam.put("oldValues", oldValues);
            DynamicObjectCollection entryEntity = category.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryEntity) {
                // Keyed by tax item id, so if two lines share an item, the later one replaces the
                // earlier in the lookup.
                oldValues.put(object.getLong("taxitem.id"), object);
            }
        }
        // 待更新的数据全部清空
        taxData.clearItems();

        ORM orm = ORM.create();
        // One id is pre-allocated for each category id found in the sources but missing from
        // taxData. For example, sources with categories {1,2,3} against taxData with {1} give 2
        // ids, which are consumed in order by index++ when new categories are built below.
        int size = newSize(taxData, srcDataList);
        long[] ids = orm.genLongIds("itc_taxdata", size);
        int index = 0;

        DynamicObject taxTask = (DynamicObject) taxData.getBasicProp("taxtask");
        int yearMonth = taxTaskEntity.yearMonth();
        for (TaxDataWrapper srcData : srcDataList) {
            Map<Long, DynamicObject> categoryData = srcData.getCategoryData();
            for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                DynamicObject src = entry.getValue();
                srcDataListAll.add(src);
                // A source that is deleted (status D) or waiting for deletion (bizstatus TO_DEL)
                // gets status E and is skipped, so no item values come from it.
                if ("D".equals(src.getString("status"))
                        || TaxDataBizStatusEnum.TO_DEL.getCode().equals(src.getString("bizstatus"))) {
                    src.set("status", "E");
                } else {
                    DynamicObject category = taxData.getCategory(entry.getKey());
                    // For a category new to taxData this yields a fresh map without "oldValues",
                    // so its items have no previous value to fall back on.
                    Map<String, Object> param = paramMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(4));

                    if (category == null) {
                        DynamicObject basicData = taxData.getBasicData();
                        // A new category inherits person, organisation and period fields from
                        // taxData's basic row, takes its tax unit, tax file, employment and person
                        // from the source, and starts with the REFER business status.
                        category = dataServiceHelper.generateEmptyDynamicObject();
                        category.set("id", ids[index++]);
                        category.set("taxdatabasic", basicData);
                        category.set("yearmonth", taxData.getBasicProp("yearmonth"));
                        category.set("taxTask", taxTask);
                        category.set("taxcategory", entry.getValue().get("taxcategory"));
                        category.set("bizstatus", TaxDataBizStatusEnum.REFER.getCode());
                        category.set("taxunit", src.getLong("taxfile.taxunit.id"));
                        category.set("taxfile", src.get("taxfile"));
                        category.set("employment", src.get("employment"));
                        category.set("taxperson", src.get("taxperson"));
                        category.set("percre", basicData.get("percre"));
                        category.set("pernontsprop", basicData.get("pernontsprop"));
                        category.set("empposorgrel", basicData.get("empposorgrel"));
                        category.set("company", basicData.get("company"));
                        taxData.addCategoryData(category);
                        newList.add(category);
                    }
                    // Status C is set on both reused and newly built categories.
                    category.set("status", "C");
                    // 历史操作记录不是"同意引用上月数据"的情况，重新引用的情况下状态修改为草稿
                    if (!TaxTaskGuideOpEnum.isYes(src.getString("refoprecord.optype"))) {
                        TaxTaskGuideOpEnum.initStatus(category);
                    }

                    // Points the source row at the current task and at the id of the category it
                    // now feeds, so the saved raw row links back to its report row.
                    src.set("taxtask", taxTask);
                    src.set("taxdata", category.get("id"));

                    DynamicObjectCollection srcEntryEntity = src.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection entryEntity = category.getDynamicObjectCollection("entryentity");
                    for (DynamicObject srcItem : srcEntryEntity) {
                        // The line is looked up in taxData by tax item and category id. When
                        // absent, a new line stamped with the task's year-month is added and
                        // registered with addItem, so a later source carrying the same item merges
                        // into that line instead of adding another.
                        DynamicObject item = taxData.getItem(srcItem.getLong("taxitem.id"), entry.getKey());
                        if (item == null) {
                            item = entryEntity.addNew();
                            item.set("entryyearmonth", yearMonth);
                            item.set("taxitem", srcItem.get("taxitem"));
                            taxData.addItem(item, entry.getKey());
                        }
                        mergeItemValue(taxTaskEntity, item, srcItem, param);
                    }
                }
            }
        }
    }

    /**
     * Counts distinct category ids across all sources that taxData does not already hold. Sources
     * with a null category map are skipped. If taxData's own map is null, every collected id
     * counts. The set is pre-sized at four ids per source.
     */
    public static int newSize(TaxDataWrapper taxData, Collection<TaxDataWrapper> srcDataList) {
        Set<Long> keys = new HashSet<>(srcDataList.size() * 4);
        for (TaxDataWrapper srcData : srcDataList) {
            if (srcData.getCategoryData() != null) {
                keys.addAll(srcData.getCategoryData().keySet());
            }
        }
        Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
        if (categoryData == null) {
            return keys.size();
        }
        keys.removeAll(categoryData.keySet());
        return keys.size();
    }

    /**
     * The algorithm path is used when the task calculates locally or the line's datadirect equals
     * the SUBMIT code. The algorithm is picked from the task, the direction, the parent row's tax
     * category id and the tax item id. genParams must run before merge so that param holds the
     * inputs merge reads. A failed algorithm lookup is returned as is and leaves item unchanged.
     */
    public static BaseResult<?> mergeItemValue(TaxTaskEntity taxTaskEntity, DynamicObject item, DynamicObject srcItem,
                                               Map<String, Object> param) {
        String dataDirect = srcItem.getString("datadirect");
        if (taxTaskEntity.isLocalCal() || CalTaxTypeEnum.SUBMIT.getCode().equals(dataDirect)) {
            BaseResult<MergeAlgorithm> algorithmRes = MergeAlgorithm.genMergeAlgorithm(taxTaskEntity,
                    dataDirect, ((DynamicObject) srcItem.getParent()).getLong("taxcategory.id"),
                    srcItem.getLong("taxitem.id"), param);
            if (!algorithmRes.isSuccess()) {
                return algorithmRes;
            }
            algorithmRes.getData().genParams(item, srcItem, param, TaxDataMergeAlgorithmParamInitializer.INSTANCE);
            return algorithmRes.getData().merge(item, srcItem, param);
        }

        // 非本地计算且非报送数据时，沿用旧值
        Map<Long, DynamicObject> oldValues = (Map<Long, DynamicObject>) param.get("oldValues");
        // A missing map or a missing old line leaves itemvalue and calvalue on item as they are;
        // either way the method reports success with item.
        if (oldValues != null) {
            DynamicObject oldObject = oldValues.get(srcItem.getLong("taxitem.id"));
            if (oldObject != null) {
                item.set("itemvalue", oldObject.get("itemvalue"));
                item.set("calvalue", oldObject.get("calvalue"));
            }
        }
        return BaseResult.success(item);
    }

    /**
     * Fills the report's basic row from the task (period and task) and from the raw basic row (tax
     * file, company and the tax file's tax unit). It sets calstatus to "1" and then lets
     * SitBaseUtil.initSystemProp fill the system fields.
     */
    public static void updateTaxDataBasicFromRawDataBasic(DynamicObject taxDataBasic, TaxDataWrapper taxSrcDataWrapper,
                                                          TaxTaskEntity taxTaskEntity) {
        taxDataBasic.set("yearmonth", taxTaskEntity.yearMonth());
        taxDataBasic.set("taxtask", taxTaskEntity.taxTask());
        DynamicObject taxSrcData = taxSrcDataWrapper.getBasicData();
        taxDataBasic.set("taxfile", taxSrcData.getDynamicObject("taxfile"));
        taxDataBasic.set("company", taxSrcData.getDynamicObject("company"));
        taxDataBasic.set("calstatus", "1");
        taxDataBasic.set("taxunit", taxSrcData.getLong("taxfile.taxunit.id"));
        SitBaseUtil.initSystemProp(taxDataBasic);
    }

    /**
     * Returns raw rows of the task's year-month linked to any of dataIds, keeping only rows whose
     * bizstatus is at or above TO_DEL's code and excluding rows whose own status or basic row
     * status is E.
     */
    public static DynamicObject[] queryTaxSrcData(TaxTaskEntity taxTaskEntity, Object[] dataIds, String props) {
        QFilter yearMonthFilter = new QFilter("yearmonth", "=", taxTaskEntity.yearMonth());
        QFilter dataFilter = new QFilter("taxdata", "in", dataIds);
        QFilter bizStatusFilter = new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.TO_DEL.getCode());
        QFilter basicStatusFilter = new QFilter("taxdatabasic.status", "!=", "E");
        QFilter statusFilter = new QFilter("status", "!=", "E");

        // A null or empty props selects the default field list, which includes the entry lines
        // with their item, category, direction and value fields.
        if (StringUtils.isEmpty(props)) {
            PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxrawdata").subProp("entryentity"
                    , new String[]{"seq", "entryyearmonth", "taxitem", "taxcategory", "itemvalue", "datadirect",
                            "calvalue", "diffvalue"});

            props = SitDataServiceHelper.toQueryProperties(info, SitDataServiceHelper.DEFAULT_FILTER);
        }
        HRBaseServiceHelper srcDataServiceHelper = new HRBaseServiceHelper("itc_taxrawdata");
        return srcDataServiceHelper.query(props,
                new QFilter[]{yearMonthFilter, dataFilter, bizStatusFilter, basicStatusFilter, statusFilter});
    }

    /**
     * Single-report variant: all sources merge into one set of lines keyed by tax item, share one
     * "oldValues" map, and the report's status is always re-initialised through initStatus.
     */
    public static void updateTaxDataFromRawDataV2(TaxTaskEntity taxTaskEntity, DynamicObject taxData,
                                                  Collection<DynamicObject> srcDataList) {
        Map<String, Object> itemParam = new HashMap<>();
        Map<Long, DynamicObject> oldValues = new HashMap<>();
        itemParam.put("oldValues", oldValues);
        DynamicObjectCollection entryEntity = taxData.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : entryEntity) {
            oldValues.put(object.getLong("taxitem.id"), object);
        }
        // The old lines are cleared only after being captured; the map still holds their objects,
        // so their values stay readable during merging.
        entryEntity.clear();

        int yearMonth = taxTaskEntity.yearMonth();
        TaxTaskGuideOpEnum.initStatus(taxData);

        Map<Long, DynamicObject> entryMap = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject srcData : srcDataList) {
            DynamicObjectCollection srcEntryEntity = srcData.getDynamicObjectCollection("entryentity");
            for (DynamicObject srcItem : srcEntryEntity) {
                // The first source carrying a tax item creates the line and later ones merge into
                // it. For example, two sources that both hold item 10 give one line that is merged
                // twice.
                DynamicObject item = entryMap.computeIfAbsent(srcItem.getLong("taxitem.id"), ky -> {
                    DynamicObject itemTemp = entryEntity.addNew();
                    itemTemp.set("entryyearmonth", yearMonth);
                    itemTemp.set("taxitem", srcItem.get("taxitem"));
                    return itemTemp;
                });
                mergeItemValue(taxTaskEntity, item, srcItem, itemParam);
            }
        }
    }

    /**
     * 保存个税报表数据
     *
     * @param taxDataResult   个税报表数据结果集
     * @param taxTaskEntity   个税任务上下文
     * @param stepCaseInfo    步骤引用上月 || 数据分析 对应的数据结构
     * @param opEnum          个税数据操作类型
     * @param customFunctions 额外的数据保存逻辑
     * @return 个税数据结果
     */
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult,
                                                         TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                         TaxTaskGuideOpEnum opEnum, boolean newTx, CustomFunction... customFunctions) {
        // Creates the task-level operation record for opEnum with no extra argument, then saves
        // using the record it returns.
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, null);
        return TaxDataServiceHelper.saveTaxData(taxDataResult, taxTaskEntity, stepCaseInfo, taxTaskRecord.getData(), newTx, customFunctions);
    }

    /**
     * 保存个税报表数据
     *
     * @param taxDataResult   个税报表数据结果集
     * @param taxTaskEntity   个税任务上下文
     * @param stepCaseInfo    步骤引用上月 || 数据分析 对应的数据结构
     * @param opRecord        个税任务控制层面的操作记录
     * @param customFunctions 额外的数据保存逻辑
     * @return 个税数据结果
     */
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult,
                                                         TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                         DynamicObject opRecord, boolean newTx, CustomFunction... customFunctions) {
        // A caller may place the raw rows, grouped by report id, in the global parameter
        // "srcDataToBeRefer"; otherwise they are queried below from the ids of the successful
        // results.
        Map<Long, List<DynamicObject>> srcDataMap = (Map<Long, List<DynamicObject>>) GlobalParam.get("srcDataToBeRefer");

        if (srcDataMap == null) {
            List<DynamicObject> successResult = taxDataResult.successResult();
            Object[] ids = successResult.stream().map(e -> e.get("id")).toArray();
            DynamicObject[] srcData = TaxDataServiceHelper.queryTaxSrcData(taxTaskEntity, ids, null);
            if (ArrayUtils.isNotEmpty(srcData)) {
                // Rows with a zero id or no tax file are dropped, and the rest are grouped by the
                // report id in "taxdata".
                srcDataMap = Arrays.asList(srcData).stream()
                        .filter(e -> e.getLong("id") != 0 && e.getLong("taxfile.id") != 0)
                        .collect(Collectors.groupingBy(e -> e.getLong("taxdata")));
            } else {
                // An empty map, rather than null, is passed on when nothing is found.
                srcDataMap = new HashMap<>(0);
            }
        }

        return TaxDataServiceHelper.saveTaxData(taxDataResult, taxTaskEntity, stepCaseInfo, opRecord, srcDataMap, newTx, customFunctions);
    }

    /**
     * 保存个税报表数据
     *
     * @param taxDataResult   个税报表数据结果集
     * @param taxTaskEntity   个税任务上下文
     * @param stepCaseInfo    步骤引用上月 || 数据分析 对应的数据结构
     * @param opEnum          个税数据操作类型
     * @param srcDataMap      个税原始数据结果集
     * @param customFunctions 额外的数据保存逻辑
     * @return 个税数据结果
     */
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult,
                                                         TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                         TaxTaskGuideOpEnum opEnum, Map<Long, List<DynamicObject>> srcDataMap,
                                                         boolean newTx, CustomFunction... customFunctions) {
        // Creates the operation record for opEnum, runs the full save with the given raw rows, and
        // returns the same taxDataResult, which that save updates in place.
        LOGGER.info("Trace By Robin, {} - {} - {}", new Object[]{"saveTaxData start", "", ""});
        // 生成控制层面的操作记录
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, null);
        LOGGER.info("Trace By Robin, {} - {} - {}", new Object[]{"saveTaxData createTaxTaskRecord", ""});

        // The return value is not needed because the called overload updates taxDataResult itself
        // and returns that same object.
        TaxDataServiceHelper.saveTaxData(taxDataResult, taxTaskEntity, stepCaseInfo,
                taxTaskRecord.getData(), srcDataMap, newTx, customFunctions);
        LOGGER.info("Trace By Robin, {} - {} - {}",
                new Object[]{"saveTaxData end", taxDataResult.isSuccess(), taxDataResult.getMessage()});
        return taxDataResult;
    }

    /**
     * 保存个税报表数据
     *
     * @param taxDataResult   个税报表数据结果集
     * @param taxTaskEntity   个税任务上下文
     * @param stepCaseInfo    步骤引用上月 || 数据分析 对应的数据结构
     * @param taxTaskRecord   个税任务控制层面的操作记录
     * @param srcDataMap      个税原始数据结果集
     * @param customFunctions 额外的数据保存逻辑
     * @return 个税数据结果
     */
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult,
                                                         TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                         DynamicObject taxTaskRecord, Map<Long, List<DynamicObject>> srcDataMap,
                                                         boolean newTx, CustomFunction... customFunctions) {
        // The op type stored on the record decides, through handleBatch, how the successful
        // results and raw rows become the rows to save.
        String opType = taxTaskRecord.getString("optype");
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(opType);
        LOGGER.info("Trace By Robin, {} - {} - {}", new Object[]{"saveTaxData TaxTaskGuideOpEnum", opEnum, ""});

        // taxDataResult成功结果转换为要保存的个税数据
        List<DynamicObject> srcDataList = opEnum.handleBatch(taxDataResult, srcDataMap, taxTaskRecord, taxTaskEntity);
        LOGGER.info("Trace By Robin, {} - {} - {}",
                new Object[]{"saveTaxData handleBatch", srcDataList.size(), ""});

        // Every successful row goes into updateList; rows whose bizstatus is below NEW are first
        // marked with status E.
        List<DynamicObject> successResult = taxDataResult.successResult();
        List<Long> deleteList = Lists.newArrayListWithExpectedSize(successResult.size());
        List<DynamicObject> updateList = Lists.newArrayListWithExpectedSize(successResult.size());
        for (DynamicObject object : successResult) {
            // 业务状态低于新增时，将数据状态标记为E
            if (TaxDataBizStatusEnum.NEW.isGreaterThan(object.getString("bizstatus"))) {
                object.set("status", "E");
                updateList.add(object);
            } else {
                updateList.add(object);
            }
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
        // With newTx set, the save runs in its own new transaction; otherwise it joins the current
        // one or opens one if none exists.
        TXHandle required = null;
        if (newTx) {
            required = TX.requiresNew();
        } else {
            required = TX.required();
        }
        try {
            // 需要执行操作前置自定义方法
            for (CustomFunction function : customFunctions) {
                LOGGER.info("Trace By Robin, {} - {} - {}",
                        new Object[]{"saveTaxData function.apply()", function.toString(), ""});
                // An exception from any custom function skips the remaining functions and all
                // saves, and goes to the failure handling below.
                function.apply();
            }

            // 要被删除的个税报表数据
            if (!CollectionUtils.isEmpty(deleteList)) {
                LOGGER.info("Trace By Robin, {} - {} - {}",
                        new Object[]{"saveTaxData function.apply()", "deleteList", ""});
                serviceHelper.delete(deleteList.toArray(new Long[0]));
            }

            // 要被修改的个税报表数据
            if (!CollectionUtils.isEmpty(updateList)) {
                LOGGER.info("Trace By Robin, {} - {} - {}",
                        new Object[]{"saveTaxData function.apply()", "updateList", ""});
                // The successful report rows are saved before the rows produced by handleBatch,
                // and both go through the "itc_taxdata" helper.
                serviceHelper.save(updateList.toArray(new DynamicObject[0]));
            }

            // 要被更新的个税报表数据
            if (!CollectionUtils.isEmpty(srcDataList)) {
                LOGGER.info("Trace By Robin, {} - {} - {}",
                        new Object[]{"saveTaxData function.apply()", "srcDataList", ""});
                serviceHelper.save(srcDataList.toArray(new DynamicObject[0]));
            }

        } catch (Exception e) {
            // 保存失败，最终回退事务，向结果集中添加返回结果
            LOGGER.warn("Error occurs when save tax data", e);
            // On failure the whole batch counts as failed: the result gets the ERROR status and a
            // localized message naming the operation, all successful rows are moved to the
            // failures with the exception message, and the success list is emptied.
            taxDataResult.ofSuccess(false)
                    .ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("{0}失败：{1}。", "TaxTaskGuideServiceHelper_10", "sit-itc-business",
                            opEnum.loadKDString(), e.getLocalizedMessage()));
            taxDataResult.addFailResult(taxDataResult.getSuccessResult(), e.getMessage(), ResultStatusEnum.ERROR.getCode());
            taxDataResult.getSuccessResult().clear();
            if (required != null) {
                required.markRollback();
            }
        } finally {
            if (required != null) {
                // Closing in finally ends the transaction scope on every path; on failure, the
                // rollback mark set above applies.
                required.close();
            }
        }

        LOGGER.info("Trace By Robin, {} - {} - {}",
                new Object[]{"saveTaxData beforeBatchOperation", taxDataResult.isSuccess(), taxDataResult.getMessage()});
        // 执行操作后置逻辑
        if (taxDataResult.isSuccess()) {
            // The after-operation listeners run only when the save did not fail, and they receive
            // the same raw-row map used by handleBatch.
            TaxTaskGuideOpListenerFactory.afterBatchOperation(taxDataResult, srcDataMap, taxTaskRecord, taxTaskEntity,
                    stepCaseInfo);
        }

        LOGGER.info("Trace By Robin, {} - {} - {}",
                new Object[]{"saveTaxData afterBatchOperation", taxDataResult.isSuccess(), taxDataResult.getMessage()});

        return taxDataResult;
    }
}
