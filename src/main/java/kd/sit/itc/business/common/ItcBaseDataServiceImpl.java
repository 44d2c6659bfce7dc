/*
 * Looks up number-to-name pairs for the requested base-data kinds and returns them in a success
 * result, keyed by country and kind. Only kinds listed in the static PROP_MAPPING are queried;
 * each maps to an entity whose records are read in ascending number order. A null or empty request
 * returns an error result with an empty data map.
 */
package kd.sit.itc.business.common;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.api.ItcBaseDataService;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections.CollectionUtils;

public class ItcBaseDataServiceImpl implements ItcBaseDataService {

    @Override
    public Map<String, Object> findBaseData(long countryId, List<String> dataProps) {
        // A null or empty list is rejected before any query is made.
        if (CollectionUtils.isEmpty(dataProps)) {
            String msg = ResManager.loadKDString("参数不完整", "HSASService_03", "sit-itc-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, Maps.newHashMap());
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        // The table is put into the result before it is filled, so the entries added later appear
        // in the returned map.
        HashBasedTable<Long, String, LinkedHashMap<String, String>> baseData = HashBasedTable.create();
        result.put("success", Boolean.TRUE);
        result.put("data", baseData);
        result.put("status", 200);
        for (String dataProp : dataProps) {
            // Kinds missing from PROP_MAPPING are skipped without error and get no cell in the
            // table.
            String entityName = PROP_MAPPING.get(dataProp);
            if (StringUtils.isEmpty(entityName)) {
                continue;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
            // No filter is applied, so every record of the mapped entity is read whatever
            // countryId is; countryId serves only as the row key.
            DynamicObject[] query = helper.query("number,name", new QFilter[]{}, "number asc");
            // A kind repeated in the list finds its earlier cell here and is queried again into
            // the same map.
            LinkedHashMap<String, String> valueMap = baseData.get(countryId, dataProp);
            if (valueMap == null) {
                valueMap = Maps.newLinkedHashMap();
            }
            for (DynamicObject object : query) {
                // The LinkedHashMap keeps the ascending number order; if a number repeats, its
                // last name wins.
                valueMap.put(object.getString("number"), object.getString("name"));
            }
            baseData.put(countryId, dataProp, valueMap);
        }
        return result;
    }


    private static final Log LOGGER = LogFactory.getLog(ItcBaseDataServiceImpl.class);
    /**
     * Maps the requested kind names to the entity names queried; only these two kinds are
     * supported.
     */
    private static final Map<String, String> PROP_MAPPING = new HashMap<>(16);

    static {
        PROP_MAPPING.put("taxpayertype", "itc_taxpayertype");
        PROP_MAPPING.put("emptype", "itc_emptype");
    }

}
