// Stand-in for the SIT base's TaxDataDynObjWrapper: a tax data or source data record with its items by tax item id, its net-tax formula and split cache.
package kd.sit.sitbp.common.model.algo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataDynObjWrapper {

    private final DynamicObject data;

    private final Map<Long, DynamicObject> entryMap = new LinkedHashMap<>();

    private String netTaxAlgo;

    private SplitInfo splitInfo;

    public TaxDataDynObjWrapper(DynamicObject data) {
        this.data = data;
        for (DynamicObject entry : data.getDynamicObjectCollection("entryentity")) {
            entryMap.put(entry.getLong("taxitem.id"), entry);
        }
    }

    public DynamicObject getData() {
        return data;
    }

    public Map<Long, DynamicObject> getEntryMap() {
        return entryMap;
    }

    public DynamicObject getEntry(Long taxItemId) {
        return entryMap.get(taxItemId);
    }

    public String getNetTaxAlgo() {
        return netTaxAlgo;
    }

    public void setNetTaxAlgo(String netTaxAlgo) {
        this.netTaxAlgo = netTaxAlgo;
    }

    public SplitInfo getSplitInfo() {
        return splitInfo;
    }

    public void setSplitInfo(SplitInfo splitInfo) {
        this.splitInfo = splitInfo;
    }
}
