// Stand-in for the SIT base's TaxFileInfoService: a provider of one kind of tax file information (an entity versioned per tax file), registered through ServiceLoader.
package kd.sit.sitbp.common.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TaxFileInfoService {

    String entityNumber();

    String supportAppId();

    /**
     * The version valid in the period for each tax file boid: boid to version id.
     */
    Map<Long, Long> findLatestVersionByFileBoIdsAndDate(List<Long> fileBoIds, Date startDate, Date endDate);
}
