// Stand-in for the SIT base's TaxDataWrapper: one person's tax data of a task: the basic record and its category records (by income category id) with their items.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataWrapper {

    private final DynamicObject basicData;

    private final Map<Long, DynamicObject> categoryData = new LinkedHashMap<>();

    private final Map<String, DynamicObject> items = new HashMap<>();

    public TaxDataWrapper(DynamicObject basicData) {
        this.basicData = basicData;
    }

    public DynamicObject getBasicData() {
        return basicData;
    }

    public Object getBasicProp(String prop) {
        return basicData.get(prop);
    }

    public void setBasicProp(String prop, Object value) {
        basicData.set(prop, value);
    }

    public Map<Long, DynamicObject> getCategoryData() {
        return categoryData;
    }

    public DynamicObject getCategory(Long categoryId) {
        return categoryData.get(categoryId);
    }

    public void addCategoryData(DynamicObject category) {
        long categoryId = category.getLong("taxcategory.id");
        categoryData.put(categoryId, category);
        for (DynamicObject item : category.getDynamicObjectCollection("entryentity")) {
            addItem(item, categoryId);
        }
    }

    public DynamicObject getItem(long taxItemId, Long categoryId) {
        return items.get(categoryId + "_" + taxItemId);
    }

    public void addItem(DynamicObject item, Long categoryId) {
        items.put(categoryId + "_" + item.getLong("taxitem.id"), item);
    }

    /**
     * Empties the items of every category.
     */
    public void clearItems() {
        for (DynamicObject category : categoryData.values()) {
            category.getDynamicObjectCollection("entryentity").clear();
        }
        items.clear();
    }
}
