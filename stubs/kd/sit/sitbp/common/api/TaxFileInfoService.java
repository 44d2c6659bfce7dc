// Stand-in for the SIT base's TaxFileInfoService: one provider of the properties of a tax file or of one of its sub-infos, found by entity number.
package kd.sit.sitbp.common.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.model.DateRange;

public interface TaxFileInfoService {

    String generaName();

    String entityNumber();

    Map<String, Set<String>> relatedEntityNumber();

    String supportAppId();

    /**
     * Whether the info hangs under the tax file (its props are routed to it).
     */
    boolean isSubInfo();

    /**
     * The exposed names always read with the info.
     */
    Set<String> getKeyFields();

    /**
     * Exposed name to property path of the entity.
     */
    Map<String, String> getPropMapping();

    /**
     * File boid to the version of the info valid on that file's date.
     */
    Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> taxFileBoIdAndBsed, Set<String> props);

    /**
     * File boid to the id of the latest version of the info in the range.
     */
    Map<Long, Long> latestVersions(List<Long> taxFileBoIds, DateRange dateRange);

    /**
     * Fills each file's entry of data (by boid or by version id) with the props of the info valid for that file.
     */
    void gatherInfoOf(Map<Long, Map<String, Object>> data, Map<Long, List<DynamicObject>> fileVersions,
                      Map<String, String> props, TaxPeriodEntity period, boolean useBoId);
}
