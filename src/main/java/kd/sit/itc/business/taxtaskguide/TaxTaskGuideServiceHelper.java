/*
 * Builds the query filters and runs the checks and state changes behind a step-by-step tax task
 * guide. It decides which source rows (itc_taxrawdata) and declaration rows (itc_taxdata) an
 * operation may act on, ends or reopens a task, locks and unlocks tax files, marks preparation
 * status and writes operation records. Most validators assemble a List<QFilter> through the
 * package* helpers, run a DataSet or HRBaseServiceHelper query, close the DataSet in finally, and
 * return a BatchResult that holds either the collected IDs or an ERROR status with a localized
 * message. The GlobalParam flag "_forRefData" makes the helpers skip the tab (group or category)
 * and step-switcher filters; every method here that sets it removes it in finally. Some helpers
 * also leave "groupId", "categoryId", "result" and the unpassed-row lists in GlobalParam for later
 * readers.
 */
package kd.sit.itc.business.taxtaskguide;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxsrcdata.TaxSrcDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxGroupEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.TaxPayerTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.SitBaseUtil;

/**
 * 向导式导航工具类
 */
public class TaxTaskGuideServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskGuideServiceHelper.class);

    /**
     * Status codes D and E are treated as not in effect. Queries exclude them with "not in":
     * sometimes as this array, sometimes wrapped with Arrays.asList.
     */
    private static final String[] STATUS_NOT_EFFECT = {"D", "E"};

    /**
     * All members are static, so the class is never instantiated.
     */
    private TaxTaskGuideServiceHelper() {
    }


    /**
     * 基本验证引用原始数据
     */
    public static BatchResult<Long> validateReferSrcDataBasic(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, final Object[] srcDataIds) {
        // Collects every condition for the source-data lookup, including the ones
        // packageFiltersForSrcData appends later. The capacity of 10 is only an initial size.
        List<QFilter> qFilters = new ArrayList<>(10);
        // When srcDataIds is null or empty, no id filter is added, so the lookup covers every
        // candidate row of the task. The empty-result message below uses the same test to tell a
        // bad selection from a task with nothing to import.
        if (ArrayUtils.isNotEmpty(srcDataIds)) {
            qFilters.add(new QFilter("id", "in", srcDataIds));
        }
        // Non-super users are limited to the tax units returned for their permission item. If the
        // permission service returns null, no tax-unit filter is added, so only the other
        // conditions apply.
        if (!SITPermissionServiceHelper.isSuperUser()) {
            Set<Long> taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), "17/+CT1QBPNP",
                    "itc_taxdata", "47150e89000000ac");
            if (taxUnitIds != null) {
                qFilters.add(new QFilter("taxunit.id", "in", taxUnitIds));
            }
        }
        // The flag is set before the try, so the finally always clears it. While it is set,
        // packageFiltersForSrcData and any helper that reads it skip the tab group or category
        // filters, so the whole task is searched.
        GlobalParam.set("_forRefData", Boolean.TRUE);
        try {
            // 通用查询条件
            packageFiltersForSrcData(qFilters, taxTaskEntity, stepCaseInfo);
            // 只查询纳税档案ID
            List<Long> taxFileIdList = TaxSrcDataServiceHelper.findTaxFileIdFromSrcData(qFilters);
            // An empty file list ends the operation as a failure. There is no partial result.
            if (CollectionUtils.isEmpty(taxFileIdList)) {
                String msg;
                if (!ArrayUtils.isEmpty(srcDataIds)) {
                    msg = ResManager.loadKDString("选择的数据不符合导入条件。", "TaxTaskGuideServiceHelper_2", "sit-itc-business");
                } else {
                    msg = ResManager.loadKDString("暂无可导入数据。", "TaxTaskGuideServiceHelper_1", "sit-itc-business");
                }
                // Failure results carry null data plus the ERROR status code, and callers read the
                // message from the result.
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(msg);
            }
            // The success payload holds tax file IDs, not source row IDs.
            return new BatchResult<Long>(true, taxFileIdList);
        } finally {
            GlobalParam.remove("_forRefData");
        }
    }

    /**
     * 退回引用原始数据-按人员基本验证
     */
    public static BatchResult<Long> validateRollbackReferSrcDataByPerson(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, final Object[] taxDataIds) {
        // 选中数据退回引用原始数据时校验
        if (null != taxDataIds && 0 == taxDataIds.length) {
            // A null array means the whole tab is in scope. A non-null empty array means the user
            // made an empty selection, which is rejected before any query runs.
            return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("请选择记录。", "TaxTaskGuideStep1Plugin_1", "sit-itc-business"));
        }
        List<QFilter> qFilters = new ArrayList<>(10);
        int expectSize;
        // With an explicit selection, only the task year-month and the chosen IDs restrict the
        // query. Tab, task and tax-unit filters are not added in this branch.
        if (null != taxDataIds) {
            // 固定年月
            qFilters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
            // 用户已选中的数据
            qFilters.add(new QFilter("id", "in", taxDataIds));
            // expectSize only sizes the output list. It is the number of selected rows here, or
            // 2048 when the whole tab is queried.
            expectSize = taxDataIds.length;
        } else {
            // 组装通用条件
            packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, null);
            // Passing null as the varargs ids means packageFiltersForData adds no id filter. Its
            // tab, basic and compute filters then decide the scope.
            expectSize = 2048;
        }
        DataSet dataSet = null;
        try {
            // Only taxfile.id is read from itc_taxdata, because the caller needs the affected
            // files, not the individual rows.
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxdata", "taxfile.id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("选择的数据不符合退回条件。", "TaxTaskGuideServiceHelper_3", "sit-itc-business"));
            }
            // 可退回的档案
            List<Long> taxFileList = new ArrayList<>(expectSize);
            // distinct() collapses repeated file IDs, since one tax file can own several tax data
            // rows. Example: rows for files 7, 7 and 9 give [7, 9].
            dataSet.distinct().forEach(e -> taxFileList.add(e.getLong("taxfile.id")));
            return new BatchResult<Long>(true, taxFileList);
        } finally {
            // The DataSet is closed here on every path, including the early failure return.
            if (null != dataSet) {
                dataSet.close();
            }
        }
    }

    /**
     * 退回引用原始数据-按算薪任务退回基本验证
     */
    public static BatchResult<Long> validateRollbackReferSrcDataByTask(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId) {
        List<QFilter> qFilters = new ArrayList<>(10);
        // 算薪任务ID
        qFilters.add(new QFilter("taxdatabasic.rawcaltask.id", "=", rawCalTaskId));
        // 已生成申报数据
        qFilters.add(new QFilter("taxdata", "!=", 0L));
        // Adds the deleted-row exclusions, task, year-month, tax-unit, tab and compute filters.
        // Only source rows of this calculation task that already produced declaration data
        // (taxdata != 0) remain.
        packageFiltersForSrcData(qFilters, taxTaskEntity, stepCaseInfo);
        DataSet dataSet = null;
        try {
            // Queries itc_taxrawdata rather than itc_taxdata, because the link to the calculation
            // task lives on the source row's taxdatabasic.
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxrawdata", "taxfile.id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("选择的任务没有符合退回条件的数据。", "TaxTaskGuideServiceHelper_4", "sit-itc-business"));
            }
            // 可退回的档案
            List<Long> taxFileList = new ArrayList<>(2048);
            // Several source rows can map to one file, so distinct() keeps each file ID once.
            dataSet.distinct().forEach(e -> taxFileList.add(e.getLong("taxfile.id")));
            return new BatchResult<Long>(true, taxFileList);
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
    }

    /**
     * 退回答复-按算薪任务基本验证
     */
    public static BatchResult<Long> basicValidateForRollbackFeedBackByTask(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId, Map<Long, Set<Long>> fileAndTaxDataIdMap) {
        // Unlike the other by-task validators, no year-month, tax-unit or tab filter is added.
        // Scope comes from the calculation task, the tax task ID and the step filters.
        List<QFilter> qFilters = new ArrayList<>(10);
        // 算薪任务ID
        qFilters.add(new QFilter("taxdatabasic.rawcaltask.id", "=", rawCalTaskId));
        // 已生成申报数据
        qFilters.add(new QFilter("taxdata", "!=", 0L));
        qFilters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        // Adds the step-switcher filters (skipped when "_forRefData" is set) and the status
        // not-in-D/E filter.
        packageStatueFilter4SrcData(stepCaseInfo, qFilters, taxTaskEntity);
        DataSet dataSet = null;
        try {
            // Both the declaration data ID and the file ID are read, so the caller's map can be
            // filled per file.
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxrawdata", "taxdata,taxfile.id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("选择的数据不符合导入条件。", "TaxTaskGuideServiceHelper_2", "sit-itc-business"));
            }
            // Fills the caller-supplied map from tax file ID to a set of tax data IDs. Entries
            // already in the map are kept and extended. Example: rows (data 11, file 1), (12, 1)
            // and (13, 2) give {1: {11, 12}, 2: {13}}.
            for (Row row : dataSet) {
                Long taxDataId = row.getLong("taxdata");
                Long taxFileId = row.getLong("taxfile.id");
                Set<Long> taxDataIds = fileAndTaxDataIdMap.computeIfAbsent(taxFileId, obj -> Sets.newHashSetWithExpectedSize(16));
                taxDataIds.add(taxDataId);
            }
            // The returned list is built from the map's key set. It therefore also contains files
            // the caller put in the map before this call, in HashMap iteration order.
            return new BatchResult<Long>(true, new ArrayList<>(fileAndTaxDataIdMap.keySet()));
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
    }

    /**
     * 加载 itc_taxdata 数据
     */
    public static List<DynamicObject> loadTaxData(List<QFilter> qFilters) {
        // Declares which itc_taxdata fields to load: the entry lines with their tax items and
        // values, plus the calculation status and the need-declare flag of the linked task.
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdata")
                .subProp("entryentity", new String[]{"entryyearmonth",
                        "taxitem", "taxitem.caltaxtype",
                        "taxitem.name", "taxcategory", "entrystatus",
                        "entrymodifytime", "itemvalue", "calvalue", "diffvalue"})
                .subProp("taxdatabasic", new String[]{"calstatus", "taxtask.isneeddeclare"});
        // When the caller runs in "_forRefData" mode, the taxdatabasic ID is loaded as well.
        Boolean forRefData = (Boolean) GlobalParam.getOrDefault("_forRefData", Boolean.FALSE);
        if (forRefData) {
            info.subProp("taxdatabasic", new String[]{"id"});
        }
        // The predicate drops every field name that contains an underscore before the select
        // string is built.
        String prop = SitDataServiceHelper.toQueryProperties(info, field -> !field.contains("_"));
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
        DynamicObject[] taxDataArr = dataServiceHelper.query(prop, qFilters.toArray(new QFilter[0]));
        // Wrapping in a new ArrayList gives callers a resizable list instead of the fixed-size
        // view that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(taxDataArr));
    }

    /**
     * Appends the step-switcher and status filters. Outside "_forRefData" mode it also adds a
     * filter for the tab's tax group or tax category and records that ID in GlobalParam. Unlike
     * packageFiltersForData, it adds no taxpayer-type filter. convertFilters runs last, so it acts
     * on the complete list, including filters the caller added earlier.
     */
    public static void packageTaxCatGroupFilter4SrcData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, List<QFilter> allFilters) {
        packageStatueFilter4SrcData(stepCaseInfo, allFilters, taxTaskEntity);
        Boolean forRefData = (Boolean) GlobalParam.getOrDefault("_forRefData", Boolean.FALSE);

        if (!forRefData) {
            // tabByGroup() decides whether the tab value is read as a tax group ID or as a tax
            // category ID.
            if (stepCaseInfo.tabByGroup()) {
                TaxGroupEntity grp = taxTaskEntity.getTaxGroup(stepCaseInfo.getTabValue());
                // "groupId" or "categoryId" is left in GlobalParam for later readers. This method
                // sets one key and does not remove the other.
                GlobalParam.set("groupId", grp.getId());
                QFilter grpFilter = new QFilter("taxcategory.group.id", "=", grp.getId());
                allFilters.add(grpFilter);
            } else {
                TaxCategoryEntity cat = taxTaskEntity.getTaxCategory(stepCaseInfo.getTabValue());
                GlobalParam.set("categoryId", cat.getId());
                QFilter catFilter = new QFilter("taxcategory.id", "=", cat.getId());
                allFilters.add(catFilter);
            }
        }
        TaxTaskGuideOpEnum.convertFilters(allFilters);
    }

    /**
     * Adds the step-specific filters from the StepSwitcher matched to the step code, unless
     * "_forRefData" is set. The status not-in-D/E filter is added in both modes.
     */
    public static void packageStatueFilter4SrcData(final TaxTaskGuideStepCaseInfo stepCaseInfo, List<QFilter> allFilters, TaxTaskEntity taskEntity) {
        Boolean forRefData = (Boolean) GlobalParam.getOrDefault("_forRefData", Boolean.FALSE);
        if (!forRefData) {
            String stepCode = stepCaseInfo.getStepCode();
            StepSwitcher switcher = StepSwitcher.getInstanceBy(stepCode);
            // If no switcher exists for the step code, the step adds no extra conditions.
            if (switcher != null) {
                switcher.decorateFilterParameter(allFilters, taskEntity);
            }
        }
        allFilters.add(new QFilter("status", "not in", STATUS_NOT_EFFECT));
    }


    /**
     * Combines the common declaration-data filters (ids, tab, basic and compute) with the step
     * filters. packageStatueFilter4Data runs second, so its convertFilters call sees everything
     * added here.
     */
    public static void packageTaxCatGroupFilter4Data(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, List<QFilter> allFilters, Object[] ids) {

        packageFiltersForData(allFilters, taxTaskEntity, stepCaseInfo, ids);
        packageStatueFilter4Data(taxTaskEntity, stepCaseInfo, allFilters);
    }

    /**
     * Adds the step-switcher filters unless "_forRefData" is set, then runs convertFilters on the
     * whole list. Unlike the source-data variant, it adds no status filter itself; that comes from
     * packageBasicFiltersForData when both are used.
     */
    public static void packageStatueFilter4Data(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, List<QFilter> allFilters) {
        Boolean forRefData = (Boolean) GlobalParam.getOrDefault("_forRefData", Boolean.FALSE);
        if (!forRefData) {
            String stepCode = stepCaseInfo.getStepCode();
            StepSwitcher switcher = StepSwitcher.getInstanceBy(stepCode);
            switcher.decorateFilterParameter(allFilters, taxTaskEntity);
        }
        TaxTaskGuideOpEnum.convertFilters(allFilters);
    }


    /**
     * 通用的查询申报数据-组装过滤条件
     */
    public static void packageFiltersForData(List<QFilter> allFilters, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Object... ids) {

        // An empty or null ids array adds no id filter, so the scope is the whole tab of the task.
        if (!ArrayUtils.isEmpty(ids)) {
            allFilters.add(new QFilter("id", "in", ids));
        }
        Boolean forRefData = (Boolean) GlobalParam.getOrDefault("_forRefData", Boolean.FALSE);

        // In "_forRefData" mode the tab filters are skipped, so rows of every group and category
        // in the task match.
        if (!forRefData) {
            if (stepCaseInfo.tabByGroup()) {
                TaxGroupEntity grp = taxTaskEntity.getTaxGroup(stepCaseInfo.getTabValue());
                GlobalParam.set("groupId", grp.getId());
                QFilter grpFilter = new QFilter("taxcategory.group.id", "=", grp.getId());
                allFilters.add(grpFilter);
                // The employment's taxpayer type must equal the tab group's taxpayer type, so rows
                // whose employment has a different type are excluded even within the same group.
                QFilter taxpayerTypeFilter = new QFilter("employment.taxpayertype.id", "=", grp.getTaxpayerTypeId());
                allFilters.add(taxpayerTypeFilter);
            } else {
                TaxCategoryEntity cat = taxTaskEntity.getTaxCategory(stepCaseInfo.getTabValue());
                // The tab category ID is kept in GlobalParam under "categoryId" for later readers,
                // as the group branch does with "groupId".
                GlobalParam.set("categoryId", cat.getId());
                QFilter catFilter = new QFilter("taxcategory.id", "=", cat.getId());
                allFilters.add(catFilter);
                QFilter taxpayerTypeFilter = new QFilter("employment.taxpayertype.id", "=", cat.getTaxpayerTypeId());
                allFilters.add(taxpayerTypeFilter);
            }
        }
        // The year-month, status, task and tax-unit filters are added in every mode, so even the
        // "_forRefData" queries stay within this task.
        packageBasicFiltersForData(allFilters, taxTaskEntity);
        // Only local-calculation tasks get the compute filter on declaration data. The source-data
        // variant adds it unconditionally.
        if (taxTaskEntity.isLocalCal()) {
            SitCommonServiceHelper.addComputeFilter(allFilters);
        }
    }

    /**
     * Replaces the list selection with the tax data IDs held in the cache object, one
     * ListSelectedRow per ID. If the cache has no IDs, the current selection is left unchanged.
     */
    public static void recoverDataFromDb(TaxTaskGuideCacheData from, TaxTaskGuideOpEnum opEnum, ListSelectedRowCollection selectedRows) {
        List<Long> taxDataIds = from.getTaxDataIds();
        if (!CollectionUtils.isEmpty(taxDataIds)) {
            // Clearing first makes the result exactly the cached IDs rather than a merge with the
            // old selection.
            selectedRows.clear();
            for (Long id : taxDataIds) {
                selectedRows.add(new ListSelectedRow(id));
            }
        }
    }

    /**
     * Adds the conditions every declaration-data query in this class shares: the task's
     * year-month, effective status, the task ID and the task's tax units.
     */
    public static void packageBasicFiltersForData(List<QFilter> allFilters, TaxTaskEntity taxTaskEntity) {
        // 固定年月任务
        allFilters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
        allFilters.add(new QFilter("status", "not in", STATUS_NOT_EFFECT));
        allFilters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        // 任务下的纳税单位
        allFilters.add(new QFilter("taxfile.taxunit.id", "in", taxTaskEntity.taxUnitIds()));
    }

    /**
     * 加载 itc_taxrawdata 数据
     */
    public static DynamicObject[] loadTaxSrcData(List<QFilter> qFilters) {
        // Delegates with an empty sort string.
        return loadTaxSrcData(qFilters, "");
    }

    /**
     * 加载 itc_taxrawdata 数据
     */
    public static DynamicObject[] loadTaxSrcData(List<QFilter> qFilters, String orderBy) {
        // Declares the itc_taxrawdata fields to load: entry lines with direction, item type,
        // currency and precision; the tax file's ID, number and the two file date fields; and the
        // basic record's status, calculation task and raw-data key.
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxrawdata")
                .subProp("entryentity", new String[]{"datadirect", "entryyearmonth",
                        "taxitem", "taxitem.datatype",
                        "taxitem.currency", "taxitem.dataprecision",
                        "itemvalue", "calvalue", "diffvalue"})
                .subProp("taxfile", new String[]{"id", "number", "bsed", "bsled"})
                .subProp("taxdatabasic", new String[]{"id", "srcstatus", "calstatus",
                        "taxtask.isneeddeclare", "rawcaltask", "rawdatakey"});
        // commonQuery receives the filters as an array together with the given sort.
        return SitDataServiceHelper.commonQuery(info, qFilters.toArray(new QFilter[0]), orderBy);
    }

    /**
     * 通用的查询原始数据-组装过滤条件
     */
    public static void packageFiltersForSrcData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity, Object... ids) {
        // Overload used when only task-level scope is needed. No tab or step filters are added,
        // and an empty ids array means every row of the task.
        if (!ArrayUtils.isEmpty(ids)) {
            qFilters.add(new QFilter("id", "in", ids));
        }
        // 排除已删除的数据
        qFilters.add(new QFilter("status", "!=", "E"));
        // Only status E is excluded here, on both the source row and its taxdatabasic.
        // STATUS_NOT_EFFECT would also exclude D.
        qFilters.add(new QFilter("taxdatabasic.status", "!=", "E"));
        // 自己任务的数据
        qFilters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        // Rows stored with year-month 0 match any task, together with rows of the task's own
        // year-month.
        qFilters.add(new QFilter("yearmonth", "in", new int[]{taxTaskEntity.yearMonth(), 0}));
        // 任务下的纳税单位
        qFilters.add(new QFilter("taxfile.taxunit.id", "in", taxTaskEntity.taxUnitIds()));
    }

    /**
     * 通用的查询原始数据-组装过滤条件
     */
    public static void packageFiltersForSrcData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // The empty Object array selects the varargs overload with no id filter, which adds the
        // deleted-row, task, year-month and tax-unit filters.
        packageFiltersForSrcData(qFilters, taxTaskEntity, new Object[]{});
        Boolean forRefData = (Boolean) GlobalParam.getOrDefault("_forRefData", Boolean.FALSE);
        // Outside "_forRefData" mode, three conditions tie rows to the tab: the group or category
        // itself, the category's taxpayer type and the employment's taxpayer type. The last two
        // must both equal the tab's taxpayer type.
        if (!forRefData) {
            if (stepCaseInfo.tabByGroup()) {
                TaxGroupEntity taxGroup = taxTaskEntity.getTaxGroup(stepCaseInfo.getTabValue());
                qFilters.add(new QFilter("taxcategory.group.id", "=", taxGroup.getId()));
                qFilters.add(new QFilter("taxcategory.taxpayertype.id", "=", taxGroup.getTaxpayerTypeId()));

                qFilters.add(new QFilter("employment.taxpayertype.id", "=", taxGroup.getTaxpayerTypeId()));
            } else {
                TaxCategoryEntity taxCategory = taxTaskEntity.getTaxCategory(stepCaseInfo.getTabValue());
                qFilters.add(new QFilter("taxcategory.id", "=", taxCategory.getId()));

                qFilters.add(new QFilter("taxcategory.taxpayertype.id", "=", taxCategory.getTaxpayerTypeId()));

                qFilters.add(new QFilter("employment.taxpayertype.id", "=", taxCategory.getTaxpayerTypeId()));
            }
        }
        // The compute filter is always added for source data, whatever the task type.
        SitCommonServiceHelper.addComputeFilter(qFilters);
    }


    /**
     * 执行校验结束个税申报数据
     */
    public static BatchResult<DynamicObject> validateEnd(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, IFormView view, IFormPlugin plugin) {
        //校验是否存在未引用的原始数据
        BatchResult<DynamicObject> result = validateIsExistUnRefSrcDataOrUnDeclareTaxData(taxTaskEntity, stepCaseInfo, "itc_taxrawdata");
        // The source-data check runs first. The declaration-data check runs only if it passes, so
        // at most one failure form is shown.
        CloseCallBack cb = null;
        if (null != result) {
            // The callback key is the entity name of the failed check, so the plugin's close
            // handler can tell which check opened the results form.
            cb = new CloseCallBack(plugin, "itc_taxrawdata");
            // The form shows the failure message as a single-item list. The method still returns
            // the failure so the caller stops the end operation.
            FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultsParameter(cb, null, null, Collections.singletonList(result.getMessage()));
            view.showForm(parameter);
            return result;
        }

        //校验是否存在未申报的个税申报数据
        result = validateIsExistUnRefSrcDataOrUnDeclareTaxData(taxTaskEntity, stepCaseInfo, "itc_taxdata");
        if (null != result) {
            cb = new CloseCallBack(plugin, "itc_taxdata");
            FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultsParameter(cb, null, null, Collections.singletonList(result.getMessage()));
            view.showForm(parameter);
            return result;
        }
        // null means both checks found nothing blocking, and the caller may go on to end the task.
        return null;
    }


    /**
     * 执行结束个税申报数据
     */
    public static BatchResult<DynamicObject> endData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        //查询所有的申报数据
        BatchResult<DynamicObject> result = queryStep4AllTaxData(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_END.getCode(), null);
        // 修改个税申报数据
        result = doSetTaxDataEndStatus2End(result, taxTaskEntity, stepCaseInfo, true);
        // Rows whose end record type equals the ROLLBACK_END code are loaded and saved with the
        // END operation. taxTaskFlag true makes the save callback also mark the task's endstatus.
        // File unlocking then runs in the background.
        return result;
    }

    /**
     * 执行退回已结束个税申报数据
     */
    public static BatchResult<DynamicObject> rollbackEndData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        //查询所有的申报数据
        BatchResult<DynamicObject> result = queryStep4AllTaxData(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.END.getCode(), null);
        // The files to lock are taken from the loaded rows before saving. A file whose lockstatus
        // is not the YES code is counted as unlocked.
        Set<Long> taxFileIds = getUnlockedTaxFileId(result);
        // 修改个税申报数据，保存后锁定未锁定的纳税档案
        return TaxDataServiceHelper.saveTaxData(result, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_END, true, () -> {
            // An empty set skips the lock query entirely.
            if (!CollectionUtils.isEmpty(taxFileIds)) {
                lockTaxFile(taxFileIds);
            }
        });
    }

    /**
     * 退回申报-基本验证
     */
    public static BatchResult<DynamicObject> validateRollbackDeclare(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // Limits the rollback to rows whose report record is a DECLARE operation and whose tax
        // file belongs to the given unit. The END code passed below further requires rows not yet
        // ended.
        QFilter filter = new QFilter("reportoprecord.optype", "=", TaxTaskGuideOpEnum.DECLARE.getCode());
        filter.and(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
        //查询所有的申报数据
        BatchResult<DynamicObject> result = queryStep4AllTaxData(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_END.getCode(), filter);
        // For local-calculation tasks, already confirmed rows do not block the rollback. If any
        // successful row has a confirm result of YES, the status becomes WARN and the rows stay in
        // the success list for the caller to act on.
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
            List<DynamicObject> successResult = result.getSuccessResult();
            if (!CollectionUtils.isEmpty(successResult)) {
                List<DynamicObject> confirmTaxDatas = successResult.stream()
                        .filter(dy -> YesOrNoEnum.isYes(dy.getString("confirmoprecord.result"))).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(confirmTaxDatas)) {
                    result.setStatus(ResultStatusEnum.WARN.getCode());
                }
            }
        }
        return result;
    }

    /**
     * 执行退回申报数据
     */
    public static BatchResult<DynamicObject> rollbackDeclareData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, BatchResult<DynamicObject> result) {
        // All rows in the given result are saved with the ROLLBACK_DECLARE operation. The result
        // is normally the one prepared by validateRollbackDeclare.
        return TaxDataServiceHelper.saveTaxData(result, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_DECLARE, true);
    }

    /**
     * 操作个税任务(结束、重启)，维护个税任务的结束状态
     */
    public static DynamicObject operateTaxTask(TaxTaskEntity taxTaskEntity, String endStatus) {
        // Loads only the task's ID and endstatus.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject dynamicObject = serviceHelper.queryOne("id,endstatus", taxTaskEntity.getId());
        // 维护个税任务的结束状态
        if (null != endStatus) {
            // A null endStatus makes this a read. The task is returned unchanged and nothing is
            // written.
            dynamicObject.set("endstatus", endStatus);
            serviceHelper.updateOne(dynamicObject);
        }
        // Returns the loaded task, updated in memory when a status was given.
        return dynamicObject;
    }

    /**
     * 申报验证
     */
    public static BatchResult<Long> validateDeclare(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // Only a successful validation is stored under "result" in GlobalParam, so a failure
        // leaves any earlier value there untouched.
        BatchResult<Long> result = validateForDeclareByTaskUnit(taxTaskEntity, stepCaseInfo, taxUnitId);
        if (!result.isSuccess()) {
            return result;
        }
        GlobalParam.set("result", result);
        return result;
    }

    /**
     * 申报前校验人员报送和算薪数据准备情况
     */
    public static List<String> validatePrepareAndPersonDeclareForDeclare(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // Collects user-facing messages for rows to be declared in the unit that are locked but
        // not yet reported. An empty list means nothing blocks the declaration.
        List<String> list = new ArrayList<>(16);
        Set<String> personDeclareSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> prepareSet = Sets.newHashSetWithExpectedSize(16);
        // 查询本次需要申报但人员未报送的数据
        List<DynamicObject> dys = queryStep30NoPersonDeclareTaxData(taxTaskEntity, stepCaseInfo, taxUnitId);
        // Each tax file number yields at most one "not submitted" message, even when the file has
        // several matching rows.
        for (DynamicObject dy : dys) {
            String msg = ResManager.loadKDString("档案编号{0}：{1}人员未报送。", "TaxTaskGuideServiceHelper_25", "sit-itc-business", dy.getString("taxfile.number"), dy.getString("taxperson.name"));
            if (!personDeclareSet.contains(dy.getString("taxfile.number"))) {
                list.add(msg);
                personDeclareSet.add(dy.getString("taxfile.number"));
            }
        }
        // The preparation check runs only for local-calculation tasks. A file may appear in both
        // lists, because the two dedupe sets are separate.
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
            // 查询一下本次是否有员工的人员算薪数据未准备完成
            List<DynamicObject> datas = queryStep30PrepareTaxData(taxTaskEntity, stepCaseInfo, taxUnitId);
            // 按雇佣信息的纳税人类型过滤
            datas = getResidentData(datas);
            // After getResidentData, only rows whose employment has the resident taxpayer type are
            // reported, if any such employment exists; otherwise all rows are reported.
            for (DynamicObject dy : datas) {
                String msg = ResManager.loadKDString("档案编号{0}：{1}人员算薪数据未准备完成。", "TaxTaskGuideServiceHelper_26", "sit-itc-business", dy.getString("taxfile.number"), dy.getString("taxperson.name"));
                if (!prepareSet.contains(dy.getString("taxfile.number"))) {
                    list.add(msg);
                    prepareSet.add(dy.getString("taxfile.number"));
                }
            }
        }
        return list;
    }

    /**
     * 筛选出雇佣信息纳税人类型为 TAX_PAYER_TYPE_1010 的数据，没有则返回原数据
     */
    private static List<DynamicObject> getResidentData(List<DynamicObject> datas) {
        // Groups rows by employment ID, then keeps only rows whose employment has taxpayer type
        // 1010. If no row has an employment, or none of them matches, the input list is returned
        // unchanged.
        HashSet<Long> employmentIds = Sets.newHashSetWithExpectedSize(datas.size());
        // map<employmentID,base_Set>
        HashMap<Long, Set<DynamicObject>> map = Maps.newHashMapWithExpectedSize(datas.size());
        // 初始化employmentIds
        for (DynamicObject data : datas) {
            long employmentId = data.getLong("taxdatabasic.employment.id");
            // Rows without an employment (ID 0) are not grouped. They are dropped when any match
            // is found and kept when none is.
            if (0L == employmentId) {
                continue;
            }
            employmentIds.add(employmentId);
            // The initial capacity 2 << 2 is 8 entries per employment.
            Set<DynamicObject> dynamicObjects = map.computeIfAbsent(employmentId, (key) -> Sets.newHashSetWithExpectedSize(2 << 2));
            dynamicObjects.add(data);
        }
        if (CollectionUtils.isEmpty(employmentIds)) {
            return datas;
        }
        // 根据employmentIds查询雇佣信息
        QFilter qFilter = new QFilter("id", "in", employmentIds);
        // One query loads the matching employments, restricted to the resident taxpayer type.
        QFilter taxPayerTypeFilter = new QFilter("taxpayertype.id", "=", TaxPayerTypeEnum.TAX_PAYER_TYPE_1010.getId());
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_employment");
        DynamicObject[] employmentArr = dataServiceHelper.query("taxpayertype.number", new QFilter[]{qFilter, taxPayerTypeFilter});
        // 如果不存在，直接返回原数据
        if (ArrayUtils.isEmpty(employmentArr)) {
            return datas;
        }
        // Example: rows A (employment 5), B (employment 6) and C (no employment), where only
        // employment 5 has type 1010, give [A]. If neither type matched, the result is [A, B, C].
        List<DynamicObject> list = new ArrayList<>(datas.size());
        for (DynamicObject employmentDy : employmentArr) {
            Set<DynamicObject> dynamicObjects = map.get(employmentDy.getLong("id"));
            list.addAll(dynamicObjects);
        }
        return list;
    }


    /**
     * 获取未被锁定的纳税档案ID
     */
    public static Set<Long> getUnlockedTaxFileId(BatchResult<DynamicObject> result) {
        // Only the success list of the result is examined.
        List<DynamicObject> taxDataDys = result.getSuccessResult();
        Set<Long> taxFileIds = Sets.newHashSetWithExpectedSize(taxDataDys.size());
        for (DynamicObject taxDataDy : taxDataDys) {
            String lockStatus = taxDataDy.getString("taxfile.lockstatus");
            // Any lockstatus other than the YES code, including an empty one, counts as unlocked.
            // The Set keeps each file once.
            if (!YesOrNoEnum.YES.getCode().equals(lockStatus)) {
                taxFileIds.add(taxDataDy.getLong("taxfile.id"));
            }
        }
        return taxFileIds;
    }

    /**
     * 锁定纳税档案
     */
    public static void lockTaxFile(Set<Long> taxFileIds) {
        // Loads just ID and lockstatus for the given files, sets every one to the YES code and
        // writes them back in one update.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "in", taxFileIds);
        DynamicObject[] taxFileDys = helper.query("id,lockstatus", new QFilter[]{qFilter});
        for (DynamicObject taxFileDy : taxFileDys) {
            taxFileDy.set("lockstatus", YesOrNoEnum.YES.getCode());
        }
        helper.update(taxFileDys);
    }


    /**
     * 按导出报表操作保存个税申报数据
     */
    public static BatchResult<DynamicObject> doSetTaxDataBizStatus2Export(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, BatchResult<DynamicObject> result) {

        // The whole result is saved with the EXPORT_REPORT operation.
        return TaxDataServiceHelper.saveTaxData(result, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.EXPORT_REPORT, true);
    }


    /**
     * 执行结束，修改结束状态为已结束，并异步解锁纳税档案
     */
    public static BatchResult<DynamicObject> doSetTaxDataEndStatus2End(BatchResult<DynamicObject> result, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, boolean taxTaskFlag) {

        // The callback runs through saveTaxData. With taxTaskFlag true it also sets the task's
        // endstatus to YES; with false only the data rows change.
        result = TaxDataServiceHelper.saveTaxData(result, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.END, true, () -> {
            if (taxTaskFlag) {
                operateTaxTask(taxTaskEntity, YesOrNoEnum.YES.getCode());
            }
        });
        // Only files of successfully saved rows are candidates for unlocking. Files of failed rows
        // stay locked.
        Set<Long> unlockedTaxFileIds = result.getSuccessResult().stream()
                .map(dy -> dy.getLong("taxfile.id")).collect(Collectors.toSet());

        // Unlocking runs asynchronously on a thread pool, so the method returns before the files
        // are unlocked. Callers must not expect lockstatus to be NO when this returns.
        ThreadPools.executeOnce("unlockTaxFiles", () -> {
            // 先去除仍有未结束数据的纳税档案
            QFilter qFilter = new QFilter("taxfile.id", "in", unlockedTaxFileIds);
            // A file stays locked while it still has any effective row whose end result is NO.
            // Example: files {1, 2}, where file 2 also has an un-ended row in another category,
            // gives an unlock of file 1 only.
            qFilter.and("endoprecord.result", "=", YesOrNoEnum.NO.getCode());
            qFilter.and(new QFilter("status", "not in", Arrays.asList(STATUS_NOT_EFFECT)));
            HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
            DynamicObject[] lockedTaxFileTaxDataDys = helper.query("id,taxfile", new QFilter[]{qFilter});
            Set<Long> excludeTaxFileIds = Arrays.stream(lockedTaxFileTaxDataDys).map(dy -> dy.getLong("taxfile.id")).collect(Collectors.toSet());
            unlockedTaxFileIds.removeAll(excludeTaxFileIds);
            // 解锁纳税档案
            HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
            // Only the remaining file IDs are loaded and set to the NO code.
            QFilter idQFilter = new QFilter("id", "in", unlockedTaxFileIds);
            DynamicObject[] taxFileDys = taxFileHelper.query("id,lockstatus", new QFilter[]{idQFilter});
            for (DynamicObject taxFileDy : taxFileDys) {
                taxFileDy.set("lockstatus", YesOrNoEnum.NO.getCode());
            }
            LOGGER.info("Trace by jordan: {}", "unlock taxfile begin");
            taxFileHelper.update(taxFileDys);
            LOGGER.info("Trace by jordan: {}", "unlock taxfile finish");

        });
        LOGGER.info("Trace By morgan: {} - {}", "after modifyTaxFiles");
        return result;
    }

    /**
     * 返回原始数据中存在但个税任务中未配置的人员类型大类
     */
    public static Set<Long> validateCategoryComplete(TaxTaskEntity taxTaskEntity, List<QFilter> filters) {
        // 组装查询税源数据通用条件
        packageFiltersForSrcData(filters, taxTaskEntity, new Object[]{});
        // The caller's filter list is extended in place by packageFiltersForSrcData, so the caller
        // sees the added conditions afterwards.
        DataSet dataSet = null;
        DataSet distinct = null;
        try {
            // Reads, for every source row of the task, the employment's taxpayer type and the
            // category with its taxpayer type. distinct() then reduces these to unique
            // combinations.
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxrawdata", "employment.taxpayertype.id,taxcategory.id,taxcategory.taxpayertype.id", filters.toArray(new QFilter[]{}), "");
            distinct = dataSet.distinct();
            Set<Long> taxCategories = new HashSet<>(16);
            distinct.forEach((e) -> {
                // A category counts only if its taxpayer type equals the employment's. Rows with
                // mismatched types do not make their category required.
                if (e.getLong("employment.taxpayertype.id").equals(e.getLong("taxcategory.taxpayertype.id"))) {
                    taxCategories.add(e.getLong("taxcategory.id"));

                }
            });
            List<TaxCategoryEntity> taxCategoryEntityList = taxTaskEntity.getTaxCategoryEntityList();
            List<Long> collect = taxCategoryEntityList.stream().map(TaxCategoryEntity::getId).collect(Collectors.toList());
            // Removing the task's configured categories leaves those that appear in source data
            // but are not configured. Example: source categories {10, 20} and task categories {10}
            // return {20}. An empty set means the configuration is complete.
            taxCategories.removeAll(collect);
            return taxCategories;
        } finally {
            // Both DataSets are closed separately, the original and the one returned by
            // distinct().
            if (null != dataSet) {
                dataSet.close();
            }
            if (null != distinct) {
                distinct.close();
            }
        }
    }


    /**
     * 创建个税任务操作记录
     */
    public static BaseResult<DynamicObject> createTaxTaskRecord(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Map<String, Object> param) {
        // Builds and saves one new operation record for the task and step, with a freshly
        // generated ID.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtaskrecord");
        DynamicObject taxTaskOpRecord = serviceHelper.generateEmptyDynamicObject();
        taxTaskOpRecord.set("id", ORM.create().genLongId("itc_taxtaskrecord"));
        taxTaskOpRecord.set("optype", opEnum.getCode());
        // Any operation whose enum name starts with ROLLBACK is stored with result "0", every
        // other operation with "1".
        taxTaskOpRecord.set("result", opEnum.name().startsWith("ROLLBACK") ? "0" : "1");
        taxTaskOpRecord.set("taxtask", taxTaskEntity.getId());
        taxTaskOpRecord.set("step", stepCaseInfo.getStepCode());
        // The tab value goes into taxgroup or taxcategory depending on the tab mode. The other
        // field is left unset.
        if (stepCaseInfo.tabByGroup()) {
            taxTaskOpRecord.set("taxgroup", stepCaseInfo.getTabValue());
        } else {
            taxTaskOpRecord.set("taxcategory", stepCaseInfo.getTabValue());
        }
        // Extra parameters are kept as a JSON string in description. A null map leaves description
        // unset.
        if (param != null) {
            taxTaskOpRecord.set("description", JSONObject.toJSONString(param));
        }
        SitBaseUtil.initSystemProp(taxTaskOpRecord);
        // These fields are set after initSystemProp, so they take precedence over anything it set
        // for the same fields. Operations for which isYes holds get a show time; others have their
        // creator set to 0.
        if (TaxTaskGuideOpEnum.isYes(opEnum.getCode())) {
            taxTaskOpRecord.set("showtime", new Date());
        } else {
            taxTaskOpRecord.set("creator", 0L);
        }
        serviceHelper.saveOne(taxTaskOpRecord);
        return BaseResult.success(taxTaskOpRecord);
    }


    /**
     * 复制个税任务操作记录
     */
    public static DynamicObject cloneTaxTaskRecord(DynamicObject taxTaskRecord, TaxTaskGuideOpEnum opEnum) {
        // Saves a copy of an existing record under a new operation type, with a new ID, and
        // records the source ID in the description.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtaskrecord");
        DynamicObject taxTaskRecordNew = serviceHelper.generateEmptyDynamicObject();
        taxTaskRecordNew.set("id", ORM.create().genLongId("itc_taxtaskrecord"));
        taxTaskRecordNew.set("optype", opEnum.getCode());
        // The result flag follows the new operation, not the copied record: "0" for ROLLBACK
        // operations, "1" otherwise.
        taxTaskRecordNew.set("result", opEnum.name().startsWith("ROLLBACK") ? "0" : "1");
        taxTaskRecordNew.set("taxtask", taxTaskRecord.get("taxtask"));
        taxTaskRecordNew.set("step", taxTaskRecord.get("step"));
        taxTaskRecordNew.set("taxgroup", taxTaskRecord.get("taxgroup"));
        taxTaskRecordNew.set("taxcategory", taxTaskRecord.get("taxcategory"));
        String description = taxTaskRecord.getString("description");
        Map<String, Object> param;
        // A missing description starts a new map. Example: description {"a":1} on record 99
        // becomes {"a":1,"from":99}. An existing "from" key is overwritten.
        if (!StringUtils.isEmpty(description)) {
            param = JSONObject.parseObject(description);
        } else {
            param = new HashMap<>(2);
        }
        param.put("from", taxTaskRecord.getLong("id"));
        taxTaskRecordNew.set("description", JSONObject.toJSONString(param));
        SitBaseUtil.initSystemProp(taxTaskRecordNew);
        // The same showtime or creator rule as createTaxTaskRecord applies, applied after
        // initSystemProp.
        if (TaxTaskGuideOpEnum.isYes(opEnum.getCode())) {
            taxTaskRecordNew.set("showtime", new Date());
        } else {
            taxTaskRecordNew.set("creator", 0L);
        }
        serviceHelper.saveOne(taxTaskRecordNew);
        return taxTaskRecordNew;
    }


    /**
     * 退回按人锁定-基本验证
     */
    public static BatchResult<Long> validateRollbackLockByPerson(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, final Object[] taxDataIds) {
        // Uses the ROLLBACK_LOCK_BY_PERSON branch, which returns tax data IDs rather than tax file
        // IDs.
        return basicValidateForRollbackOpByPerson(taxTaskEntity, stepCaseInfo, taxDataIds, TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON);
    }

    /**
     * 操作类型为-按人退回(引用原始数据, 锁定)- 基本验证
     */
    public static BatchResult<Long> basicValidateForRollbackOpByPerson(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, final Object[] taxDataIds, TaxTaskGuideOpEnum opEnum) {
        // 选中数据退回时校验
        if (null != taxDataIds && 0 == taxDataIds.length) {
            // As with the referral rollback, null means the whole tab and an empty array is an
            // empty selection that is rejected at once.
            return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("请选择记录。", "TaxTaskGuideStep1Plugin_1", "sit-itc-business"));
        }
        List<QFilter> qFilters = new ArrayList<>(10);
        int expectSize;
        if (null != taxDataIds) {
            // 固定年月
            qFilters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
            // 用户已选中的数据
            qFilters.add(new QFilter("id", "in", taxDataIds));
            expectSize = taxDataIds.length;
        } else {
            // 组装通用条件
            packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, null);
            // Only FEEDBACK adds the step-switcher filters in the whole-tab case. The other
            // operations are scoped by the common data filters alone.
            if (opEnum == TaxTaskGuideOpEnum.FEEDBACK) {
                packageStatueFilter4Data(taxTaskEntity, stepCaseInfo, qFilters);
            }
            expectSize = 2048;
        }
        DataSet dataSet = null;
        try {
            // Reads both the row ID and the file ID, because the branches below return different
            // keys.
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxdata", "id,taxfile.id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("选择的数据不符合导入条件。", "TaxTaskGuideServiceHelper_2", "sit-itc-business"));
            }
            // The two referral and feedback operations return distinct tax file IDs. The lock
            // rollback re-queries and returns tax data IDs. Any other operation falls through to
            // the null return below.
            switch (opEnum) {
                case ROLLBACK_REFER_SRC_DATA_BY_PERSON:
                case FEEDBACK: {
                    // 可退回的档案
                    Set<Long> taxFileSet = new HashSet<>(expectSize);
                    dataSet.distinct().forEach(e -> taxFileSet.add(e.getLong("taxfile.id")));
                    List<Long> taxFileList = new ArrayList<>(taxFileSet);
                    return new BatchResult<Long>(true, taxFileList);
                }
                case ROLLBACK_LOCK_BY_PERSON:
                    // The helper iterates this DataSet; the finally below still closes it after
                    // the helper returns.
                    return getBatchResultForRollbackLockByPerson(dataSet, expectSize, taxTaskEntity, stepCaseInfo);
            }
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
        // Reached only for operation values not handled by the switch.
        return null;
    }

    // 查询出退回锁定数据，并重新查询包含业务状态过滤的数据
    private static BatchResult<Long> getBatchResultForRollbackLockByPerson(DataSet dataSet, int expectSize, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Widens the selection from the chosen rows to their whole tax files. Every effective row
        // of those files in the task year-month whose category group equals the tab value and
        // whose business status is export-locked, imported or fed back is returned by row ID.
        Set<Long> taxFileIds = new HashSet<>(expectSize);
        // No distinct() is needed here, because the Set removes duplicate file IDs.
        dataSet.forEach(e -> taxFileIds.add(e.getLong("taxfile.id")));
        List<QFilter> finalQFilters = new ArrayList<>(10);
        // 固定年月
        finalQFilters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
        // 用户已选中的档案数据
        finalQFilters.add(new QFilter("taxfile.id", "in", taxFileIds));
        // 过滤无效数据
        finalQFilters.add(new QFilter("status", "not in", Arrays.asList(STATUS_NOT_EFFECT)));
        // 当前人员类型大类
        finalQFilters.add(new QFilter("taxcategory.group.id", "=", stepCaseInfo.getTabValue()));
        // 业务状态为导出锁定、已导入或已反馈
        finalQFilters.add(new QFilter("bizstatus", "in", Arrays.asList(
                TaxDataBizStatusEnum.EXPORT_LOCK.getCode(), TaxDataBizStatusEnum.IMPORT.getCode(), TaxDataBizStatusEnum.FEEDBACK.getCode())));
        DataSet finalDataSet = null;
        List<Long> taxDataList = new ArrayList<>(expectSize);
        try {
            // The second query uses its own filter list, so the first query's ID filter no longer
            // limits the rows.
            finalDataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxdata", "id,taxfile.id", finalQFilters.toArray(new QFilter[0]), "");
            if (finalDataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("选择的数据不符合导入条件。", "TaxTaskGuideServiceHelper_2", "sit-itc-business"));
            }
            // Returns tax data IDs, so the caller acts on rows rather than on files.
            finalDataSet.distinct().forEach(e -> taxDataList.add(e.getLong("id")));
            return new BatchResult<Long>(true, taxDataList);
        } finally {
            //关闭dataset
            if (finalDataSet != null) {
                finalDataSet.close();
            }
        }
    }

    /**
     * 退回-锁定按任务基本验证
     */
    public static BatchResult<Long> validateRollbackLockByTask(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId) {
        // Selects declaration data produced from one calculation task in this task's year-month
        // and tab. The result lists tax data IDs, not file IDs.
        List<QFilter> qFilters = new ArrayList<>(10);
        // 算薪任务ID
        qFilters.add(new QFilter("taxdatabasic.rawcaltask.id", "=", rawCalTaskId));
        // 固定年月
        qFilters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
        // 已生成申报数据
        qFilters.add(new QFilter("taxdata", "!=", 0L));
        // 过滤无效数据
        qFilters.add(new QFilter("status", "not in", Arrays.asList(STATUS_NOT_EFFECT)));
        // 当前人员类型大类
        packageTaxCatGroupFilter4SrcData(taxTaskEntity, stepCaseInfo, qFilters);
        // The group or category filter, step filters and convertFilters come from
        // packageTaxCatGroupFilter4SrcData. It adds the status not-in-D/E filter a second time,
        // which does not change the result.
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxrawdata", "taxdata,taxfile.id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("选择的数据不符合导入条件。", "TaxTaskGuideServiceHelper_2", "sit-itc-business"));
            }
            // 数据申报ID
            List<Long> taxDataList = new ArrayList<>(2048);
            // Several source rows can feed one declaration row, so distinct() keeps each taxdata
            // ID once.
            dataSet.distinct().forEach(e -> taxDataList.add(e.getLong("taxdata")));
            return new BatchResult<Long>(true, taxDataList);
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
    }

    /**
     * 校验是否存在未引用的原始数据或未申报的个税申报数据
     */
    public static BatchResult<DynamicObject> validateIsExistUnRefSrcDataOrUnDeclareTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, String entityName) {
        // isQueryOne is true, so at most one row is loaded: existence is all that matters here.
        List<DynamicObject> dataList = queryData(taxTaskEntity, stepCaseInfo, true, entityName);
        BatchResult<DynamicObject> result = null;
        if (!CollectionUtils.isEmpty(dataList)) {
            // The entity name chooses the message. Source data means unimported payroll rows;
            // declaration data means undeclared rows, and for local-calculation tasks also
            // unconfirmed rows.
            if (HRStringUtils.equals("itc_taxrawdata", entityName)) {
                result = new BatchResult<DynamicObject>(false, null)
                        .ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(ResManager.loadKDString("存在未导入的薪资核算记录，结束个税任务失败。", "TaxTaskGuideServiceHelper_18", "sit-itc-business"));
            } else {
                if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
                    result = new BatchResult<DynamicObject>(false, null)
                            .ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(ResManager.loadKDString("存在未申报和未确认的个税数据，结束个税任务失败。", "TaxTaskGuideServiceHelper_24", "sit-itc-business"));
                } else {
                    result = new BatchResult<DynamicObject>(false, null)
                            .ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(ResManager.loadKDString("存在未申报的个税数据，结束个税任务失败。", "TaxTaskGuideServiceHelper_19", "sit-itc-business"));
                }
            }
        }
        // null means no blocking data was found.
        return result;
    }

    /**
     * 查询是否存在未引用的原始数据或未申报的个税申报数据
     */
    public static List<DynamicObject> queryData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, boolean isQueryOne, String entityName) {
        // 不需要判断最新的业务状态
        GlobalParam.set("_forRefData", Boolean.TRUE);
        // Filters are built in "_forRefData" mode, so the tab and step filters are skipped and the
        // check covers the whole task.
        try {
            List<QFilter> qFilters = new ArrayList<>(6);
            // Source rows count as blocking when their referral record is one of the two referral
            // rollback types.
            if (HRStringUtils.equals("itc_taxrawdata", entityName)) {
                // 查询被退回引用的原始数据
                qFilters.add(new QFilter("refoprecord.optype", "in", new String[]{
                        TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON.getCode(), TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK.getCode()}));
                packageFiltersForSrcData(qFilters, taxTaskEntity, stepCaseInfo);
            } else {
                // Tax-import tasks check the report record; other task types check the confirm
                // record. Both look for the ROLLBACK_DECLARE or ROLLBACK_CONFIRM types.
                if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(taxTaskEntity.getTaxTaskType())) {
                    qFilters.add(new QFilter("reportoprecord.optype", "in", new String[]{
                            TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getCode(), TaxTaskGuideOpEnum.ROLLBACK_CONFIRM.getCode()}));
                } else {
                    qFilters.add(new QFilter("confirmoprecord.optype", "in", new String[]{
                            TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getCode(), TaxTaskGuideOpEnum.ROLLBACK_CONFIRM.getCode()}));
                }
                // 查询被退回申报或确认的个税数据
                packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);

            }
            HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper(entityName);
            List<DynamicObject> list = new ArrayList<>(16);
            // One-row mode loads whatever queryOne returns. List mode loads only the file number
            // and the person's name for display.
            if (isQueryOne) {
                DynamicObject dynamicObject = dataServiceHelper.queryOne(qFilters.toArray(new QFilter[0]));
                if (null != dynamicObject) {
                    list.add(dynamicObject);
                }
            } else {
                DynamicObject[] dynamicObjects = dataServiceHelper.query("taxfile.number,taxfile.taxperson.name", qFilters.toArray(new QFilter[0]));
                if (null != dynamicObjects && 0 != dynamicObjects.length) {
                    list = Arrays.stream(dynamicObjects).collect(Collectors.toList());
                }
            }
            // Returns an empty list, never null, when nothing matches.
            return list;
        } finally {
            GlobalParam.remove("_forRefData");
        }
    }

    /**
     * 按结束操作类型查询申报数据
     */
    public static BatchResult<DynamicObject> queryStep4AllTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, String code, QFilter filter) {
        // 不需要判断最新的业务状态
        GlobalParam.set("_forRefData", Boolean.TRUE);
        // The "_forRefData" flag keeps the tab and step filters out of this query; it is removed
        // in finally even if the query throws.
        try {
            List<QFilter> qFilters = new ArrayList<>(6);
            // code is the type the end record must currently have. For example, endData passes
            // ROLLBACK_END to pick rows that were reopened.
            qFilters.add(new QFilter("endoprecord.optype", "=", code));
            if (null != filter) {
                qFilters.add(filter);
            }
            packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);
            HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
            // Loads the operation record fields, file and business status that saveTaxData and
            // getUnlockedTaxFileId read later.
            DynamicObject[] dynamicObjects = dataServiceHelper.query("id,endoprecord.optype,reportoprecord.optype,exportoprecord,lockoprecord,importoprecord,feedbackoprecord,endoprecord,taxfile,bizstatus,confirmoprecord,refoprecord", qFilters.toArray(new QFilter[0]));
            // The result is always a success and may be empty. Arrays.asList gives a fixed-size
            // list, so callers cannot add or remove rows.
            return new BatchResult<>(true, Arrays.asList(dynamicObjects));
        } finally {
            GlobalParam.remove("_forRefData");
        }
    }


    /**
     * 按纳税单位校验是否可标记申报
     */
    public static BatchResult<Long> validateForDeclareByTaskUnit(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        List<QFilter> qFilters = new ArrayList<>(10);
        // 当前纳税单位的没有导入的原始数据
        qFilters.add(new QFilter("taxfile.taxunit.id",
                "=", taxUnitId));
        // The first query rejects the unit if any of its source rows has a referral result of NO,
        // meaning it was not imported.
        qFilters.add(new QFilter("refoprecord.result", "=", YesOrNoEnum.NO.getCode()));
        // 组装通用条件
        packageFiltersForSrcData(qFilters, taxTaskEntity, new Object[0]);
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxrawdata");
        DynamicObject dynamicObject = dataServiceHelper.queryOne(qFilters.toArray(new QFilter[0]));
        if (null != dynamicObject) {
            return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("%s还有未导入的算薪数据，无法标记申报。", "TaxTaskGuideServiceHelper_20", "sit-itc-business",
                            new Object[]{taxTaskEntity.getTaxUnitMap().get(taxUnitId).localName()}));
        }

        // The same list is reused for the second query, so it is cleared first to drop the
        // referral filter.
        qFilters.clear();
        // 当前纳税单位的原始数据
        qFilters.add(new QFilter("taxfile.taxunit.id",
                "=", taxUnitId));
        // 通用过滤条件
        packageFiltersForSrcData(qFilters, taxTaskEntity, new Object[0]);
        DataSet dataSet = null;
        try {
            // The declarable rows are the distinct taxdata IDs of the unit's remaining source
            // rows.
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxrawdata", "taxdata", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("纳税单位%s没有符合标记申报条件的记录。", "TaxTaskGuideServiceHelper_22", "sit-itc-business",
                                new Object[]{taxTaskEntity.getTaxUnitMap().get(taxUnitId).localName()}));
            }
            // 可申报的个税数据
            List<Long> taxDataList = new ArrayList<>(16);
            dataSet.distinct().forEach(e -> taxDataList.add(e.getLong("taxdata")));
            return new BatchResult<Long>(true, taxDataList);
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
    }

    /**
     * 按纳税单位退回导入-基本验证
     */
    public static BatchResult<Long> validateRollbackImport(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        List<QFilter> qFilters = new ArrayList<>(10);
        // 当前纳税单位下的申报数据
        qFilters.add(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
        // 业务状态为已导入
        if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(taxTaskEntity.getTaxTaskType())) {
            // The IMPORT business-status filter applies only to tax-import tasks. Other task types
            // return every row in the unit and tab.
            qFilters.add(new QFilter("bizstatus", "=", TaxDataBizStatusEnum.IMPORT.getCode()));
        }
        // 人员类型大类及步骤条件
        packageTaxCatGroupFilter4Data(taxTaskEntity, stepCaseInfo, qFilters, null);
        DataSet dataSet = null;
        try {
            // Passes null ids, so no ID filter is added. The step filters and convertFilters come
            // from packageTaxCatGroupFilter4Data.
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxdata", "id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("当前选中的纳税单位下没有符合删除条件的数据，请检查后再试。", "TaxTaskGuideServiceHelper_21", "sit-itc-business",
                                new Object[]{taxTaskEntity.getTaxUnitMap().get(taxUnitId).localName()}));
            }
            // 可删除的个税数据
            List<Long> taxDataIds = new ArrayList<>(16);
            dataSet.distinct().forEach(e -> taxDataIds.add(e.getLong("id")));
            return new BatchResult<Long>(true, taxDataIds);
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
    }


    /**
     * 将操作失败的申报数据对应的分组转为失败结果
     */
    public static void repackageResult(BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result, BatchResult<DynamicObject> resultAfterOp) {

        // With no failures after the operation, the grouped result is left unchanged.
        if (!CollectionUtils.isEmpty(resultAfterOp.getFailResult())) {
            // 按申报数据的ID分组
            Map<Long, TaxDataSrcGroup<Long, DynamicObject>> groupMap = result.getSuccessResult().stream()
                    .collect(Collectors.toMap(group -> group.getTaxData().getLong("id"), group -> group));
            // 操作失败的申报数据列表
            List<ResultItem<DynamicObject>> failResultOriginal = resultAfterOp.getFailResultOriginal();
            // Groups are keyed by their tax data ID, so each successful group must have a distinct
            // ID, or Collectors.toMap throws IllegalStateException.
            for (ResultItem<DynamicObject> failItem : failResultOriginal) {
                DynamicObject taxData = failItem.getData();
                long failTaxDataId = taxData.getLong("id");
                String message = failItem.getMessage();
                // Moves the group of each failed tax data row from success to fail and carries
                // over the failure message.
                result.successItemToFail(groupMap.get(failTaxDataId), message);
            }
        }
    }

    /**
     * 判断模板中的指标是否都在任务快照中
     */
    public static boolean checkTaskSnapShotWithTaxtemplate(String templateId, TaxTaskEntity taxTaskEntity) {
        // 校验模板
        String selectProperties = "id, isonly, importfield, taxitem, fieldkey, ismustinput";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxtemplate");
        // templateId must be a decimal number; Long.valueOf throws NumberFormatException
        // otherwise.
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(templateId));
        QFilter[] qFilters = {qFilter};
        DynamicObject dynamicObject = helper.queryOne(selectProperties, qFilters);
        DynamicObjectCollection dys = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<Long> set = new HashSet<>(dys.size());
        // Template lines without a tax item (ID 0) are ignored. The Set keeps each item once.
        for (DynamicObject dy : dys) {
            long id = dy.getLong("taxitem.id");
            if (0L != id) {
                set.add(id);
            }
        }
        Map<Long, TaxItemEntity> taxItemMap = taxTaskEntity.getTaxItemMap();
        // Any template item missing from the task's item snapshot gives false. Example: template
        // items {3, 7} and snapshot {3} return false. A template with no item lines returns true.
        for (Long id : set) {
            TaxItemEntity taxItemEntity = taxItemMap.get(id);
            if (null == taxItemEntity) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询一条已申报的申报数据
     */
    public static DynamicObject queryStep4OneTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, QFilter filter) {
        // 不需要判断最新的业务状态
        GlobalParam.set("_forRefData", Boolean.TRUE);
        try {
            List<QFilter> qFilters = new ArrayList<>(6);
            // Only rows whose report record is a DECLARE operation qualify. The optional extra
            // filter narrows them further.
            qFilters.add(new QFilter("reportoprecord.optype", "=", TaxTaskGuideOpEnum.DECLARE.getCode()));
            if (null != filter) {
                qFilters.add(filter);
            }
            // 符合条件的一条申报数据
            packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);
            HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
            // Returns at most one row, or whatever queryOne gives when none matches. Callers use
            // it as an existence probe.
            return dataServiceHelper.queryOne(qFilters.toArray(new QFilter[0]));
        } finally {
            GlobalParam.remove("_forRefData");
        }
    }

    /**
     * 查询一条已锁定未申报的申报数据
     */
    public static DynamicObject queryStep3OneTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, String code, QFilter filter) {
        // 不需要判断最新的业务状态
        GlobalParam.set("_forRefData", Boolean.TRUE);
        try {
            List<QFilter> qFilters = new ArrayList<>(6);
            // The two conditions select rows that are locked but not yet reported.
            qFilters.add(new QFilter("reportoprecord.result", "=", YesOrNoEnum.NO.getCode()));
            qFilters.add(new QFilter("lockoprecord.result", "=", YesOrNoEnum.YES.getCode()));
            // 符合条件的一条申报数据
            packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);
            HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
            return dataServiceHelper.queryOne(qFilters.toArray(new QFilter[0]));
        } finally {
            GlobalParam.remove("_forRefData");
        }
    }

    /**
     * 校验是否有可确认的数据
     */
    public static BatchResult<Long> validateConfirm(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Validates the confirm step over the whole tab, with no tax-unit argument.
        List<QFilter> qFilters = new ArrayList<>(10);
        // 已申报的数据
        qFilters.add(new QFilter("reportoprecord.result", "=", YesOrNoEnum.YES.getCode()));
        // 组装通用条件
        packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxdata", "id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("没有满足条件的数据可以确认结果。", "TaxTaskGuideServiceHelper_23", "sit-itc-business"));
            }
            // 已申报个税数据
            List<Long> taxDataList = new ArrayList<>(16);
            // The returned list holds the IDs of reported rows in the current tab that the confirm
            // step may act on.
            dataSet.distinct().forEach(taxData -> taxDataList.add(taxData.getLong("id")));
            return new BatchResult<Long>(true, taxDataList);
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }

    }

    /**
     * 校验是否有可退回确认的数据
     */
    public static BatchResult<Long> validateRollbackConfirm(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        List<QFilter> qFilters = new ArrayList<>(10);
        // Only rows whose confirm result is YES can be rolled back. The error message is the same
        // as for confirm.
        qFilters.add(new QFilter("confirmoprecord.result", "=", YesOrNoEnum.YES.getCode()));
        packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxdata", "id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                return new BatchResult<Long>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("没有满足条件的数据可以确认结果。", "TaxTaskGuideServiceHelper_23", "sit-itc-business"));
            }
            // 已确认个税数据
            List<Long> taxDataList = new ArrayList<>(16);
            dataSet.distinct().forEach(taxData -> taxDataList.add(taxData.getLong("id")));
            return new BatchResult<Long>(true, taxDataList);
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }

    }

    /**
     * 获取已导入数据所属的纳税单位
     */
    public static Set<Long> getTaxUnitMapForRollImport(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // 查询所有已导入的记录
        List<QFilter> qFilters = new ArrayList<>(10);
        // Rows qualify when their import record is an IMPORT operation and they pass the step
        // filters after convertFilters.
        qFilters.add(new QFilter("importoprecord.optype", "=", TaxTaskGuideOpEnum.IMPORT.getCode()));
        // 通用入参
        packageStatueFilter4Data(taxTaskEntity, stepCaseInfo, qFilters);
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxdata",
                    "id,taxfile.id,taxfile.taxunit.id", qFilters.toArray(new QFilter[0]), "");
            if (dataSet.isEmpty()) {
                // Returns null, not an empty set, when nothing was imported, so callers must check
                // for null.
                return null;
            }
            // 可退回的纳税单位
            Set<Long> taxUnitIds = new HashSet<>(16);
            // Several rows share a unit, so the Set keeps each tax unit ID once.
            dataSet.distinct().forEach(e -> taxUnitIds.add(e.getLong("taxfile.taxunit.id")));
            return taxUnitIds;
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
    }

    /**
     * Counts how many of the given prepare-data IDs have business status YES.
     */
    public static int getIntroducedNum(Object[] taxDataBasicIds) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", taxDataBasicIds));
        filters.add(new QFilter("bizstatus", "=", YesOrNoEnum.YES.getCode()));
        DataSet introducedDataSet = null;
        try {
            // 已引入个数
            introducedDataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(), "itc_taxpreparedata", "id", filters.toArray(new QFilter[0]), "");
            int introducedNum = introducedDataSet.count("id", false);
            // The filters and the count are written to the info log.
            LOGGER.info("filters is {} and introducedNum is {}", filters.toString(), introducedNum);
            return introducedNum;
        } finally {
            if (null != introducedDataSet) {
                introducedDataSet.close();
            }
        }
    }

    /**
     * 标记或取消准备完成，并维护个税任务状态
     */
    public static void markPreparedStatus(TaxTaskEntity taxTask, Object[] taxDataBasicIds, TaxTaskGuideOpEnum opEnum) {
        // An empty or null ID array does nothing, and the task status is not re-evaluated either.
        if (ArrayUtils.isEmpty(taxDataBasicIds)) {
            return;
        }
        HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject taxTaskDy = taxTaskHelper.queryOne("id,taskstatus", taxTask.getId());
        DynamicObject[] taxDataBasicDys = taxDataBasicHelper.query("id,taxfile,preparestatus,srcrefnum,taxperson"
                , new QFilter[]{new QFilter("id", "in", taxDataBasicIds)});
        // SAD_PREPARED marks every given basic record as prepared without any checks.
        if (TaxTaskGuideOpEnum.SAD_PREPARED == opEnum) {
            Arrays.stream(taxDataBasicDys).forEach(dy -> dy.set("preparestatus", YesOrNoEnum.YES.getCode()));
            taxDataBasicHelper.save(taxDataBasicDys);
        } else {
            List<DynamicObject> unPassSrcRefTaxDataBasicDys = Lists.newArrayListWithExpectedSize(taxDataBasicDys.length);
            List<DynamicObject> unPassPreStatusTaxDataBasicDys = Lists.newArrayListWithExpectedSize(taxDataBasicDys.length);
            List<DynamicObject> passTaxDataBasicDys = Lists.newArrayListWithExpectedSize(taxDataBasicDys.length);
            //存储不满足条件的记录
            for (DynamicObject taxDataBasicDy : taxDataBasicDys) {
                // Cancelling splits rows three ways. Rows that are referenced (srcrefnum is not
                // NO_REF) are rejected first; unreferenced rows already at NO are rejected next;
                // only the rest are reset to NO.
                String srcRefNum = taxDataBasicDy.getString("srcrefnum");
                String prepareStatus = taxDataBasicDy.getString("preparestatus");
                if (!SrcRefNumEnums.NO_REF.getCode().equals(srcRefNum)) {
                    unPassSrcRefTaxDataBasicDys.add(taxDataBasicDy);
                } else if (YesOrNoEnum.NO.getCode().equals(prepareStatus)) {
                    unPassPreStatusTaxDataBasicDys.add(taxDataBasicDy);
                } else {
                    passTaxDataBasicDys.add(taxDataBasicDy);
                }
            }
            // The rejected lists are published in GlobalParam only when at least one row was
            // rejected. Otherwise these keys are not touched.
            if (!CollectionUtils.isEmpty(unPassSrcRefTaxDataBasicDys) || !CollectionUtils.isEmpty(unPassPreStatusTaxDataBasicDys)) {
                GlobalParam.remove("unPassSrcRefTaxDataBasicDys");
                GlobalParam.remove("unPassPreStatusTaxDataBasicDys");
                GlobalParam.set("unPassSrcRefTaxDataBasicDys", unPassSrcRefTaxDataBasicDys);
                GlobalParam.set("unPassPreStatusTaxDataBasicDys", unPassPreStatusTaxDataBasicDys);
            }
            passTaxDataBasicDys.forEach(dy -> dy.set("preparestatus", YesOrNoEnum.NO.getCode()));
            // Only the passing rows are saved. Rejected rows keep their stored status.
            taxDataBasicHelper.save(passTaxDataBasicDys.toArray(new DynamicObject[0]));
        }
        // 判断当前任务下的有效个税基础数据是否存在未准备完成的
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTask.getId());
        // 状态有效
        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList(STATUS_NOT_EFFECT));
        // 数据准备未完成
        QFilter prepareStatusFilter = new QFilter("preparestatus", "=", YesOrNoEnum.NO.getCode());
        List<QFilter> filters = Lists.newArrayList(taxTaskFilter, statusFilter, prepareStatusFilter);
        // A single existence query over the whole task decides the task status, not only the rows
        // changed in this call.
        boolean isExistsUnPreparedData = taxDataBasicHelper.isExists(filters.toArray(new QFilter[0]));
        // 标记准备完成时，全部准备完成则修改个税任务状态为准备完成
        if (TaxTaskGuideOpEnum.SAD_PREPARED == opEnum) {
            // The task moves to SAD_PREPARED only when no effective record in the task is left
            // unprepared.
            if (!isExistsUnPreparedData) {
                taxTaskDy.set("taskstatus", TaxTaskStatusEnum.SAD_PREPARED.getCode());
                taxTaskHelper.saveOne(taxTaskDy);
            }
        }
        // 存在未准备完成的数据则将个税任务的状态改为初始化完成
        else {
            // After a cancel, one unprepared record anywhere in the task puts the task back to
            // INIT_FINISH. Example: if all records were prepared and one passing record is reset,
            // the status changes.
            if (isExistsUnPreparedData) {
                taxTaskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
                taxTaskHelper.saveOne(taxTaskDy);
            }
        }

    }

    /**
     * 返回算薪数据未准备完成的申报数据
     */
    private static List<DynamicObject> queryStep30PrepareTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // 不需要判断最新的业务状态
        GlobalParam.set("_forRefData", Boolean.TRUE);
        try {
            // Selects locked, not-yet-reported rows of the unit whose basic record is not
            // prepared.
            List<QFilter> qFilters = new ArrayList<>(6);
            //当前纳税单位的算薪数据
            qFilters.add(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
            //准备未完成
            qFilters.add(new QFilter("taxdatabasic.preparestatus", "=", YesOrNoEnum.NO.getCode()));
            //申报未完成
            qFilters.add(new QFilter("reportoprecord.result", "=", YesOrNoEnum.NO.getCode()));
            //锁定已完成
            qFilters.add(new QFilter("lockoprecord.result", "=", YesOrNoEnum.YES.getCode()));
            // Runs in "_forRefData" mode, so every group and category of the task is searched.
            packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);
            // loadTaxData sees the flag still set and also loads taxdatabasic.id.
            return loadTaxData(qFilters);
        } finally {
            GlobalParam.remove("_forRefData");
        }
    }

    /**
     * 返回人员未报送的申报数据
     */
    private static List<DynamicObject> queryStep30NoPersonDeclareTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // 不需要判断最新的业务状态
        GlobalParam.set("_forRefData", Boolean.TRUE);
        try {
            // Same scope as the preparation query, but the condition is on the person's declare
            // status.
            List<QFilter> qFilters = new ArrayList<>(6);
            //当前纳税单位的算薪数据
            qFilters.add(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
            //人员申报未完成
            qFilters.add(new QFilter("taxdatabasic.declarestatus", "=", YesOrNoEnum.NO.getCode()));
            //申报未完成
            qFilters.add(new QFilter("reportoprecord.result", "=", YesOrNoEnum.NO.getCode()));
            //锁定已完成
            qFilters.add(new QFilter("lockoprecord.result", "=", YesOrNoEnum.YES.getCode()));
            packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, new Object[0]);
            return loadTaxData(qFilters);
        } finally {
            GlobalParam.remove("_forRefData");
        }
    }

    /**
     * 查询申报数据
     *
     * @return 列表
     */
    public static List<DynamicObject> loadTaxDataInExportReport(List<QFilter> qFilters) {
        // Loads only the fields the report export needs: file ID and status, the person index, and
        // unit name and ID.
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
        DynamicObject[] taxDataArr = dataServiceHelper.query("id,taxfile.id,taxfile.status,taxperson.personindexid,taxunit.name,taxunit.id",
                qFilters.toArray(new QFilter[0]));
        return Lists.newArrayList(taxDataArr);
    }

    public static List<DynamicObject> loadTaxDataInExportReport(List<QFilter> qFilters, String orderBy) {
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
        // An empty sort falls back to tax unit ascending, then ID descending, so rows of one unit
        // stay together with the newest first.
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "taxunit.id asc, id desc";
        }
        DynamicObject[] taxDataArr = dataServiceHelper.query("id,taxfile.id,taxfile.status,taxperson.personindexid,taxunit.name,taxunit.id",
                qFilters.toArray(new QFilter[0]), orderBy);
        return Lists.newArrayList(taxDataArr);
    }
}
