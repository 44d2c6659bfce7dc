/*
 * Supplies a DynamicObject filter whose accept method returns true for every object it is given,
 * whatever constructor arguments were passed.
 */
package kd.sit.itc.business.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.DataFilter;

public class TaxDataItemFilter implements DataFilter<DynamicObject> {

    public TaxDataItemFilter(long categoryId, long groupId) {

    }

    @Override
    public boolean accept(DynamicObject prop) {
        return true;
    }

}
