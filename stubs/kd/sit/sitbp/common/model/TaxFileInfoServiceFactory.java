// Stand-in for the SIT base's TaxFileInfoServiceFactory: the tax file information providers registered through ServiceLoader.
package kd.sit.sitbp.common.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.sit.sitbp.common.api.TaxFileInfoService;

public class TaxFileInfoServiceFactory {

    /**
     * For each provider of the app: entity number ("itc_<prop>") to the version valid in the period per tax file boid.
     */
    public static Map<String, Map<Long, Long>> findLatestVersionByFileBoIdsAndDate(String appId, List<Long> fileBoIds,
                                                                                   Date startDate, Date endDate) {
        Map<String, Map<Long, Long>> result = new HashMap<>(8);
        for (TaxFileInfoService service : ServiceLoader.load(TaxFileInfoService.class)) {
            if (appId.equals(service.supportAppId())) {
                Map<Long, Long> versions = service.findLatestVersionByFileBoIdsAndDate(fileBoIds, startDate, endDate);
                if (versions != null && !versions.isEmpty()) {
                    result.put(service.entityNumber(), versions);
                }
            }
        }
        return result;
    }
}
