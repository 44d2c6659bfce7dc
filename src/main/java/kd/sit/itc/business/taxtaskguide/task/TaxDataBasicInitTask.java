/*
 * Loads a tax task's active deduction records and groups their entry rows by tax file, so export
 * rows can be filled with per-item values. The two public overloads narrow the query by tax item
 * ids or by tax category. Both add their filters to the caller's list, which getDeductMapOfFile
 * then extends with the task filters.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class TaxDataBasicInitTask extends AssignMultiThreadTask<Pair<DynamicObject, DynamicObject>> {
    public static final String TAX_FILE = "taxfile";
    public static final String TAX_PERSON = "taxperson";
    public static final String YEAR_MONTH = "yearmonth";
    public static final String BIZ_STATUS = "bizstatus";

    @Override
    protected List<Pair<DynamicObject, DynamicObject>> queryData(String key, List<?> list) {
        return null;
    }

    @Override
    protected BatchResult<Pair<DynamicObject, DynamicObject>> handleData(DataBatch<Pair<DynamicObject, DynamicObject>> dataBatch) {
        return null;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        return ProcessHandler.DEFAULT;
    }

    /**
     * Turns an item number into the key under which its entry is stored, for example "A_B_1"
     * becomes "ab1".
     */
    public static String keyFromItemNumber(String number) {
        return number.replace("_", "").toLowerCase();
    }

    public static Map<Long, Map<String, Object>> queryDeductionData(TaxTaskEntity taxTaskEntity, TaxItemEntity[] taxItemEntities, List<QFilter> filters) {
        Set<Long> itemIds = Arrays.stream(taxItemEntities).map(TaxItemEntity::getId).collect(Collectors.toSet());
        QFilter itemFileFilter = new QFilter("entryentity.taxitem.id", "in", itemIds);
        // The caller's list is changed here and later in getDeductMapOfFile, so a list must not be
        // reused for a second query.
        filters.add(itemFileFilter);
        return getDeductMapOfFile(taxTaskEntity, filters);
    }

    public static Map<Long, Map<String, Object>> queryDeductionData(TaxTaskEntity taxTaskEntity, long taxCategoryId, List<QFilter> filters) {
        QFilter categoryFilter = new QFilter("taxcategory.id", "in", taxCategoryId);
        filters.add(categoryFilter);
        return getDeductMapOfFile(taxTaskEntity, filters);
    }

    /**
     * Restricts the query to the task's year-month and id and to records whose bizstatus is YES.
     * It then maps each tax file boid to a map of "refstatus" plus one entry per normalized item
     * number.
     */
    private static Map<Long, Map<String, Object>> getDeductMapOfFile(TaxTaskEntity taxTaskEntity, List<QFilter> filters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdeduct");
        QFilter taskFilter = new QFilter(YEAR_MONTH, "=", taxTaskEntity.yearMonth());
        QFilter taskIdFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
        QFilter bizStatusFilter = new QFilter(BIZ_STATUS, "=", YesOrNoEnum.YES.getCode());
        filters.add(taskFilter);
        filters.add(taskIdFilter);
        filters.add(bizStatusFilter);
        DynamicObject[] query = serviceHelper.query("id,taxdatabasic,taxfile,refoprecord,entryentity.taxitem,entryentity.taxitem.name,entryentity.taxitem.number,entryentity.itemvalue,entryentity.currency",
                filters.toArray(new QFilter[0]));

        // group deduction entries by tax file, keyed by normalized item number
        Map<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject object : query) {
            // Records that share a tax file share one map. A later record overwrites "refstatus"
            // and any item key already present.
            Map<String, Object> map = result.computeIfAbsent(object.getLong("taxfile.boid"), key -> new HashMap<>(16));
            map.put("refstatus", object.getString("refoprecord.result"));
            DynamicObjectCollection entries = object.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                map.put(keyFromItemNumber(entry.getString("taxitem.number")), entry);
            }
        }
        return result;
    }
}
