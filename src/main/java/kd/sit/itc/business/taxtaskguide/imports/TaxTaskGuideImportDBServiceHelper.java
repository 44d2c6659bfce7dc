/*
 * Reads and writes the records behind the tax task guide's import step: deduction rows, basic data
 * rows, tax data and prepared data. Each query goes through HRBaseServiceHelper, with a property
 * string built by SitDataServiceHelper from a PropertiesQueryInfo. The queries narrow results by
 * tax task and, where given, by ID numbers, names, tax unit and the task's year-month. Two of them
 * first fetch data-rule permission filters and return an empty array when that list is null.
 * saveTaxDeduct records the guide step, then either sets bizstatus to YES on deductions and basic
 * rows, or deletes the deductions and sets the basic rows to NO, optionally inside its own
 * transaction.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.CustomFunction;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * Stateless static helpers; the logger is the only field, so no setup or call order is needed
 * between methods.
 */
public class TaxTaskGuideImportDBServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskGuideImportDBServiceHelper.class);

    /**
     * 查询引入的五险一金、税款
     *
     * @param taxDataBasicIds 基础数据标识
     * @return 引入的五险一金、税款
     */
    public static DynamicObject[] getTaxDeductByTaxDataBasic(Set<Long> taxDataBasicIds, TaxTaskEntity taxTask) {
        Long taxTaskId = taxTask.getId();
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdeduct")
                .subProp("entryentity"
                        , "taxitem"
                        , "itemvalue");
        // The filter drops from the select list every property whose name contains an underscore.
        String prop = SitDataServiceHelper.toQueryProperties(info, field -> !field.contains("_"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdeduct");
        // Both conditions must hold, so rows of the same basic data under another task are not
        // returned.
        QFilter qFilter = new QFilter("taxtask", "=", taxTaskId);
        qFilter.and("taxdatabasic", "in", taxDataBasicIds);
        QFilter[] qFilters = new QFilter[]{qFilter};
        return helper.query(prop, qFilters);
    }

    /**
     * 根据人员、税款属期id、身份证号、姓名查询引入明细数据
     *
     * @param ids     身份证号
     * @param names   姓名
     * @param taxTask 报税任务查询
     * @return 引入明细数据
     */
    public static DynamicObject[] queryTaxDeductByCondition(Set<String> ids, Set<String> names, TaxTaskEntity taxTask) {
        Long taxTaskId = taxTask.getId();
        // taxTask must carry a tax period entity, since its id is read directly and also used as a
        // filter alongside the task id.
        Long taxPeriodId = taxTask.getTaxPeriodEntity().getId();
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdatabasic")
                .subProp("yearmonth"
                        , "taxunit"
                        , "taxtask"
                        , "taxperson"
                        , "taxfile");
        String prop = SitDataServiceHelper.toQueryProperties(info, field -> !field.contains("_"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        QFilter qFilter = new QFilter("taxtask", "=", taxTaskId);
        qFilter.and("taxtask.taxperiod", "=", taxPeriodId);
        // ID numbers and names are matched as two independent in-lists, so a row passes when its
        // ID number is in ids and its name is in names, even if the two values came from different
        // import rows.
        qFilter.and("taxperson.idnumber", "in", ids);
        qFilter.and("taxperson.name", "in", names);
        QFilter[] qFilters = new QFilter[]{qFilter};
        return helper.query(prop, qFilters);
    }

    /**
     * 根据人员、身份信息查询查询全量档案
     *
     * @param idNumbers    证件信息
     * @param names        名称信息
     * @param taxUnitId    纳税申报组织id
     * @param taskEntity   任务
     */
    public static DynamicObject[] queryTaxFileByCondition(Set<String> idNumbers, Set<String> names, TaxTaskEntity taskEntity, final Long taxUnitId) {
        // The data-rule permission filters for the prepared-data entity are fetched first; a null
        // list ends the method with an empty array before any query is built.
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("17/+CT1QBPNP",
                "itc_taxpreparedata", "28IFB781YOFI");
        if (null == authorizedDataRuleQFilter) {
            return new DynamicObject[0];
        }
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdatabasic")
                .subProp("id", "taxperson.idnumber");
        // Besides underscore names, the multilanguagetext field is also kept out of the select
        // list.
        String prop = SitDataServiceHelper.toQueryProperties(info, field -> !"multilanguagetext".equals(field) && !field.contains("_"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        // Identity is matched on percre.number, while names are read from taxperson.name.
        QFilter qFilter = new QFilter("percre.number", "in", idNumbers);
        qFilter.and(new QFilter("taxperson.name", "in", names));
        // A null or zero taxUnitId means no unit restriction; for example 1001 adds taxunit.id =
        // 1001, while 0 leaves rows of every unit for the task.
        if (null != taxUnitId && !Long.valueOf(0).equals(taxUnitId)) {
            qFilter.and(new QFilter("taxunit.id", "=", taxUnitId));
        }
        // The task's year-month is passed as an Integer to match the yearmonth field.
        qFilter.and(new QFilter("yearmonth", "=", Integer.valueOf(taskEntity.yearMonth())));
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taskEntity.getId());
        // Rows whose status is D or E are left out.
        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
        // The permission filters are appended to the same array as the task and status filters, so
        // they restrict the query together with them.
        List<QFilter> filters = Lists.newArrayList(qFilter, taxTaskFilter, statusFilter);
        filters.addAll(authorizedDataRuleQFilter);
        return helper.query(prop, filters.toArray(new QFilter[0]));
    }

    /**
     * 根据属期查询个税数据
     *
     * @param ids 身份证号
     * @return 个税数据
     */
    public static DynamicObject[] queryTaxDataByCondition(Set<String> ids, Set<String> names, Set<Long> taxcategoryId, TaxTaskEntity taxTask, long taxUnitId) {
        // Same permission pattern as queryTaxFileByCondition, but for the tax data entity; a null
        // list returns an empty array.
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("17/+CT1QBPNP",
                "itc_taxdata", "2/C55F31YORN");
        if (null == authorizedDataRuleQFilter) {
            return new DynamicObject[0];
        }
        Long taxTaskId = taxTask.getId();
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdata")
                .subProp("entryentity",
                        "entryyearmonth",
                        "taxitem",
                        "taxcategory",
                        "itemvalue",
                        "calvalue",
                        "entrystatus",
                        "entrymodifytime",
                        "calvalue",
                        "diffvalue");
        String prop = SitDataServiceHelper.toQueryProperties(info, field -> !field.contains("_"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        QFilter qFilter = new QFilter("taxtask", "=", taxTaskId);
        qFilter.and("taxcategory", "in", taxcategoryId);
        qFilter.and("taxperson.name", "in", names);
        qFilter.and("percre.number", "in", ids);
        // Only status E is excluded here, unlike the D and E exclusion in queryTaxFileByCondition.
        qFilter.and("status", "!=", "E");
        // A zero taxUnitId skips the unit filter; the parameter is a primitive long, so null
        // cannot be passed.
        if (0L != taxUnitId) {
            qFilter.and("taxunit", "=", taxUnitId);
        }
        qFilter.and("yearmonth", "=", Integer.valueOf(taxTask.yearMonth()));
        List<QFilter> filters = Lists.newArrayList(qFilter);
        filters.addAll(authorizedDataRuleQFilter);
        // The query is timed and the filters logged, so a slow tax-data load shows up in the log
        // with its cost in milliseconds.
        final long startTime = System.currentTimeMillis();
        LOGGER.info("Query taxData startTime：{} param：{}", HRDateTimeUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"), filters.toString());
        DynamicObject[] dys = helper.query(prop, filters.toArray(new QFilter[0]));
        LOGGER.info("Query taxData  endTime：{} cost：{}", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), System.currentTimeMillis() - startTime);
        return dys;
    }

    /**
     * 更新已导入明细数据
     *
     * @param taxDataResult 出错处理
     * @param opEnum        操作类型
     * @param customs       自定义函数
     * @return 入参的taxDataResult
     */
    public static BatchResult<DynamicObject> saveTaxDeduct(final BatchResult<DynamicObject> taxDataResult,
                                                           final List<DynamicObject> taxDataBasicList,
                                                           final TaxTaskEntity taxTaskEntity,
                                                           final TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                           final TaxTaskGuideOpEnum opEnum,
                                                           final boolean newTx,
                                                           final CustomFunction... customs) {
        // The guide step record is created before the transaction below is opened, so a rollback
        // marked in this method does not undo it.
        TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, null);
        List<DynamicObject> successResult = taxDataResult.successResult();
        List<DynamicObject> basicList = Lists.newArrayListWithExpectedSize(taxDataBasicList.size());
        List<DynamicObject> updateList = Lists.newArrayListWithExpectedSize(successResult.size());
        // This first switch only prepares lists. IMPORT_SAD sets bizstatus YES on every successful
        // deduction and every basic row; both rollback cases keep the deductions as they are, for
        // deletion, and set the basic rows to NO. Any other op leaves both lists empty.
        switch (opEnum) {
            case IMPORT_SAD:
                for (final DynamicObject dy : successResult) {
                    dy.set("bizstatus", YesOrNoEnum.YES.getCode());
                    updateList.add(dy);
                }
                for (final DynamicObject dy : taxDataBasicList) {
                    dy.set("bizstatus", YesOrNoEnum.YES.getCode());
                    basicList.add(dy);
                }
                break;
            case ROLLBACK_IMPORT_SAD:
            case ROLLBACK_IMPORT_SAD_BY_TAX_UNIT:
                for (final DynamicObject dy : successResult) {
                    updateList.add(dy);
                }
                for (final DynamicObject dy : taxDataBasicList) {
                    dy.set("bizstatus", YesOrNoEnum.NO.getCode());
                    basicList.add(dy);
                }
                break;
            default:
                break;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdeduct");
        TXHandle required = null;
        // With newTx a required transaction is opened here; otherwise no handle is opened and this
        // method marks no rollback.
        if (newTx) {
            required = TX.required();
        }
        try {
            // Custom functions run first, inside the same try, so an exception from any of them
            // skips the saves and takes the error path.
            for (final CustomFunction function : customs) {
                function.apply();
            }
            // The saves depend on updateList only: when no deduction succeeded, basicList is not
            // saved either, even though its bizstatus values were already changed in memory.
            if (!CollectionUtils.isEmpty(updateList)) {
                switch (opEnum) {
                    case IMPORT_SAD:
                        serviceHelper.save(updateList.toArray(new DynamicObject[0]));
                        serviceHelper.save(basicList.toArray(new DynamicObject[0]));
                        break;
                    case ROLLBACK_IMPORT_SAD:
                    case ROLLBACK_IMPORT_SAD_BY_TAX_UNIT:
                        // Rollback deletes the deduction rows by the ids of the successful
                        // results, then saves the basic rows with bizstatus NO.
                        final Set<Long> ids = updateList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                        final QFilter filter = new QFilter("id", "in", ids);
                        serviceHelper.deleteByFilter(new QFilter[]{filter});
                        serviceHelper.save(basicList.toArray(new DynamicObject[0]));
                        break;
                    default:
                        break;
                }
            }
        } catch (final Exception e) {
            LOGGER.warn("Error occurs when save tax data", e);
            // On failure the result becomes an error with a localized message, and every success
            // entry is moved to the fail list before the success list is cleared; for example,
            // three successes become three failures carrying the exception message.
            taxDataResult.ofSuccess(false)
                    .ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("{0}失败：{1}。", "TaxTaskGuideServiceHelper_10", "sit-itc-business", opEnum.loadKDString(), e.getLocalizedMessage()));
            taxDataResult.addFailResult(taxDataResult.getSuccessResult(), e.getMessage(), ResultStatusEnum.ERROR.getCode());
            taxDataResult.getSuccessResult().clear();
            if (required != null) {
                // Marking rollback undoes the custom functions' work and any saves made in this
                // method's transaction.
                required.markRollback();
            }
            return taxDataResult;
        } finally {
            // The handle is closed on both the success and the failure path, after markRollback
            // when an exception was caught.
            if (required != null) {
                required.close();
            }
        }
        // On success the same result object is returned; this method leaves its success and fail
        // lists as they were.
        return taxDataResult;
    }

    /**
     * Loads deductions for the caller's filters, with entry items, each item's calculation type
     * and name, and bizstatus. The array is copied into a new ArrayList, so the returned list can
     * grow or shrink.
     */
    public static List<DynamicObject> loadTaxDeductData(QFilter[] qFilters) {
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdeduct")
                .subProp("entryentity", "taxitem", "taxitem.caltaxtype", "taxitem.name",
                        "taxcategory", "itemvalue", "bizstatus");
        String prop = SitDataServiceHelper.toQueryProperties(info, field -> !field.contains("_"));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdeduct");
        DynamicObject[] taxDataArr = serviceHelper.query(prop, qFilters);
        return new ArrayList<>(Arrays.asList(taxDataArr));
    }

    /**
     * Same pattern for prepared data, with bizstatus included, returned as a resizable list.
     */
    public static List<DynamicObject> loadTaxBasicData(QFilter[] qFilters) {
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxpreparedata")
                .subProp("yearmonth", "taxunit", "taxtask", "taxperson",
                        "taxfile", "bizstatus");
        String prop = SitDataServiceHelper.toQueryProperties(info, field -> !field.contains("_"));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxpreparedata");
        DynamicObject[] taxDataArr = serviceHelper.query(prop, qFilters);
        return new ArrayList<>(Arrays.asList(taxDataArr));
    }

    /**
     * Returns the distinct tax unit ids, reached through taxfile.taxunit, of the task's prepared
     * rows whose bizstatus is YES. For example, five flagged rows across two units give two ids,
     * and no flagged rows give an empty list.
     */
    public static List<Long> getTaxUnitIdByBizStatus(final Long taxTaskId) {
        final QFilter qFilter = new QFilter("taxtask", "=", taxTaskId);
        qFilter.and(new QFilter("bizstatus", "=", YesOrNoEnum.YES.getCode()));
        final List<Long> taxUnitIds = new ArrayList<>(16);
        DataSet dataSet = null;
        try {
            // The class name is passed as the query's algo key, and the order-by is empty.
            dataSet = QueryServiceHelper.queryDataSet(
                    TaxTaskGuideImportDBServiceHelper.class.getName(), "itc_taxpreparedata",
                    "taxfile.taxunit.id",
                    new QFilter[]{qFilter}, "");
            if (dataSet.isEmpty()) {
                return taxUnitIds;
            }
            // Duplicates are removed before reading, since several prepared rows can share one
            // unit.
            dataSet = dataSet.distinct();
            for (final Row row : dataSet) {
                taxUnitIds.add(row.getLong("taxfile.taxunit.id"));
            }
        } finally {
            // The data set is closed even on the early return for an empty result.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return taxUnitIds;
    }


}
