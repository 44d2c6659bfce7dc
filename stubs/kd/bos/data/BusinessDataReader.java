// Stand-in for the Cosmic platform's BusinessDataReader: loads a record of a type from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.load(type.getName(), pk);
    }
}
