// Stand-in for the SIT base's SITCertCommonHelper: the app of a country (sitbs_countryapp records) and the personal tax certificates held per app and entity, kept in memory.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class SITCertCommonHelper {

    private static final Map<String, Set<Long>> CERTS = new ConcurrentHashMap<>();

    public static DynamicObject queryAppInfoByCountryId(Long countryId) {
        List<DynamicObject> found = Query.find("sitbs_countryapp", new QFilter[]{new QFilter("country.id", "=", countryId)}, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Set<Long> certs(String appId, String entityNumber) {
        return CERTS.computeIfAbsent(appId + "/" + entityNumber, key -> ConcurrentHashMap.newKeySet());
    }

    public static void updateCert(String appId, String entityNumber, List<Long> personIds) {
        certs(appId, entityNumber).addAll(personIds);
    }

    public static void releaseCert(String appId, String entityNumber, List<Long> personIds) {
        certs(appId, entityNumber).removeAll(personIds);
    }

    /**
     * success when every person holds a certificate; data lists those who do not.
     */
    public static Map<String, Object> verifyCert(String appId, String entityNumber, List<Long> personIds) {
        Set<Long> missing = new HashSet<>(personIds);
        missing.removeAll(certs(appId, entityNumber));
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", missing.isEmpty());
        result.put("data", new ArrayList<>(missing));
        return result;
    }
}
