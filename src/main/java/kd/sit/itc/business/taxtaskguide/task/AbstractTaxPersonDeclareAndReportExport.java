/*
 * Exports tax personnel rows from itc_taxdatabasic with values from related sub-entities,
 * flattening each person into one map keyed by the requested field names. Each step feeds the
 * next: requested names are split into main-table and sub-entity lists, per-entity id lists and
 * relation maps are created, the main table is queried and scanned to fill them, and then one
 * parallel query per sub-entity completes each person's map. The caller's maps are the shared
 * state throughout, and transferResult reduces a batch result to record ids.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sit.itc.business.taxfile.imports.TaxExportHelper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

public abstract class AbstractTaxPersonDeclareAndReportExport extends PageMultiThreadTask<Map<String, Object>> {


    /**
     * Maps a prefix of a requested field name to the key under which that sub-entity's fields are
     * gathered, so "itc_bankcard.x" is collected under "bankcard"; the values are also the
     * prefixes recognised on the main query's columns.
     */
    protected static final Map<String, String> Entity_Id_Map = ImmutableMap.<String, String>builder()
        .put("empposorgrel","empposorgrel") // 任职经历
        .put("percre", "percre") // 证件信息
        .put("pernontsprop", "pernontsprop") // 非任职经历
        .put("pertsprop", "pertsprop") // 人员类型
        .put("pereduexp", "pereduexp") // 教育经历
        .put("itc_bankcard", "bankcard") // 银行卡
        .build();

    /**
     * Its keys decide which "<key>.id" columns the main query adds, and its values are the
     * entities queried per key.
     */
    protected static final Map<String, String> Entity_Map = ImmutableMap.<String, String>builder()
        .put("empposorgrel","hrpi_empposorgrel") // 任职经历
        .put("percre", "hrpi_percre") // 证件信息
        .put("pernontsprop", "hrpi_pernontsprop") // 非任职经历
        .put("pertsprop", "hrpi_pertsprop") // 人员类型
        .put("pereduexp", "hrpi_pereduexp") // 教育经历
        .put("bankcard", "itc_bankcard") // 银行卡
        .build();

    /**
     * Static pool of size 8 shared by every instance; queryEntitiesData runs its per-entity
     * queries on it.
     */
    protected static final ExecutorService Handle_Pool = ThreadPools.newExecutorService("exportQueryThreadPool", 8);

    /**
     * A name starting with an Entity_Id_Map key loses that prefix plus one separator character and
     * is listed under the sub-entity key, with the short name mapped back to the full one; other
     * names go to the "taxdatabasic" list. Null or empty arrays and names are skipped.
     */
    protected void initQueryStrMapAndNewFieldNameToOldNameMap(Map<String, List<String>> queryStrMap,
        Map<String, Map<String, String>> newFieldNameToOldNameMap, String[] oldFieldNames) {
        //查出label和child的字段
        if (ArrayUtils.isEmpty(oldFieldNames)) {
            return;
        }
        for (String oldFieldName : oldFieldNames) {
            if (Strings.isNullOrEmpty(oldFieldName)) {
                continue;
            }
            boolean match = false;
            // 处理子实体字段，前缀包含【点】
            for (Map.Entry<String, String> entry : Entity_Id_Map.entrySet()) {
                String entityId = entry.getKey();
                if (!oldFieldName.startsWith(entityId)) {
                    continue;
                }
                // 子实体字段
                List<String> newFieldNameList =
                    queryStrMap.computeIfAbsent(Entity_Id_Map.get(entityId), k -> Lists.newArrayListWithExpectedSize(50));
                // For "percre.number" with prefix "percre" (length 6) this starts at index 7,
                // giving "number", and the name map records number -> percre.number.
                String newFieldName = oldFieldName.substring(entityId.length() + 1);
                newFieldNameList.add(newFieldName);
                String entryKey = entry.getValue();
                Map<String, String> newFieldNameToOldNameMapMap =
                    newFieldNameToOldNameMap.computeIfAbsent(entryKey, k -> Maps.newHashMapWithExpectedSize(50));
                newFieldNameToOldNameMapMap.put(newFieldName, oldFieldName);
                match = true;
                break;
            }

            // 非子实体字段
            if (!match) {
                // The caller must already have put a mutable "taxdatabasic" list into queryStrMap,
                // or this throws a NullPointerException.
                queryStrMap.get("taxdatabasic").add(oldFieldName);
            }
        }
    }

    protected void initEntityQueryIdMapAndIdsRelateMap(Map<String, List<String>> queryStrMap,
        Map<String, List<Long>> entityQueryIdMap, Map<String, Map<Long, Long>> idsRelateMap, int totalNum) {
        // 初始化子实体的数据id和父实体id的映射关系
        for (String entityKey : queryStrMap.keySet()) {
            // Only sub-entities that received a requested field get an id list and relation map,
            // and later steps query only those.
            entityQueryIdMap.put(entityKey, Lists.newArrayListWithExpectedSize(totalNum));
        }
        for (String entityKey : queryStrMap.keySet()) {
            idsRelateMap.put(entityKey, Maps.newHashMapWithExpectedSize(totalNum));
        }

        // 移除taxdatabasic里面的数据
        entityQueryIdMap.remove("taxdatabasic");
        idsRelateMap.remove("taxdatabasic");
    }

    protected DataSet queryTaxDataBasicData(Map<String, List<String>> queryStrMap, QFilter[] qFilters, String orderBys) {
        // 查询个税人员信息表的字段和所有查询条件
        List<String> taxDataBasicFieldList = queryStrMap.get("taxdatabasic");
        // This appends to the list held in queryStrMap itself, so a later reader of that list also
        // sees the six "<key>.id" names, and a second call would add them again.
        for (String entityKey : Entity_Map.keySet()) {
            taxDataBasicFieldList.add(entityKey + ".id");
        }
        // The copy lets resolveOrderBy add sort columns without changing the shared list.
        List<String> queryFieldList = Lists.newArrayList(taxDataBasicFieldList);
        resolveOrderBy(queryFieldList, orderBys);
        String queryFields = String.join(",", queryFieldList);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "itc_taxdatabasic", queryFields, qFilters,
            orderBys);
    }

    /**
     * Hook for subclasses to add the columns the order-by clause needs; the default adds nothing.
     */
    protected void resolveOrderBy(List<String> taxDataBasicFieldList, String orderBys) {
        //子类实现
    }

    /**
     * Scans the main rows once, creating one result map per tax file and recording, for each
     * prepared sub-entity, the child id and the tax file it belongs to.
     */
    protected void initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap(DataSet dataSet,
        List<String> taxDataBasicFieldList, Map<String, List<Long>> entityQueryIdMap,
        Map<String, Map<Long, Long>> idsRelateMap, Map<String, DynamicProperty> dynamicPropertyMap,
        Map<Long, Object> taxFileIdToDataMap) {
        // 初始化结果集
        for (Row row : dataSet) {
            // 初始化返回结果
            Map<String, Object> dataMap = Maps.newConcurrentMap();
            // 人员档案ID
            Long taxFileId = row.getLong("taxfile.id");

            // 循环字段、实体、实体数据id映射关系 和 直接字段值的映射
            for (String fieldName : taxDataBasicFieldList) {
                if (StringUtils.isEmpty(fieldName)) {
                    continue;
                }

                // 查询子实体的数据
                boolean match = false;
                for (String entityIdValue : Entity_Id_Map.values()) {
                    if (fieldName.startsWith(entityIdValue)) {
                        // 子实体字段的数据ID列表，分为证件信息、非任职经历、人员类型
                        List<Long> entityIds = entityQueryIdMap.get(entityIdValue);
                        // 实体数据ID和人员档案ID的映射关系
                        Map<Long, Long> entityIdRelateMap = idsRelateMap.get(entityIdValue);
                        // An id column of a sub-entity with no requested fields finds no list,
                        // leaves match false and is then stored as an ordinary field value.
                        if (null != entityIds && null != entityIdRelateMap) {
                            entityIds.add(row.getLong(fieldName));
                            entityIdRelateMap.put(row.getLong(fieldName), taxFileId);
                            match = true;
                        }
                        break;
                    }
                }

                // 直接字段值映射
                if (!match) {
                    DynamicProperty dynProperty = dynamicPropertyMap.get(fieldName);
                    // For combo fields the raw value is kept under the name plus "_v", while the
                    // plain name receives the parsed value.
                    if (dynProperty instanceof ComboProp && Objects.nonNull(row.get(fieldName))) {
                        dataMap.put(fieldName + "_v", row.get(fieldName));
                    }
                    Object value = TaxExportHelper.parseValue(row, fieldName, dynProperty);
                    if (Objects.nonNull(value)) {
                        dataMap.put(fieldName, value);
                    }
                }
            }
            // Rows sharing a tax file id replace the earlier map, so the last such row wins.
            taxFileIdToDataMap.put(taxFileId, dataMap);
        }
    }

    /**
     * Starts one asynchronous query per prepared sub-entity and returns the futures without
     * waiting, so taxFileIdToDataMap is only complete once every future has finished.
     */
    protected CompletableFuture<?>[] queryEntitiesData(Map<String, List<Long>> entityQueryIdMap,
        Map<String, List<String>> queryStrMap, Map<String, Map<Long, Long>> idsRelateMap,
        Map<String, Map<String, String>> newFieldNameToOldNameMap, Map<String, DynamicProperty> dynamicPropertyMap,
        Map<Long, Object> taxFileIdToDataMap) {

        // 查询字段、实体、实体数据id和人员档案id的映射关系 和 字段的值
        return entityQueryIdMap.entrySet().stream()
            .map(e -> CompletableFuture.runAsync(() -> {
                // 实体编码，证件信息、非任职经历、人员类型
                String entityKey = e.getKey();
                String entityKeyWithAppId = Entity_Map.get(entityKey);
                // 实体ID
                List<Long> queryIds = e.getValue();

                // 查询所有字段
                List<String> queryFieldList = queryStrMap.get(entityKey);
                String allQueryFields = String.join(",", queryFieldList);

                // 构建查询参数
                QFilter qFilter = new QFilter("id", "in", queryIds);
                DataSet resultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityKeyWithAppId,
                    allQueryFields + ",id",
                    new QFilter[] {qFilter}, null);
                for (Row row : resultDataSet) {
                    // 查出数据id和人员档案id
                    Long id = row.getLong("id");
                    Long taxFileId = idsRelateMap.get(entityKey).get(id);
                    for (String fieldName : queryFieldList) {
                        if (StringUtils.isEmpty(fieldName) || "id".equals(fieldName)) {
                            continue;
                        }
                        // 子实体字段的新旧名称映射关系
                        Map<String, String> newFieldNameToOldNameMapMap = newFieldNameToOldNameMap.get(entityKey);
                        // The short name is turned back into the full requested name, which keys
                        // both the property metadata and the result entry, e.g. "number" becomes
                        // "percre.number".
                        String oldFieldName = newFieldNameToOldNameMapMap.get(fieldName);
                        DynamicProperty dynProperty = dynamicPropertyMap.get(oldFieldName);
                        Object value = TaxExportHelper.parseValue(row, fieldName, dynProperty);
                        Map<String, Object> dataMap = (Map<String, Object>)taxFileIdToDataMap.get(taxFileId);
                        if (Objects.nonNull(value)) {
                            dataMap.put(oldFieldName, value);
                        }
                    }
                }
                resultDataSet.close();
            }, Handle_Pool)).toArray(CompletableFuture[]::new);
    }

    /**
     * Keeps the success flag, message and each failure's message and status but cuts every record
     * down to its "id" entry; null input gives null, and an empty success list becomes null.
     */
    protected BatchResult<Map<String, Object>> transferResult(BatchResult<Map<String, Object>> finalResult) {
        if (finalResult == null) {
            return null;
        }
        List<Map<String, Object>> successResult = finalResult.getSuccessResult();
        List<Map<String, Object>> newSuccessResult = null;
        if (!CollectionUtils.isEmpty(successResult)) {
            newSuccessResult = new ArrayList<>(successResult.size());
            for (Map<String, Object> successMap : successResult) {
                Map<String, Object> newSuccessMap = new HashMap<>(1);
                newSuccessMap.put("id", successMap.get("id"));
                newSuccessResult.add(newSuccessMap);
            }
        }
        BatchResult<Map<String, Object>> newFinalResult = new BatchResult(finalResult.isSuccess(), newSuccessResult);
        newFinalResult.setMessage(finalResult.getMessage());

        List<ResultItem<Map<String, Object>>> failResultOriginal = finalResult.getFailResultOriginal();
        if (!CollectionUtils.isEmpty(failResultOriginal)) {
            for (ResultItem<Map<String, Object>> resultItem : failResultOriginal) {
                Map<String, Object> data = resultItem.getData();
                Map<String, Object> newData = Maps.newLinkedHashMapWithExpectedSize(1);
                newData.put("id", data.get("id"));
                // 添加失败数据
                newFinalResult.addFailItem(newData, resultItem.getMessage(), resultItem.getStatus());
            }
        }
        return newFinalResult;
    }
}
