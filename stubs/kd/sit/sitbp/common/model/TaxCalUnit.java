// Stand-in for the SIT base's TaxCalUnit: what is calculated together for one tax file: its tax data and its source data by source basic record, with extra parameters.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCalUnit {

    private final Map<String, Object> extraParams = new HashMap<>(8);

    private TaxDataWrapper taxData;

    private final Map<String, TaxDataWrapper> taxRawDataMap = new LinkedHashMap<>();

    private final Set<Long> catIds = new LinkedHashSet<>();

    public void setExtraParam(String key, Object value) {
        extraParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtraParam(String key) {
        return (T) extraParams.get(key);
    }

    public void setTaxDataBasic(DynamicObject taxDataBasic) {
        this.taxData = new TaxDataWrapper(taxDataBasic);
    }

    public TaxDataWrapper getTaxData() {
        return taxData;
    }

    public void setTaxData(TaxDataWrapper taxData) {
        this.taxData = taxData;
    }

    public void addTaxData(DynamicObject taxData) {
        this.taxData.addCategoryData(taxData);
    }

    public void addTaxRawDataBasic(DynamicObject taxRawDataBasic) {
        taxRawDataMap.put(taxRawDataBasic.getString("id"), new TaxDataWrapper(taxRawDataBasic));
    }

    public void addTaxRawData(DynamicObject taxRawData) {
        TaxDataWrapper wrapper = taxRawDataMap.get(String.valueOf(taxRawData.getLong("taxdatabasic.id")));
        if (wrapper != null) {
            wrapper.addCategoryData(taxRawData);
        }
    }

    public void addCatIds(long catId) {
        catIds.add(catId);
    }

    public Map<String, TaxDataWrapper> getTaxRawDataMap() {
        return taxRawDataMap;
    }
}
