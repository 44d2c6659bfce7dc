// Stand-in for the SIT base's SitBaseUtil: fills the system fields (creator, modifier and their times) of a record, where its entity has them.
package kd.sit.sitbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class SitBaseUtil {

    public static void initSystemProp(DynamicObject object) {
        Date now = new Date();
        setIfPresent(object, "creator", RequestContext.get().getCurrUserId());
        setIfPresent(object, "createtime", now);
        initSystemProp4Update(object);
    }

    public static void initSystemProp4Update(DynamicObject object) {
        setIfPresent(object, "modifier", RequestContext.get().getCurrUserId());
        setIfPresent(object, "modifytime", new Date());
    }

    private static void setIfPresent(DynamicObject object, String field, Object value) {
        if (object.getDataEntityType().getProperty(field) != null) {
            object.set(field, value);
        }
    }
}
