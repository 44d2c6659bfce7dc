/*
 * Recomputes difference values on tax data entries and on the matching raw tax data entries, and
 * then switches its own scheduled task off. execute goes ahead only when a given schedule record
 * exists with status "0". It then counts the tax data that matches getTaxDataFilter and works
 * through it in pages of 500. For each page it loads the related raw data, groups it by tax data
 * id and tax item id, recalculates the differences on qualifying entries, and saves both record
 * sets in one new transaction. The tax item map is loaded once and shared by every page, and the
 * job and schedule are disabled only after all pages are processed.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.taxdata.algo.LocalCalImportTaxSplitAlgoHandler;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

/**
 * @description: 修复数据差异值任务类
 */
public class TaxDataDiffValueUpdateTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TaxDataDiffValueUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("TaxDataDiffValueUpdateTask execute ");
        DynamicObject schedule = queryDependTask();
        // With no qualifying schedule record the method returns before disableTask, so the job and
        // schedule stay enabled.
        if (schedule == null) {
            return;
        }
        dealData();
        disableTask();
        LOGGER.info("TaxDataDiffValueUpdateTask end ");
    }

    /**
     * Returns null when the schedule id is absent or its status is anything other than "0", and
     * execute treats null as "do nothing".
     */
    private DynamicObject queryDependTask() {
        // 查询依赖的调度计划是否存在且状态为0
        QFilter filter = new QFilter("id", QCP.equals, "2USLUC=CX751");
        filter.and("status", QCP.equals, "0");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sch_schedule");
        return helper.queryOne("id,status", filter);
    }

    private void dealData() {
        int totalTaxData = this.countTaxData();
        LOGGER.info("TaxDataDiffValueUpdateTask totalTaxData: {}", totalTaxData);
        // Zero matches skips loading tax items and also skips the page loop.
        if (totalTaxData == 0) {
            return;
        }
        // count only bounds the number of passes; it is not an offset into the data.
        int count = 0, pageSize = 500;

        // Loaded once before the loop so every page looks up tax items in the same map.
        Map<Long, TaxItemEntity> taxItemMap = SitCommonServiceHelper.loadAllTaxItems(1000001L, 0L, 0L, null);
        while (count < totalTaxData) {
            // The loop runs ceil(total / 500) times; for example, a total of 1200 gives passes
            // with count at 500, 1000 and 1500.
            count += pageSize;
            // Each pass asks for the first 500 still-matching records by createtime instead of
            // skipping ahead, so moving on depends on saved records no longer matching the filter.
            DynamicObject[] taxDataDyns = this.queryTaxDatas(pageSize);
            // An empty page still uses up one pass, because count was already raised above.
            if (taxDataDyns == null || taxDataDyns.length == 0) {
                continue;
            }

            DynamicObject[] taxSrcDataDyns = this.queryTaxSrcData(taxDataDyns);
            // 查询原始数据,构建成taxDataId和其原始数据公式项的关系
            Map<Long, Map<Long, List<DynamicObject>>> taxDataIdAndSrcDataMap = this.transformToMap(taxSrcDataDyns);
            // 重算申报公式和原始公式的差异数据
            this.calDifference(taxDataDyns, taxDataIdAndSrcDataMap, taxItemMap);
            this.saveData(taxDataDyns, taxSrcDataDyns);
        }
    }

    public void saveData(DynamicObject[] taxDataDyns, DynamicObject[] taxSrcDataDyns) {
        // Each page commits in its own new transaction, so pages saved earlier stay saved if a
        // later page fails.
        TXHandle txHandle = TX.requiresNew();
        try {
            new HRBaseServiceHelper("itc_taxdata").save(taxDataDyns);
            new HRBaseServiceHelper("itc_taxrawdata").save(taxSrcDataDyns);
        } catch (KDBizException e) {
            // Only KDBizException marks the rollback before it is logged and rethrown; the handle
            // is closed on every path.
            txHandle.markRollback();
            LOGGER.info("TaxDataDiffValueUpdateTask error: ", e);
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Changes entries in place and writes nothing itself; saveData persists the changes
     * afterwards.
     */
    public void calDifference(DynamicObject[] taxDataDyns, Map<Long, Map<Long, List<DynamicObject>>> taxDataIdAndSrcDataMap, Map<Long, TaxItemEntity> taxItemMap) {
        for (DynamicObject taxDataDyn : taxDataDyns) {
            long taxDataId = taxDataDyn.getLong("id");
            // This is null for tax data that has no raw records, and the check below handles that
            // case.
            Map<Long, List<DynamicObject>> srcItemDataMaps = taxDataIdAndSrcDataMap.get(taxDataId);
            DynamicObjectCollection itemDyns = taxDataDyn.getDynamicObjectCollection("entryentity");
            if (itemDyns == null) {
                continue;
            }
            for (DynamicObject itemDyn : itemDyns) {
                long itemId = itemDyn.getLong("taxitem.id");
                TaxItemEntity taxItem = taxItemMap.get(itemId);
                // An entry is recalculated only when its tax item passes the calc-tax-type check,
                // is not an income item and is accepted by isCalDifference.
                if (CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId()) && !taxItem.isIncomeItem() &&
                        LocalCalImportTaxSplitAlgoHandler.isCalDifference(taxItem)) {
                    LocalCalImportTaxSplitAlgoHandler.calDifference(itemDyn);
                    // Without raw data for this tax data, only the tax data entry itself is
                    // recalculated.
                    if(CollectionUtils.isEmpty(srcItemDataMaps)){
                        continue;
                    }
                    // Each raw entry under the same tax data and tax item is recalculated
                    // alongside the tax data entry.
                    List<DynamicObject> srcItemList = srcItemDataMaps.get(itemId);
                    if (!CollectionUtils.isEmpty(srcItemList)) {
                        srcItemList.forEach(obj -> LocalCalImportTaxSplitAlgoHandler.calDifference(obj));
                    }
                }
            }
        }
    }

    public int countTaxData() {
        QFilter[] qFilters = this.getTaxDataFilter();
        int count = new HRBaseServiceHelper("itc_taxdata").count("itc_taxdata", qFilters);
        return count;
    }

    /**
     * Builds taxdata id → tax item id → raw entries; for example, two raw records for tax data 7
     * that each hold an entry for item 3 give {7: {3: [e1, e2]}}.
     */
    public Map<Long, Map<Long, List<DynamicObject>>> transformToMap(DynamicObject[] taxSrcDataDyns) {
        if (taxSrcDataDyns == null || taxSrcDataDyns.length == 0) {
            return Maps.newLinkedHashMapWithExpectedSize(0);
        }
        Map<Long, Map<Long, List<DynamicObject>>> taxDataIdAndSrcDataMap = Maps.newHashMapWithExpectedSize(taxSrcDataDyns.length);
        for (DynamicObject taxSrcDataDyn : taxSrcDataDyns) {
            DynamicObjectCollection itemDyns = taxSrcDataDyn.getDynamicObjectCollection("entryentity");
            // A raw record with no entry collection adds no key, so its tax data has no entry in
            // the map.
            if (itemDyns == null) {
                continue;
            }
            Map<Long, List<DynamicObject>> itemMap =
                    taxDataIdAndSrcDataMap.computeIfAbsent(taxSrcDataDyn.getLong("taxdata"), k1 -> Maps.newHashMapWithExpectedSize(16));
            for (DynamicObject itemDyn : itemDyns) {
                List<DynamicObject> itemList = itemMap.computeIfAbsent(itemDyn.getLong("taxitem.id"), k1 -> Lists.newArrayListWithExpectedSize(10));
                itemList.add(itemDyn);
            }
        }
        return taxDataIdAndSrcDataMap;
    }

    public DynamicObject[] queryTaxDatas(int pageSize) {
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdata").
                subProp("entryentity", new String[]{"entryyearmonth", "taxitem", "taxcategory", "itemvalue",
                        "entrystatus", "entrymodifytime", "calvalue", "diffvalue"}
                ).ignoreProp(new String[]{"modifytime", "modifier"});
        // The predicate drops every generated property name that contains an underscore.
        String prop = SitDataServiceHelper.toQueryProperties(info, param -> !param.contains("_"));
        QFilter[] qFilters = this.getTaxDataFilter();
        // Ordered by createtime and capped at pageSize, which returns one page from the top of the
        // result.
        DynamicObject[] taxDataObjs = new HRBaseServiceHelper("itc_taxdata").query(prop, qFilters, "createtime", pageSize);
        return taxDataObjs;
    }

    /**
     * Builds four filters: record-level status and tax-item conditions, blank-or-null itemvalue,
     * blank-or-null diffvalue, and non-blank calvalue with a non-null diffvalue.
     */
    public QFilter[] getTaxDataFilter() {
        QFilter defaultFilter = new QFilter("status", QCP.not_equals, "E");
        // bizstatus is compared against the string "40".
        defaultFilter.and("bizstatus", ">=", "40");
        defaultFilter.and("entryentity.taxitem.id", QCP.not_in, LocalCalImportTaxSplitAlgoHandler.noCalDiffItemMap);
        defaultFilter.and("entryentity.taxitem.caltaxtype.id", QCP.equals, CalTaxTypeEnum.RETURN.getId());
        defaultFilter.and("entryentity.taxitem.incomeitem", QCP.not_equals, "1");
        defaultFilter.and("entryentity.taxitem.datatype.id", QCP.in, LocalCalImportTaxSplitAlgoHandler.numberTypeIds);

        // A single space and null are both treated as an empty item value.
        QFilter itemValFilter = new QFilter("entryentity.itemvalue", QCP.equals, " ");
        itemValFilter.or("entryentity.itemvalue", QCP.is_null, "");
        QFilter diffValFilter = new QFilter("entryentity.diffvalue", QCP.equals, " ");
        diffValFilter.or("entryentity.diffvalue", QCP.is_null, "");

        QFilter calValFilter = new QFilter("entryentity.calvalue", QCP.not_equals, " ");
        calValFilter.and("entryentity.diffvalue", QCP.is_notnull, "");
        return new QFilter[]{defaultFilter, itemValFilter, diffValFilter, calValFilter};
    }

    public DynamicObject[] queryTaxSrcData(DynamicObject[] taxDataDyns) {
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxrawdata").
                subProp("entryentity", new String[]{"datadirect", "entryyearmonth", "taxitem", "taxitem.datatype",
                        "taxitem.currency", "taxitem.dataprecision", "itemvalue", "calvalue", "diffvalue"}
                ).ignoreProp(new String[]{"modifytime", "modifier"});
        // Collected into a set so a repeated tax data id reaches the IN filter only once.
        Set<Long> taxDataIds = Arrays.stream(taxDataDyns).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("taxdata", QCP.in, taxDataIds));
        qFilters.add(new QFilter("status", QCP.not_equals, "E"));
        // The empty string passes no sort order to the query.
        DynamicObject[] srcTaxDataDyns = SitDataServiceHelper.commonQuery(info, qFilters.toArray(new QFilter[0]), "");
        return srcTaxDataDyns;
    }

    /**
     * Looks up the running task by its id and disables both its job and its schedule.
     */
    private void disableTask() {
        ScheduleManager serviceManager = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        serviceManager.disableJob(taskInfo.getJobId());
        serviceManager.disableSchedule(taskInfo.getScheduleId());
    }
}
