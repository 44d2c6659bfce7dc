/*
 * Creates and updates "bos_importlog" records that track one import run. create saves a new record
 * and returns its primary key. logAll and append take that key, reload the record, change it and
 * save it again, so create must be called first.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * @description 日志帮助类
 */
public class TaxResultImportLogHelper {

    public static final String ENTITYNAME = "bos_importlog";

    private TaxResultImportLogHelper() {

    }

    /**
     * @param billno - 日志号码
     * @param name - 日志名称
     * @param calTaskId - 业务数据：核算任务id <br>
     * @return 日志对象的id
     */
    public static Object create(String billno, String name, long calTaskId) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        DynamicObject dyn = (DynamicObject)objType.createInstance();
        dyn.set("billno", billno);
        dyn.set("name", name);
        dyn.set("caltask", calTaskId);
        // A new log starts with bill status "C" and import status "0". logAll later moves the
        // import status to "1".
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", new Date());
        // save returns the saved objects, and the first one carries the generated primary key that
        // is returned to the caller.
        dyn = (DynamicObject)BusinessDataWriter.save(objType, new Object[] {dyn})[0];
        return dyn.getPkValue();
    }

    /**
     * Replaces the whole DATA text and records the final total and failed counts. creator is set
     * to the current user at finish time rather than at creation.
     */
    public static void logAll(Object pkId, String data, int total, int failed) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        DynamicObject dyn = BusinessDataReader.loadSingle(pkId, objType);
        dyn.set("DATA", data);
        dyn.set("importstatus", "1");
        dyn.set("total", total);
        dyn.set("failed", failed);
        dyn.set("modifytime", new Date());
        dyn.set("creator", RequestContext.get().getUserId());
        BusinessDataWriter.save(objType, new Object[] {dyn});
    }

    public static void append(Object pkId, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        DynamicObject dyn = BusinessDataReader.loadSingle(pkId, objType);
        // The new text is joined to the existing DATA with a single space. Each call loads and
        // saves the full record.
        dyn.set("DATA", dyn.getString("DATA") + " " + data);
        dyn.set("modifytime", new Date());
        dyn.set("modifier", RequestContext.get().getUserId());
        BusinessDataWriter.save(objType, new Object[] {dyn});
    }

}
