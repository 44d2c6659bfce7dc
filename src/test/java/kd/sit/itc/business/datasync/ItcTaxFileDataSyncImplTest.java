/*
 * Drives the tax file data sync with a hand-built pair of maps for one person and checks what it
 * writes to the store. The first map holds the flow type and, for each entity, the fields to copy.
 * The second holds one rule object each for the tax file and the employment record, plus the
 * employee and person records as API data. Flow type 1 creates an audited file with its
 * employment; flow type 2 changes the existing ones and refuses a new org.
 */
package kd.sit.itc.business.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Seeds;
import kd.bos.host.Values;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

@SuppressWarnings("unchecked")
class ItcTaxFileDataSyncImplTest {

    /**
     * input() reads employee 90 and person 502 from the store, so PERSON must be seeded before
     * input() is called.
     */
    static final String PERSON = "'hrpi_person': [{'id': 502, 'number': 'P2', 'name': '李四'}],"
            + "'hsas_employee': [{'id': 90, 'person': 502, 'empnumber': 'E2', 'iscurrentversion': true}]";

    /**
     * Returns the common and task maps as a two-element array, matching the two arguments
     * handleData takes.
     */
    static Map<String, Object>[] input(String flowType, long org) {
        DynamicObject file = new HRBaseServiceHelper("itc_taxfile").generateEmptyDynamicObject();
        file.set("org", org);
        file.set("taxunit", 300L);
        file.set("taxstatus", "1");
        file.set("bsed", Values.toDate("2024-07-01"));
        DynamicObject employment = new HRBaseServiceHelper("itc_employment").generateEmptyDynamicObject();
        employment.set("emptype", 21L);
        employment.set("empdate", Values.toDate("2024-07-01"));
        Map<String, Object> common = new HashMap<>();
        common.put("flowType", flowType);
        Map<String, Object> fields = new HashMap<>();
        fields.put("itc_taxfile", Arrays.asList("org", "taxunit", "taxstatus", "bsed"));
        fields.put("itc_employment", Arrays.asList("emptype", "empdate"));
        common.put("collaFields", fields);
        Map<String, Object> rules = new HashMap<>();
        rules.put("itc_taxfile", Collections.singletonList(file));
        rules.put("itc_employment", Collections.singletonList(employment));
        Map<String, Object> api = new HashMap<>();
        api.put("hsas_employee", Collections.singletonList(DataStore.load("hsas_employee", 90L)));
        // The person record is passed under hsas_personhr although it is loaded from hrpi_person.
        api.put("hsas_personhr", Collections.singletonList(DataStore.load("hrpi_person", 502L)));
        Map<String, Object> task = new HashMap<>();
        task.put("fieldRule", rules);
        task.put("apiDataList", api);
        return new Map[]{common, task};
    }

    @Test
    void newPayrollPersonGetsASubmittedAndAuditedFile() {
        Seeds.load("{" + PERSON + "}");
        Map<String, Object>[] in = input("1", 100L);
        Map<String, Object> result = BaseDataSync.getService("ITC_TAXFILE_DATASYNC").handleData(in[0], in[1]);

        assertEquals(200, result.get("code"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        long fileId = (Long) data.get("itcTaxFileBoId");
        // fileRelaMap ties person 502 to the new file, whose id also comes back as itcTaxFileBoId.
        assertEquals(Collections.singletonMap(502L, fileId), data.get("fileRelaMap"));
        DynamicObject file = DataStore.load("itc_taxfile", fileId);
        // The file is stored with status C, the rule's org and tax region 1000001, which the rule
        // never set.
        assertEquals("C", file.getString("status"));
        assertEquals(100L, file.getLong("org.id"));
        assertEquals(1000001L, file.getLong("taxregion.id"));
        // executeResult lists the tax file first, as NEW, and then the employment. The employment
        // points at the new file and takes emptype 21 from the rule.
        List<Map<String, Object>> executed = (List<Map<String, Object>>) result.get("executeResult");
        assertEquals("itc_taxfile", executed.get(0).get("entityNumber"));
        assertEquals("NEW", executed.get(0).get("type"));
        DynamicObject employment = DataStore.load("itc_employment", executed.get(1).get("dataId"));
        assertEquals(fileId, employment.getLong("taxfile.id"));
        assertEquals(21L, employment.getLong("emptype.id"));
    }

    @Test
    void changeUpdatesTheAuditedFileAndItsEmploymentButNotItsOrg() {
        // An audited current file 800 and an employment 900 with emptype 22 already exist for the
        // person.
        Seeds.load("{" + PERSON + ", 'itc_taxfile': [{'id': 800, 'boid': 800, 'number': 'F2', 'person': 502, 'org': 100, 'taxunit': 300,"
                + " 'status': 'C', 'iscurrentversion': true, 'taxstatus': '1'}],"
                + "'itc_employment': [{'id': 900, 'boid': 900, 'taxfile': 800, 'status': 'C', 'iscurrentversion': true, 'emptype': 22}]}");
        Map<String, Object>[] in = input("2", 100L);
        Map<String, Object> result = BaseDataSync.getService("ITC_TAXFILE_DATASYNC").handleData(in[0], in[1]);

        assertEquals(200, result.get("code"));
        List<Map<String, Object>> executed = (List<Map<String, Object>>) result.get("executeResult");
        // Both records are reported, file first. The file takes the rule's bsed and the employment
        // takes emptype 21, yet the employment's empdate stays null although empdate is listed in
        // collaFields.
        assertEquals(Arrays.asList("itc_taxfile", "itc_employment"), Arrays.asList(executed.get(0).get("entityNumber"), executed.get(1).get("entityNumber")));
        assertEquals("CHANGE", executed.get(1).get("type"));
        assertEquals(Values.toDate("2024-07-01"), DataStore.load("itc_taxfile", 800L).getDate("bsed"));
        DynamicObject employment = DataStore.load("itc_employment", 900L);
        assertEquals(21L, employment.getLong("emptype.id"));
        assertNull(employment.getDate("empdate"));

        in = input("2", 101L);
        // The same input with org 101 instead of the stored 100 makes the whole call return code
        // 500, with a message that the org field may not be changed.
        result = BaseDataSync.getService("ITC_TAXFILE_DATASYNC").handleData(in[0], in[1]);
        assertEquals(500, result.get("code"));
        assertEquals("字段“个税管理组织”禁止修改。", result.get("errorMsg"));
    }
}
