/*
 * Decides, for tax tasks or for the income categories of one task, which kind of existing data is
 * already attached, and returns a map from task or category id to the first TaxTaskCheckTypeEnum
 * found. Tasks pass through a cascade: the task's own tax record flag, then raw data, then
 * declared deduction records, then deduction records in prepare or business status. Categories
 * pass through a shorter one: entries with a positive data count, then raw data, then the salary
 * deduction check. After each stage the matched ids are removed, so each id gets at most one type
 * and earlier stages take priority. Every query matches the year-month taken from the task's
 * period date and excludes status D and E. An id with nothing found gets no entry in the map.
 */
package kd.sit.itc.business.taxtask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.constants.ItcCommConstants;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.enums.TaxTaskCheckTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.SitDateUtil;

public class TaxTaskCheckTypeHelper {

    /**
     * 批量校验
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkInfoOfCategory(DynamicObject taxTask, List<DynamicObject> categoryEntryList) {
        // A null task or an empty list yields an empty mutable map, not null.
        if (taxTask == null || CollectionUtils.isEmpty(categoryEntryList)) {
            return Maps.newHashMap();
        }
        Map<Long, TaxTaskCheckTypeEnum> resultMap = Maps.newHashMapWithExpectedSize(categoryEntryList.size());
        for (DynamicObject entryDy : categoryEntryList) {
            // An entry with a positive taxdatanum is treated as already having tax records, and no
            // query is run for it. For duplicate category ids, putIfAbsent keeps the first result.
            int taxDataNum = entryDy.getInt("taxdatanum");
            if (taxDataNum > 0) {
                resultMap.putIfAbsent(entryDy.getLong("taxcategory.id"), TaxTaskCheckTypeEnum.TAX_RECORD_TYPE);
            }
        }
        // Categories already flagged are dropped so that the later queries only ask about the
        // remaining ones.
        categoryEntryList = categoryEntryList.stream().filter(dy -> !resultMap.containsKey(dy.getLong("taxcategory.id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(categoryEntryList)) {
            return resultMap;
        }
        long taxTaskId = taxTask.getLong("id");
        // Converts the task period date to the year-month number that the raw data and deduction
        // tables are filtered on.
        int yearMonth = SitDateUtil.toYearMonth(taxTask.getDate("taxperiod.perioddate"));
        List<Long> categoryIds = categoryEntryList.stream().map(dy -> dy.getLong("taxcategory.id")).collect(Collectors.toList());
        //原始数据
        Map<Long, TaxTaskCheckTypeEnum> rawDataOfCat = checkRawDataOfCat(taxTaskId, yearMonth, categoryIds);
        // Categories that have raw data leave the list before the deduction check, so they keep
        // RAW_DATA_TYPE.
        if (!CollectionUtils.isEmpty(rawDataOfCat)) {
            resultMap.putAll(rawDataOfCat);
            categoryEntryList = categoryEntryList.stream().filter(dy -> !rawDataOfCat.containsKey(dy.getLong("taxcategory.id"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(categoryEntryList)) {
            return resultMap;
        }
        //扣除
        Map<Long, TaxTaskCheckTypeEnum> deductOfCat = checkDeductOfCat(taxTaskId, yearMonth, categoryEntryList.stream().map(dy -> dy.getLong("taxcategory.id")).collect(Collectors.toList()));
        if (!CollectionUtils.isEmpty(deductOfCat)) {
            resultMap.putAll(deductOfCat);
        }
        return resultMap;
    }

    /**
     * This wraps the list check for a single task and returns null both for a null task and when
     * no check type applies.
     */
    public static TaxTaskCheckTypeEnum checkInfoOfTask(DynamicObject taxTask) {
        if (taxTask == null) {
            return null;
        }
        Map<Long, TaxTaskCheckTypeEnum> checkResult = checkInfoOfTaskList(Collections.singletonList(taxTask));
        if (!CollectionUtils.isEmpty(checkResult)) {
            return checkResult.get(taxTask.getLong("id"));
        }
        return null;
    }

    /**
     * 校验任务申报、原始数据、自定义原始数据
     *
     * @return key-任务ID，value-校验结果
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkInfoOfTaskList(List<DynamicObject> taxTasks) {
        if (CollectionUtils.isEmpty(taxTasks)) {
            return Maps.newHashMap();
        }
        // The stage order below sets the priority: TAX_RECORD, then RAW_DATA, then DECLARE, then
        // PREPARE_DATA or DEDUCT. A task matched by one stage is not queried again.
        Map<Long, TaxTaskCheckTypeEnum> failMsgMap = Maps.newHashMapWithExpectedSize(taxTasks.size());
        //判断任务是否存在已申报的数据
        Map<Long, TaxTaskCheckTypeEnum> taxRecordOfTask = checkTaxRecord(taxTasks);
        if (!CollectionUtils.isEmpty(taxRecordOfTask)) {
            failMsgMap.putAll(taxRecordOfTask);
            //过滤出来不存在申报的待填报所得
            taxTasks = taxTasks.stream().filter(dy -> !taxRecordOfTask.containsKey(dy.getLong("id"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(taxTasks)) {
            return failMsgMap;
        }
        //判断是否存在原始数据
        Map<Long, TaxTaskCheckTypeEnum> rawDataOfTask = checkRawDataOfTask(taxTasks);
        if (!CollectionUtils.isEmpty(rawDataOfTask)) {
            failMsgMap.putAll(rawDataOfTask);
            //过滤出来不存在原始数据的待填报所得
            taxTasks = taxTasks.stream().filter(dy -> !rawDataOfTask.containsKey(dy.getLong("id"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(taxTasks)) {
            return failMsgMap;
        }
        //判断累计专项附加扣除数据是否已申报
        Map<Long, TaxTaskCheckTypeEnum> declareOfTask = checkDeclareOfTask(taxTasks);
        if (!CollectionUtils.isEmpty(declareOfTask)) {
            failMsgMap.putAll(declareOfTask);
            //过滤出来不存在申报的待填报所得
            taxTasks = taxTasks.stream().filter(dy -> !declareOfTask.containsKey(dy.getLong("id"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(taxTasks)) {
            return failMsgMap;
        }
        //判断是否累计专项附加扣除扣业务的数据
        Map<Long, TaxTaskCheckTypeEnum> dataBasicOfTask = checkTaxDataBasicOfTask(taxTasks);
        if (!CollectionUtils.isEmpty(dataBasicOfTask)) {
            failMsgMap.putAll(dataBasicOfTask);
        }
        return failMsgMap;
    }

    /**
     * 校验任务是否存在申报数据
     *
     * @return key-任务ID，value-校验结果
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkTaxRecord(List<DynamicObject> taxTasks) {
        if (CollectionUtils.isEmpty(taxTasks)) {
            return Maps.newHashMap();
        }
        Map<Long, TaxTaskCheckTypeEnum> taxRecordResult = Maps.newHashMapWithExpectedSize(taxTasks.size());
        for (DynamicObject taxTask : taxTasks) {
            // This stage reads a flag stored on the task itself and runs no query.
            if (taxTask.getBoolean("isexisttaxrecord")) {
                taxRecordResult.putIfAbsent(taxTask.getLong("id"), TaxTaskCheckTypeEnum.TAX_RECORD_TYPE);
            }
        }
        return taxRecordResult;
    }

    /**
     * 校验任务是否存在原始数据
     *
     * @param taxTasks 任务
     * @return key-任务ID，value-校验结果
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkRawDataOfTask(List<DynamicObject> taxTasks) {
        if (CollectionUtils.isEmpty(taxTasks)) {
            return Maps.newHashMap();
        }
        List<Long> taxTaskIds = taxTasks.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The year-months of all tasks are collected into one set, so a batch covering several
        // periods is answered with a single IN filter.
        Set<Integer> yearMonth = taxTasks.stream().map(dy -> SitDateUtil.toYearMonth(dy.getDate("taxperiod.perioddate"))).collect(Collectors.toSet());
        List<QFilter> rawDataFilters = Lists.newArrayList();
        rawDataFilters.add(new QFilter("taxtask.id", "in", taxTaskIds));
        rawDataFilters.add(new QFilter("yearmonth", "in", yearMonth));
        // Records in status D or E are excluded here, as in every other query in this helper.
        rawDataFilters.add(new QFilter("status", "not in", Arrays.asList("D", "E")));
        Map<Long, TaxTaskCheckTypeEnum> checkResult = Maps.newHashMap();
        // For a single task, one existence query is enough and its answer is keyed by that task's
        // id. Larger batches use a grouped query that returns a boolean per task id.
        if (taxTaskIds.size() == 1) {
            if (new HRBaseServiceHelper("itc_taxrawdata").isExists(rawDataFilters.toArray(new QFilter[0]))) {
                checkResult.put(taxTaskIds.get(0), TaxTaskCheckTypeEnum.RAW_DATA_TYPE);
            }
            return checkResult;
        }
        Map<Object, Boolean> batchMap = SitDataServiceHelper.queryHaveDataByGroup(TaxTaskCheckTypeHelper.class.getName(), "itc_taxrawdata", "taxtask.id", rawDataFilters.toArray(new QFilter[0]));
        batchMap.forEach((k, v) -> {
            if (v) {
                // Only keys reported as true get an entry. Each key is cast to Long because the
                // grouping field is taxtask.id.
                checkResult.putIfAbsent((Long) k, TaxTaskCheckTypeEnum.RAW_DATA_TYPE);
            }
        });
        return checkResult;
    }

    /**
     * 校验任务是否存在累计专项附加扣除的申报数据
     *
     * @param taxTasks 任务
     * @return key-任务ID，value-校验结果
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkDeclareOfTask(List<DynamicObject> taxTasks) {
        if (CollectionUtils.isEmpty(taxTasks)) {
            return Maps.newHashMap();
        }
        List<Long> taxTaskIds = taxTasks.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Set<Integer> yearMonth = taxTasks.stream().map(dy -> SitDateUtil.toYearMonth(dy.getDate("taxperiod.perioddate"))).collect(Collectors.toSet());
        List<QFilter> basicFilters = Lists.newArrayList();
        basicFilters.add(new QFilter("taxtask.id", "in", taxTaskIds));
        basicFilters.add(new QFilter("yearmonth", "in", yearMonth));
        basicFilters.add(new QFilter("status", "not in", Arrays.asList("D", "E")));
        HRBaseServiceHelper basicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        // Only the record id and the task id are loaded. These two are enough to find the task's
        // matching declare records.
        DynamicObject[] basicDys = basicHelper.query("id,taxtask.id", basicFilters.toArray(new QFilter[0]));
        if (basicDys == null || basicDys.length == 0) {
            return Maps.newHashMap();
        }
        //key-任务ID，value-专项附加扣除ID
        Map<Long, List<Long>> basicIdsOfTask = Maps.newHashMapWithExpectedSize(taxTasks.size());
        for (DynamicObject basicDy : basicDys) {
            basicIdsOfTask.computeIfAbsent(basicDy.getLong("taxtask.id"), key -> Lists.newArrayList()).add(basicDy.getLong("id"));
        }
        List<Long> basicIds = Arrays.stream(basicDys).map(dy->dy.getLong("id")).collect(Collectors.toList());
        // Looks for declare records with declarestatus yes that point at any of the collected
        // deduction records.
        QFilter declareFilter = new QFilter("taxdatabasicid", "in", basicIds);
        declareFilter.and("declarestatus", "=", YesOrNoEnum.YES.getCode());
        HRBaseServiceHelper declareHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        DynamicObject[] declareDys = declareHelper.query("taxdatabasicid", new QFilter[]{declareFilter});
        if (declareDys == null || declareDys.length == 0) {
            return Maps.newHashMap();
        }
        // Takes the referenced deduction record id from each declared row so it can be compared
        // with the ids grouped per task.
        List<Long> declareBasicIds = Arrays.stream(declareDys).map(dy -> dy.getLong("taxdatabasicid.id")).collect(Collectors.toList());
        Map<Long, TaxTaskCheckTypeEnum> resultMap = Maps.newHashMapWithExpectedSize(taxTasks.size());
        for (Map.Entry<Long, List<Long>> entry : basicIdsOfTask.entrySet()) {
            // A task is marked DECLARE_TYPE when any of its deduction records is declared. For
            // example, task 1 -> [10, 11] with declared ids [11] gives 1 -> DECLARE_TYPE.
            if (!Collections.disjoint(entry.getValue(), declareBasicIds)) {
                resultMap.put(entry.getKey(), TaxTaskCheckTypeEnum.DECLARE_TYPE);
            }
        }
        return resultMap;
    }

    /**
     * 校验任务自定义累计专项附加扣除数据
     *
     * @param taxTasks 任务
     * @return key-任务ID，value-校验结果
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkTaxDataBasicOfTask(List<DynamicObject> taxTasks) {
        if (CollectionUtils.isEmpty(taxTasks)) {
            return Maps.newHashMap();
        }
        List<Long> taxTaskIds = taxTasks.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Set<Integer> yearMonth = taxTasks.stream().map(dy -> SitDateUtil.toYearMonth(dy.getDate("taxperiod.perioddate"))).collect(Collectors.toSet());
        List<QFilter> basicFilters = Lists.newArrayList();
        basicFilters.add(new QFilter("taxtask.id", "in", taxTaskIds));
        basicFilters.add(new QFilter("yearmonth", "in", yearMonth));
        basicFilters.add(new QFilter("status", "not in", Arrays.asList("D", "E")));
        // Only records in prepare status or in business status count. The OR is applied inside
        // this one filter, and that filter is ANDed with the others.
        QFilter specificFilter = new QFilter("preparestatus", "=", YesOrNoEnum.YES.getCode());
        specificFilter.or("bizstatus", "=", YesOrNoEnum.YES.getCode());
        basicFilters.add(specificFilter);
        // For a single task, rows are sorted descending by prepare status and then business
        // status, so a row in prepare status is returned first when one exists. If no row comes
        // back, or neither flag is yes, control falls through to the grouped query.
        if (taxTaskIds.size() == 1) {
            Map<Long, TaxTaskCheckTypeEnum> result = Maps.newHashMap();
            DynamicObject taxDataBasic = new HRBaseServiceHelper("itc_taxdatabasic").queryOne("taxtask.id,preparestatus,bizstatus", basicFilters.toArray(new QFilter[0]), "preparestatus desc,bizstatus desc");
            if (taxDataBasic != null) {
                if (YesOrNoEnum.isYes(taxDataBasic.getString("preparestatus"))) {
                    result.put(taxDataBasic.getLong("taxtask.id"), TaxTaskCheckTypeEnum.PREPARE_DATA_TYPE);
                    return result;
                }
                if (YesOrNoEnum.isYes(taxDataBasic.getString("bizstatus"))) {
                    result.put(taxDataBasic.getLong("taxtask.id"), TaxTaskCheckTypeEnum.DEDUCT_TYPE);
                    return result;
                }
            }
        }
        //进行分组查询
        return queryDataBasicByGroup(basicFilters.toArray(new QFilter[0]));
    }

    /**
     * 分组校验任务自定义累计专项附加扣除数据
     */
    private static Map<Long, TaxTaskCheckTypeEnum> queryDataBasicByGroup(QFilter[] filters) {
        // Both datasets are declared outside the try so the finally block can close whichever ones
        // were opened.
        DataSet copy4group = null, groupCount = null;
        Map<Long, TaxTaskCheckTypeEnum> groupResult = Maps.newHashMap();
        try {
            copy4group = QueryServiceHelper.queryDataSet(TaxTaskCheckTypeHelper.class.getName(),
                    "itc_taxdatabasic", "taxtask.id,preparestatus,bizstatus", filters, "");
            // Removes duplicate rows and groups them by task and the two status fields, leaving
            // one row per combination of task and status values.
            groupCount = copy4group.distinct()
                    .groupBy(new String[]{"taxtask.id", "preparestatus", "bizstatus"}, new boolean[]{false, true, true})
                    .finish();
            // The first row that sets a type for a task decides it, and later rows for that task
            // are skipped. A row in prepare status gives PREPARE_DATA_TYPE, and otherwise a row in
            // business status gives DEDUCT_TYPE.
            for (Row row : groupCount) {
                if (!groupResult.containsKey(row.getLong("taxtask.id"))) {
                    if (YesOrNoEnum.isYes(row.getString("preparestatus"))) {
                        groupResult.put(row.getLong("taxtask.id"), TaxTaskCheckTypeEnum.PREPARE_DATA_TYPE);
                    } else if (YesOrNoEnum.isYes(row.getString("bizstatus"))) {
                        groupResult.put(row.getLong("taxtask.id"), TaxTaskCheckTypeEnum.DEDUCT_TYPE);
                    }
                }
            }
        } finally {
            // The finally block closes both datasets even when the query or the iteration throws.
            if (copy4group != null) {
                copy4group.close();
            }
            if (groupCount != null) {
                groupCount.close();
            }
        }
        return groupResult;
    }

    /**
     * 校验任务所得项目是否存在原始数据
     *
     * @param taxTaskId   任务ID
     * @param yearMonth   所得期
     * @param categoryIds 所得项目ID
     * @return key-所得项目ID，value-校验结果
     */
    private static Map<Long, TaxTaskCheckTypeEnum> checkRawDataOfCat(long taxTaskId, int yearMonth, List<Long> categoryIds) {
        List<QFilter> rawDataFilters = Lists.newArrayList();
        // The task and the year-month are exact matches here, because the categories all belong to
        // one task.
        rawDataFilters.add(new QFilter("taxtask.id", "=", taxTaskId));
        rawDataFilters.add(new QFilter("taxcategory.id", "in", categoryIds));
        rawDataFilters.add(new QFilter("yearmonth", "=", yearMonth));
        rawDataFilters.add(new QFilter("status", "not in", Arrays.asList("D", "E")));
        Map<Long, TaxTaskCheckTypeEnum> checkResult = Maps.newHashMap();
        // Grouping by taxcategory.id gives one boolean per category. Only true entries are kept,
        // keyed by category id.
        Map<Object, Boolean> batchMap = SitDataServiceHelper.queryHaveDataByGroup(TaxTaskCheckTypeHelper.class.getName(), "itc_taxrawdata", "taxcategory.id", rawDataFilters.toArray(new QFilter[0]));
        batchMap.forEach((k, v) -> {
            if (v) {
                checkResult.putIfAbsent((Long) k, TaxTaskCheckTypeEnum.RAW_DATA_TYPE);
            }
        });
        return checkResult;
    }

    /**
     * 校验工资薪金的扣除业务
     *
     * @param taxTaskId   任务ID
     * @param yearMonth   所得期
     * @param categoryIds 所得项目ID
     */
    private static Map<Long, TaxTaskCheckTypeEnum> checkDeductOfCat(long taxTaskId, int yearMonth, List<Long> categoryIds) {
        // The deduction check applies only to the normal salary income category. If that category
        // is not among the remaining ids, the method returns an empty map without querying.
        if (!categoryIds.contains(ItcCommConstants.NORMAL_SALARY_INCOME_ID)) {
            return Maps.newHashMap();
        }
        List<QFilter> deductFilters = Lists.newArrayList();
        deductFilters.add(new QFilter("taxtask.id", "=", taxTaskId));
        deductFilters.add(new QFilter("yearmonth", "=", yearMonth));
        deductFilters.add(new QFilter("status", "not in", Arrays.asList("D", "E")));
        // Any deduction record of the task and month in business status marks the normal salary
        // category DEDUCT_TYPE. The result is always keyed by that category id, whatever else was
        // passed.
        deductFilters.add(new QFilter("bizstatus", "=", YesOrNoEnum.YES.getCode()));
        Map<Long, TaxTaskCheckTypeEnum> checkResult = Maps.newHashMap();
        if (new HRBaseServiceHelper("itc_taxdatabasic").isExists(deductFilters.toArray(new QFilter[0]))) {
            checkResult.put(ItcCommConstants.NORMAL_SALARY_INCOME_ID, TaxTaskCheckTypeEnum.DEDUCT_TYPE);
        }
        return checkResult;
    }
}
