// Stand-in for the Cosmic platform's ExportLogHelper: creates an export log record (bos_exportlog) in the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;

public class ExportLogHelper {

    public static Object create(String cacheKey, String name, int total, String type) {
        DynamicObject log = (DynamicObject) EntityMetadataCache.getDataEntityType("bos_exportlog").createInstance();
        log.set("name", name);
        log.set("total", total);
        log.set("type", type);
        log.set("exportstatus", "0");
        return DataStore.save(log).getPkValue();
    }
}
