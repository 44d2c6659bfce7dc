// Stand-in for the SIT base's TaxCategoryEntity: a tax category read from sitbs_taxcategory.
package kd.sit.sitbp.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCategoryEntity {

    private final DynamicObject data;

    private TaxCategoryEntity(DynamicObject data) {
        this.data = data;
    }

    public static TaxCategoryEntity newInstance(DynamicObject data) {
        return new TaxCategoryEntity(data);
    }

    public Long getId() {
        return data.getLong("id");
    }

    public Long getTaxpayerTypeId() {
        return data.getLong("taxpayertype.id");
    }

    public kd.bos.dataentity.entity.ILocaleString getNameLocaleString() {
        return data.getLocaleString("name");
    }

    public String getIncomeItemLocaleString() {
        return data.getString("incomeitem");
    }
}
