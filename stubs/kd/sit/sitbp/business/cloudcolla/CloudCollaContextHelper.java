// Stand-in for the SIT base's CloudCollaContextHelper: the fields a cloud collaboration flow hands over ("collaFields" of the common data, per entity) and its customized results ("customizeResult", per entity and field).
package kd.sit.sitbp.business.cloudcolla;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CloudCollaContextHelper {

    private static final CloudCollaContextHelper INSTANCE = new CloudCollaContextHelper();

    public static CloudCollaContextHelper getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> entityPart(Map<String, Object> commonData, String key, String entityNumber) {
        Map<String, Object> part = commonData == null ? null : (Map<String, Object>) commonData.get(key);
        Object value = part == null ? null : part.get(entityNumber);
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    /**
     * Sets the customized results of the object's entity on it.
     */
    public void parseAndSetCustomizeResultOnlyFlowOutData(DynamicObject data, Map<String, Object> commonData) {
        entityPart(commonData, "customizeResult", data.getDataEntityType().getName()).forEach(data::set);
    }

    /**
     * Sets the customized results on the object when the record it changes exists.
     */
    public void parseAndSetCustomizeResultOnlyExistData(DynamicObject data, Map<String, Object> commonData, DynamicObject exist) {
        if (exist != null) {
            parseAndSetCustomizeResultOnlyFlowOutData(data, commonData);
        }
    }

    @SuppressWarnings("unchecked")
    public Set<String> parseCurrentCollaFields(Map<String, Object> commonData, String entityNumber) {
        Map<String, Object> part = commonData == null ? null : (Map<String, Object>) commonData.get("collaFields");
        Object fields = part == null ? null : part.get(entityNumber);
        return fields == null ? new HashSet<>() : new HashSet<>((Collection<String>) fields);
    }

    public void copyPropValue(DynamicObject source, DynamicObject target, Set<String> props) {
        for (String prop : props) {
            target.set(prop, source.get(prop));
        }
    }
}
