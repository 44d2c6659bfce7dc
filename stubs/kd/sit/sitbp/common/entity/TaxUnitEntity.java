// Stand-in for the SIT base's TaxUnitEntity: a tax unit (hbss_taxunit) of a tax task.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxUnitEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public TaxUnitEntity(DynamicObject taxUnit) {
        this.name = taxUnit.getString("name");
    }

    public String localName() {
        return name;
    }
}
