// Stand-in for the Cosmic platform's ORM: ids from the one id sequence of the in-memory store.
package kd.bos.orm;

import kd.bos.host.DataStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        return DataStore.nextIds(count);
    }
}
