// Stand-in for the Cosmic platform's BusinessDataWriter: saves records into the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.DataStore;

public class BusinessDataWriter {

    public static Object[] save(IDataEntityType type, Object[] objects) {
        for (Object object : objects) {
            DataStore.save((DynamicObject) object);
        }
        return objects;
    }
}
