/*
 * Service contract that returns base-data lookups for a country, with a default name() that yields
 * this interface's simple class name.
 */
package kd.sit.itc.business.api;

import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.api.BizService;

public interface ItcBaseDataService extends BizService {

    public default String name() {
        return ItcBaseDataService.class.getSimpleName();
    }

    /**
     * @Description 获取基础数据
     * @Param countryId 国家id
     * @Param dataProps 要查询基础数据的类型
     */
    Map<String, Object> findBaseData(long countryId, List<String> dataProps);

}
