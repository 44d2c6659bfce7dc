/*
 * Reads tax data records (itc_taxdata) and the person information behind them. List queries take
 * filters or ids, and per-item values come from the record's entryentity rows. Historical person
 * info follows each record's taxdatabasic reference. Current person info starts from the current
 * version of each tax file: getSelectProperties splits the requested paths into per-entity field
 * sets and fills fieldMap with requested path to entity field. setResult then merges values from
 * the tax file and each related entity into one map per tax file id, keyed by the requested path.
 */
package kd.sit.itc.business.sdkservice;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.itc.business.tax.data.TaxDataQueryService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SITStringUtils;

public class TaxDataQueryServiceImpl implements TaxDataQueryService {

    /**
     * 通过fieldName 找到字段对应的表名称
     */
    public static final Map<String, String> FIELDNAME_MAP = new HashMap<>();

    /**
     * Names that stand for a whole related record: asked for bare, setResult stores the whole
     * record, and getSelectProperties selects every property of that basedata type.
     */
    public static final Set<String> BASE_DATASET = Sets.newHashSet("taxfile", "employment", "investor",
        "overseasperson", "specialinfo", "taxcontact", "bankcard");

    static {
        FIELDNAME_MAP.put("taxfile", "itc_taxfile");
        FIELDNAME_MAP.put("employment", "itc_employment");
        FIELDNAME_MAP.put("investor", "itc_investor");
        FIELDNAME_MAP.put("overseasperson", "itc_overseasperson");
        FIELDNAME_MAP.put("specialinfo", "itc_specialinfo");
        FIELDNAME_MAP.put("taxcontact", "itc_taxcontact");
        FIELDNAME_MAP.put("bankcard", "itc_bankcard");

        // These names have no entity of their own and are read as fields of the tax file record
        // itself.
        FIELDNAME_MAP.put("taxperson", "itc_taxfile");
        FIELDNAME_MAP.put("percre", "itc_taxfile");
        FIELDNAME_MAP.put("pernontsprop", "itc_taxfile");
        FIELDNAME_MAP.put("pereduexp", "itc_taxfile");
        FIELDNAME_MAP.put("pertsprop", "itc_taxfile");
        FIELDNAME_MAP.put("empposorgrel", "itc_taxfile");
    }

    @Override
    public DynamicObjectCollection queryTaxDataList(Collection<String> selectProperties,
                                                    Collection<QFilter> filters, String orderBy, boolean originalQuery) {
        // With no filters the query is not run at all, so an unfiltered read of every tax data
        // record cannot happen here.
        if (CollectionUtils.isEmpty(filters)) {
            return new DynamicObjectCollection();
        }
        // This adds to the caller's own collection, so the select string is never blank.
        if (CollectionUtils.isEmpty(selectProperties)) {
            selectProperties.add("id");
        }

        // A blank order or plain "id" becomes "id desc", and id is added to the select so the sort
        // field is loaded; any other order such as "number asc" is passed through unchanged.
        if (SITStringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            if (!selectProperties.contains("id")) {
                selectProperties.add("id");
            }
            orderBy = "id desc";
        }
        String selectPropertiesStr = String.join(",", selectProperties);

        // The filters are copied first so the added status filter does not change the caller's
        // collection; records whose status is "E" are left out.
        filters = new ArrayList<>(filters);
        filters.add(new QFilter("status", "!=", "E"));

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        // originalQuery returns the helper's own collection; otherwise the queried array is
        // wrapped in a new collection.
        if (originalQuery) {
            return helper.queryOriginalCollection(selectPropertiesStr, filters.toArray(new QFilter[0]), orderBy);
        }

        DynamicObject[] dys = helper.query(selectPropertiesStr, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(dys));
        return result;
    }

    @Override
    public DynamicObjectCollection queryTaxDataListById(Collection<String> selectProperties,
                                                        Collection<Long> taxDataIds,
                                                        String orderBy, boolean originalQuery) {
        // Same flow as queryTaxDataList, but the only filter is the id list, so no status filter
        // is applied here.
        if (CollectionUtils.isEmpty(taxDataIds)) {
            return new DynamicObjectCollection();
        }
        if (CollectionUtils.isEmpty(selectProperties)) {
            selectProperties.add("id");
        }

        if (SITStringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            if (!selectProperties.contains("id")) {
                selectProperties.add("id");
            }
            orderBy = "id desc";
        }
        String selectPropertiesStr = String.join(",", selectProperties);

        QFilter filter = new QFilter("id", "in", taxDataIds);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        if (originalQuery) {
            return helper.queryOriginalCollection(selectPropertiesStr, new QFilter[]{filter}, orderBy);
        }

        DynamicObject[] dys = helper.query(selectPropertiesStr, new QFilter[]{filter}, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(dys));
        return result;
    }

    @Override
    public Map<Long, Map<Long, String>> queryTaxDataItems(Collection<Long> taxDataIds, Collection<Long> taxItems,
                                                          boolean queryItemValue) {
        HashMap<Long, Map<Long, String>> result = Maps.newHashMapWithExpectedSize(taxDataIds.size());
        if (CollectionUtils.isEmpty(taxDataIds)) {
            return result;
        }

        QFilter filter = new QFilter("id", "in", taxDataIds);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        DynamicObject[] dys = helper.query("id,entryentity.taxitem.id,entryentity.taxitem,entryentity.calvalue,entryentity.itemvalue",
            new QFilter[]{filter});
        // Each found record gets a map even when none of its rows match, so such an id maps to an
        // empty map; ids not found are absent.
        for (DynamicObject dy : dys) {
            long id = dy.getLong("id");
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            HashMap<Long, String> map = Maps.newHashMapWithExpectedSize(entry.size());
            result.put(id, map);
            for (DynamicObject dynamicObject : entry) {
                long taxItemId = dynamicObject.getLong("taxitem.id");
                // Only rows whose tax item id is in taxItems are kept; if two rows share an item
                // id, the later row's value replaces the earlier one.
                if (!taxItems.contains(taxItemId)) {
                    continue;
                }
                String value;
                // queryItemValue chooses the itemvalue field, otherwise calvalue, both read as
                // strings.
                if (queryItemValue) {
                    value = dynamicObject.getString("itemvalue");
                } else {
                    value = dynamicObject.getString("calvalue");
                }

                map.put(taxItemId, value);
            }
        }

        return result;
    }

    @Override
    public Map<Long, Map<String, Object>> queryHisPersonInfos(Collection<Long> taxDataIds, Collection<String> selectProperties) {
        HashMap<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(taxDataIds.size());
        if (CollectionUtils.isEmpty(taxDataIds) || CollectionUtils.isEmpty(selectProperties)) {
            return result;
        }

        QFilter filter = new QFilter("id", "in", taxDataIds);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        DynamicObject[] dys = helper.queryOriginalArray("id,taxdatabasic.id", new QFilter[]{filter});
        if (ArrayUtils.isEmpty(dys)) {
            return result;
        }
        // Several tax data records can point at one basic record, so they are grouped by
        // taxdatabasic.id; each basic record is then queried only once.
        Map<Long, List<DynamicObject>> map = Arrays.stream(dys).collect(Collectors.groupingBy(dy -> dy.getLong("taxdatabasic.id")));
        helper = new HRBaseServiceHelper("itc_taxdatabasic");
        String selectPropertiesStr = String.join(",", selectProperties);
        QFilter idsQFilter = new QFilter("id", "in", map.keySet());

        DynamicObject[] basicDataDys = helper.query(selectPropertiesStr, new QFilter[]{idsQFilter});
        for (DynamicObject basicDataDy : basicDataDys) {
            long basicId = basicDataDy.getLong("id");
            List<DynamicObject> list = map.get(basicId);
            // A basic record whose id matches no group is skipped.
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            // One map is built per basic record and the same instance is stored for every tax data
            // id in its group, so changing it for one id changes it for all of them.
            HashMap<String, Object> personInfoMap = Maps.newHashMapWithExpectedSize(selectProperties.size());
            selectProperties.forEach(pro -> personInfoMap.put(pro, basicDataDy.get(pro)));

            list.forEach(taxDataDy -> result.put(taxDataDy.getLong("id"), personInfoMap));
        }

        return result;
    }

    @Override
    public Map<Long, Map<String, Object>> queryCurrentPersonInfos(Collection<Long> taxFileIds, Collection<String> selectProperties) {
        HashMap<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        if (CollectionUtils.isEmpty(taxFileIds) || CollectionUtils.isEmpty(selectProperties)) {
            return result;
        }
        //<实体名、实体子属性名>
        Map<String, Map<String, String>> fieldMap = Maps.newHashMapWithExpectedSize(selectProperties.size());
        //<实体名、属性>
        Map<String, Set<String>> mapProperties = getSelectProperties(selectProperties, fieldMap);

        QFilter filter = new QFilter("id", "in", taxFileIds);
        // Only the current version of each tax file is read, and its id is the key of the result.
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");

        Set<String> taxFilePro = mapProperties.get("itc_taxfile");
        // Fixed tax file fields are always loaded; requested tax file fields are appended, and a
        // name may appear twice.
        String proper = "personversion,pernontsprop,pertsprop,percre,taxstatus,taxregion,iscurrentversion,id,boid" +
                ",number,person,taxunit,enable,status,datastatus,bsed,taxcrdltype";
        if (!CollectionUtils.isEmpty(taxFilePro)) {
            proper += "," + String.join(",", taxFilePro);
        }

        DynamicObject[] taxFileDys = helper.query(proper, new QFilter[]{filter});
        if (ArrayUtils.isEmpty(taxFileDys)) {
            return result;
        }
        // Each file's bsed is kept by id and handed to getRelatedInfo together with the ids.
        Map<Long, Date> taxBsedFileMap = Maps.newHashMapWithExpectedSize(taxFileDys.length);
        Map<Long, DynamicObject> taxFileMap = Maps.newHashMapWithExpectedSize(taxFileDys.length);
        Arrays.stream(taxFileDys).forEach(obj -> taxBsedFileMap.put(obj.getLong("id"), obj.getDate("bsed")));
        Arrays.stream(taxFileDys).forEach(obj -> taxFileMap.put(obj.getLong("id"), obj));

        // Tax file values go into the result first; related entities below add keys to the same
        // per-id maps.
        if (!CollectionUtils.isEmpty(fieldMap.get("itc_taxfile"))) {
            setResult(result, taxFileMap, fieldMap.get("itc_taxfile"));
        }

        Set<Long> taxFileBoIds = taxBsedFileMap.keySet();
        for (Map.Entry<String, Set<String>> entry : mapProperties.entrySet()) {
            if ("itc_taxfile".equals(entry.getKey())) {
                continue;
            }
            Set<String> set = entry.getValue();
            // Link, version and date fields are added to the entity's requested set before it is
            // queried; the set in mapProperties itself is changed.
            set.add("taxfile");
            set.add("boid");
            set.add("status");
            set.add("bsed");
            set.add("bsled");
            set.add("datastatus");
            Map<Long, DynamicObject> relatedInfo = TaxFileInfoServiceFactory.getRelatedInfo(taxFileBoIds,
                taxBsedFileMap, entry.getKey(), set);
            if (CollectionUtils.isEmpty(relatedInfo)) {
                continue;
            }
            //根据entry.getKey()从fieldMap中获取当前实体的字段及子字段信息
            setResult(result, relatedInfo, fieldMap.get(entry.getKey()));
        }

        return result;
    }

    /**
     * <返回的结果map,查询结果,返回的map存储的属性:查询结果中的属性>
     */
    private void setResult(HashMap<Long, Map<String, Object>> result, Map<Long, DynamicObject> relatedInfo,
                           Map<String, String> pro) {
        if (CollectionUtils.isEmpty(relatedInfo) || CollectionUtils.isEmpty(pro)) {
            return;
        }
        for (Map.Entry<Long, DynamicObject> entry : relatedInfo.entrySet()) {
            Map<String, Object> map =
                result.computeIfAbsent(entry.getKey(), key -> Maps.newHashMapWithExpectedSize(pro.size()));
            DynamicObject value = entry.getValue();
            for (Map.Entry<String, String> fieldEntry : pro.entrySet()) {
                //如果是taxfile,employment,investor等整体基础资料
                if (BASE_DATASET.contains(fieldEntry.getKey())) {
                    map.put(fieldEntry.getValue(), value);
                } else {
                    map.put(fieldEntry.getKey(), value.get(fieldEntry.getValue()));
                }
            }
        }
    }

    /**
     * Returns entity name to fields to query, and fills fieldMap with each requested path and the
     * field it is read from.
     */
    private Map<String, Set<String>> getSelectProperties(Collection<String> selectProperties,
                                                         Map<String, Map<String, String>> fieldMap) {
        Map<String, Set<String>> map = Maps.newHashMapWithExpectedSize(4);
        EntityType mainEntityType = EntityMetadataCache.getDataEntityType("itc_taxdatabasic");
        Map<String, IDataEntityProperty> fields = mainEntityType.getFields();
        //getKey 实体名称 ; getValue 属性
        for (String selectProperty : selectProperties) {
            String entityName;
            if (selectProperty.contains(".")) {
                // Only the text before the first dot picks the entity: "employment.number.name"
                // uses "employment".
                String prefix = selectProperty.substring(0, selectProperty.indexOf('.'));
                entityName = FIELDNAME_MAP.get(prefix);
            } else {
                entityName = FIELDNAME_MAP.get(selectProperty);
            }
            Map<String, String> tempMap = fieldMap.computeIfAbsent(entityName, key -> Maps.newHashMapWithExpectedSize(4));
            // Unknown names give no entity and are skipped; fieldMap still receives an entry under
            // a null key first.
            if (StringUtils.isEmpty(entityName)) {
                continue;
            }
            //taxperson 为人员信息中人员字段(itc_taxperson)
            if ("itc_taxfile".equals(entityName) && selectProperty.contains("taxperson")) {
                Set<String> set = map.computeIfAbsent(entityName, key -> Sets.newHashSetWithExpectedSize(8));
                String replace = selectProperty.replace("taxperson", "person");
                set.add(replace);
                tempMap.put(selectProperty, replace);
            } else {
                Set<String> set = map.computeIfAbsent(entityName, key -> Sets.newHashSetWithExpectedSize(8));
                //处理 fieldName.xxxx
                if (selectProperty.contains(".") && BASE_DATASET.contains(selectProperty.substring(0,
                    selectProperty.indexOf('.')))) {
                    // The part after the first dot is the field inside that entity:
                    // "bankcard.number" selects "number" from itc_bankcard.
                    String substring = selectProperty.substring(selectProperty.indexOf('.') + 1);
                    tempMap.put(selectProperty, substring);
                    set.add(substring);
                } else if (BASE_DATASET.contains(selectProperty)) {
                    // The bare name is looked up among the fields of itc_taxdatabasic and must be
                    // a basedata property, whose complex type supplies the property names to
                    // select.
                    IDataEntityProperty iDataEntityProperty = fields.get(selectProperty);
                    IDataEntityType complexType = ((BasedataProp) iDataEntityProperty).getComplexType();
                    DataEntityPropertyCollection properties = complexType.getProperties();
                    for (IDataEntityProperty property : properties) {
                        set.add(property.getName());
                    }
                    tempMap.put(selectProperty, selectProperty);
                } else {
                    // Paths such as "percre.name" are selected unchanged from the tax file and
                    // keyed by the same path.
                    set.add(selectProperty);
                    tempMap.put(selectProperty, selectProperty);
                }
            }
        }
        return map;
    }

}
