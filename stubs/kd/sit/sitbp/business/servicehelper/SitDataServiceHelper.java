// Stand-in for the SIT base's SitDataServiceHelper: queries described by a PropertiesQueryInfo, on the in-memory store.
package kd.sit.sitbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public class SitDataServiceHelper {

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return commonQuery(info, filters, null);
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters, String orderBy) {
        return Query.find(info.getEntityNumber(), filters, orderBy, -1).toArray(new DynamicObject[0]);
    }
}
