/*
 * Wraps one category record so callers can read its own fields and the values of its item entries
 * through a single getValue call. The constructor indexes the entryentity rows by their taxitem id
 * once, and getValue sends names starting with it_ to that index and all other names to the record
 * itself.
 */
package kd.sit.itc.business.common.model;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 他月数据项目封装类
 */
public class TaxDataItemWrapper {

    /**
     * 值属性名称
     */
    private final String itemValuePropName;

    /**
     * 他月情形数据
     */
    private final DynamicObject categoryData;

    /**
     * 他月基础情形数据项目数据键值对
     * key:他月基础情形数据项目ID
     * value:他月基础情形数据项目数据
     */
    private final Map<Long, DynamicObject> itemData;

    /**
     * Builds the item index. If the record's type has no entryentity property, or that collection
     * is empty, the index stays an empty map, so lookups return null instead of failing.
     */
    public TaxDataItemWrapper(DynamicObject categoryData, String itemValuePropName) {
        this.categoryData = categoryData;
        this.itemValuePropName = itemValuePropName;
        if (categoryData.getDataEntityType().getProperties().get("entryentity") == null) {
            itemData = new HashMap<>(0);
            return;
        }
        DynamicObjectCollection entryEntity = categoryData.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            itemData = new HashMap<>(0);
            return;
        }
        itemData = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            // Rows that share a taxitem id overwrite each other, so the last row in collection
            // order wins.
            itemData.put(entry.getLong("taxitem.id"), entry);
        }
    }

    public DynamicObject getItemData(Long itemId) {
        return itemData.get(itemId);
    }

    public Object getValue(String prop) {
        // Names of the form it_<id> address an item entry. For example, it_1001 drops the
        // three-character prefix, converts 1001 to a Long and returns that entry's value under
        // itemValuePropName. An id with no entry yields null.
        if (prop.startsWith("it_")) {
            Long itemId = (Long) BaseDataConverter.convert(prop.substring(3), Long.class);
            DynamicObject itemData = getItemData(itemId);
            if (itemData != null) {
                return itemData.get(itemValuePropName);
            } else {
                return null;
            }
        } else {
            return categoryData.get(prop);
        }
    }
}
