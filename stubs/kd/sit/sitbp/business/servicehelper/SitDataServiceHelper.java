// Stand-in for the SIT base's SitDataServiceHelper: queries described by a PropertiesQueryInfo, on the in-memory store.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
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

    /**
     * Keeps every field but the multi-language text holder.
     */
    public static final Predicate<String> DEFAULT_FILTER = prop -> !"multilanguagetext".equals(prop);

    /**
     * The props of the query info (all fields of its entity when it names none), those the filter keeps, comma separated.
     */
    public static String toQueryProperties(PropertiesQueryInfo info, Predicate<String> filter) {
        List<String> props = new ArrayList<>(info.getProps());
        if (props.isEmpty()) {
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(info.getEntityNumber()).getProperties()) {
                if (!(property instanceof EntryProp)) {
                    props.add(property.getName());
                }
            }
        }
        props.removeIf(prop -> filter != null && !filter.test(prop));
        return String.join(",", props);
    }
}
