// Stand-in for the Cosmic platform's DB: ids from the one id sequence of the in-memory store (the SQL itself runs through kd.bos.host.Database).
package kd.bos.db;

import kd.bos.host.DataStore;

public class DB {

    public static long genLongId(String tableName) {
        return DataStore.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return DataStore.nextIds(count);
    }
}
