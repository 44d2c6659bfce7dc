// Stand-in for the SIT base's TaxGroupEntity: a group of income categories (sitbs_taxgroup) with its taxpayer type.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class TaxGroupEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final Long taxpayerTypeId;

    private final ILocaleString name;

    public TaxGroupEntity(DynamicObject group) {
        this.id = group.getLong("id");
        this.taxpayerTypeId = group.getLong("taxpayertype.id");
        this.name = group.getLocaleString("name");
    }

    public Long getId() {
        return id;
    }

    public Long getTaxpayerTypeId() {
        return taxpayerTypeId;
    }

    public ILocaleString getNameLocaleString() {
        return name;
    }
}
