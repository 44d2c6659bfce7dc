// Stand-in for the SIT base's TaxDataSrcGroup: one tax data record with its source data, keyed by the given key generator.
package kd.sit.sitbp.common.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.api.KeyGenerator;

public class TaxDataSrcGroup<K, V> {

    private final V taxData;

    private final KeyGenerator<K, V> keyGenerator;

    private final Map<K, V> srcDataMap = new LinkedHashMap<>();

    public TaxDataSrcGroup(V taxData, KeyGenerator<K, V> keyGenerator) {
        this.taxData = taxData;
        this.keyGenerator = keyGenerator;
    }

    public TaxDataSrcGroup(V taxData, List<V> srcDataList, KeyGenerator<K, V> keyGenerator) {
        this(taxData, keyGenerator);
        for (V srcData : srcDataList) {
            addTaxSrcData(srcData);
        }
    }

    public V getTaxData() {
        return taxData;
    }

    public Map<K, V> getSrcDataMap() {
        return srcDataMap;
    }

    public void addTaxSrcData(V srcData) {
        srcDataMap.put(keyGenerator.genKey(srcData), srcData);
    }
}
