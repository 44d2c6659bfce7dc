// Stand-in for the Cosmic platform's BusinessDataServiceHelper: loads pages of records from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> all = Query.find(entity, filters, orderBy, -1);
        int from = Math.min(pageIndex * pageSize, all.size());
        return all.subList(from, Math.min(from + pageSize, all.size())).toArray(new DynamicObject[0]);
    }
}
