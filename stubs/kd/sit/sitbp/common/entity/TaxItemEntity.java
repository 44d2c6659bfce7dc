// Stand-in for the SIT base's TaxItemEntity: a tax item read from sitbs_taxitem.
package kd.sit.sitbp.common.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class TaxItemEntity {

    private final DynamicObject data;

    private TaxItemEntity(DynamicObject data) {
        this.data = data;
    }

    public static TaxItemEntity newInstance(DynamicObject data) {
        return new TaxItemEntity(data);
    }

    public Long getId() {
        return data.getLong("id");
    }

    /**
     * The item's name per language.
     */
    public Map<String, String> getName() {
        return data.getLocaleString("name") instanceof LocaleString ? (LocaleString) data.getLocaleString("name")
                : new LocaleString(data.getString("name"));
    }

    /**
     * The tax categories the item belongs to.
     */
    public List<Long> getCategories() {
        List<Long> categories = new ArrayList<>();
        for (DynamicObject category : data.getDynamicObjectCollection("taxcategories")) {
            categories.add(category.getLong("fbasedataid"));
        }
        return categories;
    }

    public long getCaltaxtypeId() {
        return data.getLong("caltaxtype.id");
    }

    public boolean isIncomeItem() {
        return data.getBoolean("incomeitem");
    }

    public int getDataPrecisionScale() {
        return data.getInt("dataprecision.scale");
    }

    public long getDataRoundId() {
        return data.getLong("dataround.id");
    }

    public long getDatatypeId() {
        return data.getLong("datatype.id");
    }
}
