/*
 * Calls findBaseData through the generic service invoker and checks the result map. On success,
 * the data is a table keyed by the passed id and property name, whose cells map numbers to names
 * in number order. With an empty property list, the call fails with an empty data map.
 */
package kd.sit.itc.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.collect.Table;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Seeds;
import kd.sit.sitbp.common.util.SITMServiceUtils;

class ItcBaseDataServiceImplTest {

    @BeforeEach
    void seed() {
        // Payer types are seeded B before A, so the order assertion can pass only if the service
        // sorts them by number.
        Seeds.load("{'itc_taxpayertype': [{'id': 11, 'number': 'B', 'name': '非居民'}, {'id': 12, 'number': 'A', 'name': '居民'}],"
                + "'itc_emptype': [{'id': 21, 'number': '2', 'name': '雇员'}]}");
    }

    @Test
    @SuppressWarnings("unchecked")
    void findBaseDataReadsEachKnownPropInNumberOrder() {
        Map<String, Object> result = (Map<String, Object>) SITMServiceUtils.invokeSITService("itc", "ItcBaseDataService",
                "findBaseData", 7L, Arrays.asList("taxpayertype", "unknown", "emptype"));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(200, result.get("status"));
        Table<Long, String, LinkedHashMap<String, String>> data = (Table<Long, String, LinkedHashMap<String, String>>) result.get("data");
        // The cell for id 7 lists A before B, the reverse of seed order, and the unknown property
        // gets no column instead of failing the call.
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(data.get(7L, "taxpayertype").keySet().toArray()));
        assertEquals("居民", data.get(7L, "taxpayertype").get("A"));
        assertEquals("雇员", data.get(7L, "emptype").get("2"));
        assertFalse(data.containsColumn("unknown"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void findBaseDataWithoutPropsFails() {
        Map<String, Object> result = (Map<String, Object>) SITMServiceUtils.invokeSITService("itc", "ItcBaseDataService",
                "findBaseData", 7L, Collections.emptyList());
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("参数不完整", result.get("message"));
        assertTrue(((Map<?, ?>) result.get("data")).isEmpty());
    }
}
