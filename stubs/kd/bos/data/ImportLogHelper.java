// Stand-in for the Cosmic platform's ImportLogHelper: writes the outcome of an import into its log record (bos_importlog) in the in-memory store.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class ImportLogHelper {

    public static void logAll(Object logId, String data, int total, int failed) {
        DynamicObject log = DataStore.load("bos_importlog", logId);
        log.set("DATA", data);
        log.set("importstatus", "1");
        log.set("total", total);
        log.set("failed", failed);
        log.set("modifytime", new Date());
        log.set("modifier", RequestContext.get().getUserId());
        DataStore.save(log);
    }
}
