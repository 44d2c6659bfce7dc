/*
 * Mutable bean pairing a tax file id with the list of tax data records grouped under it. The list
 * reference is stored as given, so later changes the caller makes to that list show through the
 * getter.
 */
package kd.sit.itc.business.common.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataPersonGroup {

    private Long taxFileId;

    private List<DynamicObject> taxDatas;

    public TaxDataPersonGroup(Long taxFileId, List<DynamicObject> taxDatas) {
        this.taxFileId = taxFileId;
        this.taxDatas = taxDatas;
    }

    public Long getTaxFileId() {
        return taxFileId;
    }

    public void setTaxFileId(Long taxFileId) {
        this.taxFileId = taxFileId;
    }

    public List<DynamicObject> getTaxDatas() {
        return taxDatas;
    }

    public void setTaxDatas(List<DynamicObject> taxDatas) {
        this.taxDatas = taxDatas;
    }
}
