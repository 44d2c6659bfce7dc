// Stand-in for the SIT base's TaxItemEntity: a tax item read from sitbs_taxitem.
package kd.sit.sitbp.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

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
