/*
 * Static helpers that read tax categories, tax items, net tax algorithms and tax file version
 * records, and build dynamic objects from outer data. Category and item loads share
 * genCommonFilter for the country condition. Category results are cached in GlobalParam by country
 * and group and reused on later calls. Item loads store their raw objects there but always query
 * again. The tax file helpers read itc_taxfile by boid, limited to a fixed set of data statuses,
 * and either list every version or take the earliest start date.
 */
package kd.sit.itc.business.common;

import com.alibaba.druid.util.StringUtils;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.entity.NetTaxAlgo;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.GlobalParam;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 个税模块常用服务类
 */
public class SitCommonServiceHelper {

    /**
     * Private constructor, since the class has only static methods.
     */
    private SitCommonServiceHelper() {
    }

    public static Map<Long, TaxCategoryEntity> loadAllTaxCategories(long countryId, long groupId) {
        String key = "loadAllTaxCategories" + countryId + "_" + groupId;
        Map<Long, TaxCategoryEntity> result = (Map<Long, TaxCategoryEntity>) GlobalParam.get(key);
        // A cached empty map counts as a miss, so a country and group with no categories is
        // queried again on every call.
        if (!CollectionUtils.isEmpty(result)) {
            return result;
        }
        List<QFilter> filters = genCommonFilter(countryId, true);
        // A groupId of 0 means no group restriction; genCommonFilter(true) also requires status C
        // and enable 1.
        if (groupId != 0) {
            filters.add(new QFilter("group", "=", groupId));
        }
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxcategory",
            "id", "number", "name", "group", "taxpayertype");
        DynamicObject[] query = SitDataServiceHelper.commonQuery(info, filters.toArray(new QFilter[0]));
        result = new HashMap<>(query.length);
        for (DynamicObject obj : query) {
            TaxCategoryEntity cat = TaxCategoryEntity.newInstance(obj);
            result.put(cat.getId(), cat);
        }
        GlobalParam.set(key, result);
        return result;
    }

    public static Map<Long, TaxItemEntity> loadTaxItems(long countryId, Collection<Long> ids) {
        // Passes 0 for category and group, so only the country and id conditions apply, without
        // the status or enable conditions.
        QFilter filter = new QFilter("id", "in", ids);
        return loadAllTaxItems(countryId, 0, 0, filter);
    }

    public static Map<Long, TaxItemEntity> loadAllTaxItems(long countryId, long categoryId, long groupId, QFilter... preFilter) {
        List<QFilter> filters = genCommonFilter(countryId, false);
        // Extra conditions are added after the country filter; a null varargs array is tolerated.
        if (preFilter != null) {
            filters.addAll(Arrays.asList(preFilter));
        }
        // A zero id means no restriction; both conditions reach the category through the
        // taxcategories field.
        if (categoryId != 0) {
            filters.add(new QFilter("taxcategories.fbasedataid_id", "=", categoryId));
        }
        if (groupId != 0) {
            filters.add(new QFilter("taxcategories.fbasedataid.group.id", "=", groupId));
        }
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxitem",
            "id", "number", "name", "status", "enable", "taxcategories", "dataround", "datatype", "datalength",
            "caltaxtype", "incomeitem", "taxitemtype")
            .subProp("dataprecision", "scale")
            .subProp("currency", "amtprecision")
            .subProp("splitalgo", "implclasskey");
        DynamicObject[] query = SitDataServiceHelper.commonQuery(info, filters.toArray(new QFilter[0]));
        Map<Long, TaxItemEntity> result = new HashMap<>(query.length);
        // The raw objects are kept beside the entities under the same ids.
        Map<Long, DynamicObject> itemDys = new HashMap<>(query.length);
        for (DynamicObject obj : query) {
            TaxItemEntity item = TaxItemEntity.newInstance(obj);
            result.put(item.getId(), item);
            itemDys.put(item.getId(), obj);
        }
        // Raw objects are published under country_category_group_dy, e.g. "86_0_0_dy" for
        // loadTaxItems with country 86; the key ignores preFilter, so a later call with other ids
        // overwrites the entry.
        GlobalParam.set(countryId + "_" + categoryId + "_" + groupId + "_dy", itemDys);
        return result;
    }

    public static Map<Long, NetTaxAlgo> loadNetTaxAlgo(long taxCategoryId, long taxGroupId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_nettaxalgo");
        List<QFilter> filters = new ArrayList<>(2);
        // With both ids 0, no filter is set and every algorithm record is read.
        if (taxCategoryId != 0) {
            filters.add(new QFilter("taxcategory.id", "=", taxCategoryId));
        }
        if (taxGroupId != 0) {
            filters.add(new QFilter("taxcategory.group.id", "=", taxGroupId));
        }
        DynamicObject[] query = serviceHelper.query("taxcategory,expression,expression_tag", filters.toArray(new QFilter[0]));
        Map<Long, NetTaxAlgo> result = new HashMap<>(query.length);
        for (DynamicObject obj : query) {
            // Keyed by category id; when several records share a category, the last one read wins.
            result.put(obj.getLong("taxcategory.id"), new NetTaxAlgo(obj));
        }
        return result;
    }

    private static List<QFilter> genCommonFilter(Long countryId, boolean status) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("country.id", "=", countryId));
        // When status is true, status C and enable 1 conditions are added; item loads pass false
        // and skip them.
        if (status) {
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
        }
        return filters;
    }

    /**
     * @Description 添加可计算的查询条件
     * @Param allFilters 查询过滤条件
     */
    public static void addComputeFilter(List<QFilter> allFilters) {
        // Rows count as computable only when taxdatabasic.calstatus equals the YES code; the
        // caller's list is changed in place.
        QFilter computeFilter = new QFilter("taxdatabasic.calstatus", "=", YesOrNoEnum.YES.getCode());
        allFilters.add(computeFilter);
    }

    /**
     * @Description 获取扣缴权利义务数据（boid => 各版本记录）
     * @Param boids 扣缴义务人id 集合
     * @Returns java.util.Map<java.lang.Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    public static Map<Long, List<DynamicObject>> getTaxFileEffectRecords(Set<Long> boids) {
        // Returns null, not an empty map, for null or empty input, so callers must check for null.
        if (CollectionUtils.isEmpty(boids)) {
            return null;
        }
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter fileFilter = new QFilter("boid", "in", boids);
        fileFilter.and("datastatus", "in", new String[]{"-3", "0", "1", "2"});
        // Sorting by bsed ascending and appending to LinkedLists keeps each boid's versions in
        // start-date order.
        DynamicObject[] fileObjects = taxFileHelper.query("boid,bsed,bsled,taxstatus,status,iscurrentversion", new QFilter[]{fileFilter}, "bsed asc");
        Map<Long, List<DynamicObject>> fileMap = Maps.newHashMapWithExpectedSize(boids.size());
        for (DynamicObject fileObject : fileObjects) {
            long taxFileId = fileObject.getLong("boid");
            fileMap.computeIfAbsent(taxFileId, key -> new LinkedList<>()).add(fileObject);
        }
        return fileMap;
    }

    /**
     * @Description 获取扣缴义务人第一个版本的生效日期
     */
    public static Map<Long, Date> getTaxFileFirstEffectRecords(Set<Long> boids) {
        // Unlike getTaxFileEffectRecords, this returns an empty map for empty input.
        Map<Long, Date> fileMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(boids)) {
            return fileMap;
        }
        QFilter fileFilter = new QFilter("boid", "in", boids);
        fileFilter.and("datastatus", "in", new String[]{"-3", "0", "1", "2"});
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(SitCommonServiceHelper.class.getName(),
                "itc_taxfile", "boid,bsed", new QFilter[]{fileFilter}, "");
            // Groups by boid and keeps the minimum bsed, the earliest version start date; boids
            // with no matching record are absent from the map.
            GroupbyDataSet groupData = dataSet.groupBy(new String[]{"boid"});
            groupData.min("bsed");
            // Reassigned so that the finally block closes the grouped result.
            dataSet = groupData.finish();
            for (Row row : dataSet) {
                fileMap.put(row.getLong("boid"), row.getDate("bsed"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return fileMap;
    }


    /**
     * @Description 构建动态对象
     */
    public static Object setDynamicObj(DynamicObject sourceObj, Map<String, Object> outerInfo, String propertyName, String entityName) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Administrative divisions are read as real records; any other entity gets an empty object
        // with only its id set.
        if (StringUtils.equals("bd_admindivision", entityName)) {
            Map outerObj = MapUtils.getMap(outerInfo, propertyName);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            // The outer value may be a nested map holding the id, or the id itself; e.g. {"p":
            // {"id": 5}} and {"p": 5} both filter on id 5.
            filter.and("id", "=", null == outerObj ? MapUtils.getLong(outerInfo, propertyName) : outerObj.get("id"));
            DynamicObject query = serviceHelper.queryOne("id,country.id,fullname,level,longnumber,masterid,name,number,parent.id", new QFilter[]{filter});
            return query;
        } else {
            DynamicObject obj = serviceHelper.generateEmptyDynamicObject();
            // MapUtils.getLong returns null for a missing or unconvertible value, so the id may be
            // set to null.
            Long proid = MapUtils.getLong(outerInfo, propertyName);
            obj.set("id", proid);
            return obj;
        }
    }

}
