// Stand-in for the SIT base's SITBaseDataHelper: the select list of every field of an entity.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class SITBaseDataHelper {

    public static String getSelectProperties(String entityNumber) {
        List<String> props = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (!(property instanceof EntryProp)) {
                props.add(property.getName());
            }
        }
        return String.join(",", props);
    }
}
