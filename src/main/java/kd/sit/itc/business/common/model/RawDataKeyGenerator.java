/*
 * Builds a string key for a tax source record by reading the rawdatakey field of its taxdatabasic
 * reference, through one shared stateless instance.
 */
package kd.sit.itc.business.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.KeyGenerator;

public class RawDataKeyGenerator implements KeyGenerator<String, DynamicObject> {

    public static final RawDataKeyGenerator INSTANCE = new RawDataKeyGenerator();

    @Override
    public String genKey(DynamicObject taxSrcData) {
        return taxSrcData.getString("taxdatabasic.rawdatakey");
    }
}
