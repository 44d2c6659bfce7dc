/*
 * Checks the SDK tax data query service, found through ServiceLoader, against one tax file with
 * its person, employment, contact, one basic record and three tax data rows. The test covers
 * queries by filter and by id, item values, fields of the basic record, and the current file,
 * person, employment and contact of a file.
 */
package kd.sit.itc.business.sdkservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Seeds;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.sdk.sit.itc.business.tax.data.TaxDataQueryService;

class TaxDataQueryServiceImplTest {

    @Test
    void taxDataAndPersonInfosAreReadForSdkCallers() {
        Seeds.load("{'hrpi_person': [{'id': 502, 'name': '李四'}],"
                + "'itc_taxfile': [{'id': 800, 'boid': 800, 'number': 'F2', 'person': 502, 'status': 'C', 'iscurrentversion': true, 'bsed': '2024-01-01'}],"
                + "'itc_employment': [{'id': 901, 'boid': 900, 'taxfile': 800, 'status': 'C', 'emptype': 21, 'bsed': '2024-01-01'}],"
                + "'itc_taxcontact': [{'id': 951, 'boid': 950, 'taxfile': 800, 'status': 'C', 'taxpayernum': 'T1'}],"
                + "'itc_taxdatabasic': [{'id': 30, 'taxfile': 800, 'srcrefnum': '1'}],"
                + "'itc_taxdata': [{'id': 20, 'taxfile': 800, 'taxdatabasic': 30, 'status': 'C',"
                + "   'entryentity': [{'taxitem': 5, 'itemvalue': 100, 'calvalue': 90}, {'taxitem': 6, 'itemvalue': 1}]},"
                + " {'id': 21, 'taxfile': 800, 'status': 'E'}, {'id': 22, 'taxfile': 800, 'status': 'C'}]}");
        // iterator().next() takes the first registered implementation and throws
        // NoSuchElementException when none is registered.
        TaxDataQueryService service = ServiceLoader.load(TaxDataQueryService.class).iterator().next();

        List<QFilter> filters = new ArrayList<>(Collections.singletonList(new QFilter("taxfile", "=", 800L)));
        DynamicObjectCollection list = service.queryTaxDataList(new ArrayList<>(Collections.singletonList("taxfile")), filters, null, false);
        // Row 21, which has status E, is left out, and the rest come back as 22 then 20. The
        // caller's filter list still holds one filter afterwards, so the service adds none of its
        // own to it.
        assertEquals(Arrays.asList(22L, 20L), Arrays.asList(list.get(0).getLong("id"), list.get(1).getLong("id")));
        assertEquals(1, filters.size());
        DynamicObjectCollection byId = service.queryTaxDataListById(new ArrayList<>(Collections.singletonList("taxfile.number")),
                Arrays.asList(20L, 21L), "id", true);
        // Both requested ids come back, including row 21 with status E, and taxfile.number is read
        // through the file reference.
        assertEquals("F2", byId.get(1).getString("taxfile.number"));

        Map<Long, Map<Long, String>> items = service.queryTaxDataItems(Collections.singletonList(20L), Collections.singletonList(5L), false);
        // Item 5 of row 20 reads as its calvalue 90, not its itemvalue 100, and comes back as a
        // string; item 6 was not asked for.
        assertEquals(Collections.singletonMap(5L, "90"), items.get(20L));
        // srcrefnum comes from basic record 30, which row 20 links to through taxdatabasic.
        assertEquals("1", service.queryHisPersonInfos(Collections.singletonList(20L), Collections.singletonList("srcrefnum")).get(20L).get("srcrefnum"));

        // A bare taxcontact returns the whole contact record, while prefixed names return single
        // fields of the file, person and employment.
        Map<String, Object> current = service.queryCurrentPersonInfos(Collections.singletonList(800L),
                Arrays.asList("taxfile.number", "taxperson.name", "employment.emptype", "taxcontact")).get(800L);
        assertEquals("F2", current.get("taxfile.number"));
        assertEquals("李四", current.get("taxperson.name"));
        assertEquals(21L, Values.toLong(current.get("employment.emptype")));
        assertEquals("T1", ((DynamicObject) current.get("taxcontact")).getString("taxpayernum"));
    }
}
