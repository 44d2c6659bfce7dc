// Stand-in for the SIT base's TaxFileInfoServiceFactory: the apps' tax file info services (found through ServiceLoader) by entity number, with the queries that span them.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;

public class TaxFileInfoServiceFactory {

    private static final List<TaxFileInfoService> SERVICES = new ArrayList<>();

    static {
        for (TaxFileInfoService service : ServiceLoader.load(TaxFileInfoService.class)) {
            SERVICES.add(service);
        }
    }

    public static TaxFileInfoService byEntityNumber(String entityNumber) {
        for (TaxFileInfoService service : SERVICES) {
            if (service.entityNumber().equals(entityNumber)) {
                return service;
            }
        }
        return null;
    }

    private static List<TaxFileInfoService> ofApp(String appId) {
        List<TaxFileInfoService> services = new ArrayList<>();
        for (TaxFileInfoService service : SERVICES) {
            if (service.supportAppId().equals(appId)) {
                services.add(service);
            }
        }
        return services;
    }

    /**
     * Entity to (exposed name to property) for the props asked: the tax file's own first, then the sub-infos'.
     */
    public static Map<String, Map<String, String>> propGroup(Set<String> props, String appId) {
        TaxFileInfoService main = byEntityNumber(appId + "_taxfile");
        Map<String, Map<String, String>> groups = new HashMap<>();
        groups.put(main.entityNumber(), new HashMap<>());
        for (String prop : props) {
            TaxFileInfoService owner = main.getPropMapping().containsKey(prop) ? main : null;
            for (TaxFileInfoService service : ofApp(appId)) {
                if (owner == null && service.isSubInfo() && service.getPropMapping().containsKey(prop)) {
                    owner = service;
                }
            }
            if (owner != null) {
                groups.computeIfAbsent(owner.entityNumber(), key -> new HashMap<>()).put(prop, owner.getPropMapping().get(prop));
            }
        }
        return groups;
    }

    public static Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int type) {
        return keyInfo(relateIds, taxFile, false);
    }

    public static Map<String, Object> loadTaxFileKeyInfoByVid(Map<String, Object> relateIds, DynamicObject taxFile, int type) {
        return keyInfo(relateIds, taxFile, true);
    }

    /**
     * The key fields of the file and of each sub-info whose id (boid, or version id when byVid) relateIds gives by name.
     */
    private static Map<String, Object> keyInfo(Map<String, Object> relateIds, DynamicObject taxFile, boolean byVid) {
        Map<String, Object> result = new HashMap<>();
        TaxFileInfoService main = byEntityNumber(taxFile.getDataEntityType().getName());
        putKeys(result, main, taxFile);
        for (TaxFileInfoService service : ofApp(main.supportAppId())) {
            Object id = relateIds == null ? null : relateIds.get(service.generaName());
            if (!service.isSubInfo() || id == null) {
                continue;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(service.entityNumber());
            DynamicObject row = byVid || EntityMetadataCache.getDataEntityType(service.entityNumber()).getProperty("boid") == null
                    ? helper.loadSingle(id)
                    : helper.queryOne("id", new QFilter[]{new QFilter("boid", "=", id), new QFilter("iscurrentversion", "=", "1")});
            if (row != null) {
                putKeys(result, service, row);
            }
        }
        return result;
    }

    private static void putKeys(Map<String, Object> result, TaxFileInfoService service, DynamicObject row) {
        for (String key : service.getKeyFields()) {
            String prop = service.getPropMapping().get(key);
            if (prop != null) {
                Object value = row.get(prop);
                result.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
    }

    /**
     * Per group: file boid to the props asked of the group, read from the file's current version and its infos.
     */
    public static Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(String appId, Map<String, Set<Long>> idGroup,
                                                                                Map<String, Set<String>> propGroup) {
        Map<String, Map<Long, Map<String, Object>>> result = new HashMap<>();
        for (Map.Entry<String, Set<Long>> entry : idGroup.entrySet()) {
            Map<Long, Map<String, Object>> data = new HashMap<>();
            Map<Long, List<DynamicObject>> versions = new HashMap<>();
            QFilter filter = new QFilter("boid", "in", entry.getValue());
            filter.and("iscurrentversion", "=", "1").and("status", "!=", "E");
            for (DynamicObject file : new HRBaseServiceHelper(appId + "_taxfile").query("id", new QFilter[]{filter})) {
                data.put(file.getLong("boid"), new HashMap<>());
                versions.put(file.getLong("boid"), Collections.singletonList(file));
            }
            Set<String> props = propGroup.getOrDefault(entry.getKey(), Collections.emptySet());
            propGroup(props, appId).forEach((entity, group) ->
                    byEntityNumber(entity).gatherInfoOf(data, versions, group, null, true));
            result.put(entry.getKey(), data);
        }
        return result;
    }

    /**
     * Entity number ("itc_employment"...) to (file boid to the id of the latest version in the range), over every
     * info service of the app that has versions.
     */
    public static Map<String, Map<Long, Long>> findLatestVersionByFileBoIdsAndDate(String appId, List<Long> fileBoIds,
                                                                               Date startDate, Date endDate) {
        Map<String, Map<Long, Long>> result = new HashMap<>();
        for (TaxFileInfoService service : ofApp(appId)) {
            Map<Long, Long> versions = service.latestVersions(fileBoIds, new DateRange(startDate, endDate));
            if (!versions.isEmpty()) {
                result.put(service.entityNumber(), versions);
            }
        }
        return result;
    }

    /**
     * File boid to the version of the entity's info valid on that file's date.
     */
    public static Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> boIdToDate, String entity,
                                                          Set<String> props) {
        TaxFileInfoService service = byEntityNumber(entity);
        return service == null ? Collections.emptyMap() : service.getRelatedInfo(taxFileBoIds, boIdToDate, props);
    }
}
