/*
 * Loads a tax task with its tax items, reads per-category net-tax formulas, and recounts the tax
 * data under a task. loadTaxTaskEntity builds the task context and then calls loadTaxItemMap,
 * which stores the item map on that same context object. countFileForTask writes the counts for
 * each category back onto the stored task, saves it, and returns the number of distinct tax files.
 */
package kd.sit.itc.business.taxtask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.sitbp.common.entity.NetTaxAlgo;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 个税任务服务：加载任务上下文、任务的计税项目与内扣公式，统计任务下的个税数据
 */
public class TaxTaskServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskServiceHelper.class);

    private TaxTaskServiceHelper() {
    }

    /**
     * 加载个税任务上下文
     */
    public static BaseResult<TaxTaskEntity> loadTaxTaskEntity(Long taxTaskId) {
        DynamicObject taxTask = new HRBaseServiceHelper("itc_taxtask").loadSingle(taxTaskId);
        if (taxTask == null) {
            // A missing task gives a failed result with a localized message instead of an
            // exception.
            return BaseResult.fail(ResManager.loadKDString("个税任务不存在或已被删除。", "TaxTaskServiceHelper_0", "sit-itc-business"));
        }
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        taxTaskEntity.initBy(taxTask);
        // Runs after initBy, because the item lookup reads the entity's category list.
        loadTaxItemMap(taxTaskEntity);
        return BaseResult.success(taxTaskEntity);
    }

    /**
     * 加载任务下所得项目的计税项目，并放入任务上下文
     */
    public static Map<Long, TaxItemEntity> loadTaxItemMap(TaxTaskEntity taxTaskEntity) {
        // An item matches when any of its linked categories is among the task's categories; if an
        // item id appears twice, the later entity wins.
        List<Long> categoryIds = taxTaskEntity.getTaxCategoryEntityList().stream().map(TaxCategoryEntity::getId)
                .collect(Collectors.toList());
        QFilter filter = new QFilter("taxcategories.fbasedataid_id", "in", categoryIds);
        DynamicObject[] taxItems = new HRBaseServiceHelper("sitbs_taxitem").loadDynamicObjectArray(new QFilter[]{filter});
        Map<Long, TaxItemEntity> taxItemMap = new HashMap<>(taxItems.length);
        for (DynamicObject taxItem : taxItems) {
            TaxItemEntity entity = TaxItemEntity.newInstance(taxItem);
            taxItemMap.put(entity.getId(), entity);
        }
        // The map is stored on the entity as well as returned, so the caller's entity carries it
        // afterwards.
        taxTaskEntity.setTaxItemMap(taxItemMap);
        return taxItemMap;
    }

    /**
     * 任务下各所得项目的计算内扣公式，key 为所得项目 id
     */
    public static Map<Long, String> loadNetTaxAlgoMap(TaxTaskEntity taxTaskEntity) {
        Map<Long, NetTaxAlgo> netTaxAlgoMap = SitCommonServiceHelper.loadNetTaxAlgo(0L, 0L);
        Map<Long, String> result = new HashMap<>(netTaxAlgoMap.size());
        for (TaxCategoryEntity category : taxTaskEntity.getTaxCategoryEntityList()) {
            NetTaxAlgo netTaxAlgo = netTaxAlgoMap.get(category.getId());
            // A task category without a formula is left out of the result rather than mapped to
            // null.
            if (netTaxAlgo != null) {
                result.put(category.getId(), netTaxAlgo.getExpression());
            }
        }
        return result;
    }

    /**
     * 重新统计任务下各所得项目的个税数据条数
     */
    public static BaseResult<?> countFileForTask(TaxTaskEntity taxTaskEntity) {
        HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taxTask = taxTaskHelper.queryOne("id,taxtaskcatgentry.taxcategory,taxtaskcatgentry.taxdatanum", taxTaskEntity.getId());
        QFilter taskFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
        // Tax data with status D or E is excluded from both counts.
        DynamicObject[] taxDatas = new HRBaseServiceHelper("itc_taxdata").query("id,taxfile,taxcategory", new QFilter[]{taskFilter, statusFilter});
        Map<Long, Integer> countOfCategory = new HashMap<>(8);
        Set<Long> taxFileIds = new HashSet<>(taxDatas.length);
        for (DynamicObject taxData : taxDatas) {
            // Example: rows in categories 7, 7 and 9 with files 1, 1 and 2 give counts {7=2, 9=1}
            // and two distinct files.
            countOfCategory.merge(taxData.getLong("taxcategory.id"), 1, Integer::sum);
            taxFileIds.add(taxData.getLong("taxfile.id"));
        }
        for (DynamicObject entry : taxTask.getDynamicObjectCollection("taxtaskcatgentry")) {
            // An entry whose category had no rows is reset to 0, so a stale count is overwritten.
            entry.set("taxdatanum", countOfCategory.getOrDefault(entry.getLong("taxcategory.id"), 0));
        }
        taxTaskHelper.saveOne(taxTask);
        LOGGER.info("countFileForTask task is {}, taxdata count is {}, taxfile count is {}", taxTaskEntity.getNumber(), taxDatas.length, taxFileIds.size());
        // The returned value is the number of distinct tax files, not the number of tax data rows.
        return BaseResult.success(taxFileIds.size());
    }
}
