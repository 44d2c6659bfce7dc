/*
 * Calls ItcTaxFileService by name through SITMServiceUtils and checks its save, sync, query and
 * validation methods against seeded files. BASE seeds the payer and employment types, tax unit,
 * employee group and people; FILE adds tax file 800 of person 502 with a history version, three
 * employment rows and a tax contact. The cases check drafts stored with type ids resolved from
 * numbers, sync results keyed by source id, that repeated syncs of one new person keep a single
 * file, and that queries return the sub-info valid on the date asked for. The last case checks
 * that a salary file cannot link two normal files whose date ranges overlap.
 */
package kd.sit.itc.business.taxfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Seeds;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.util.SITMServiceUtils;

@SuppressWarnings("unchecked")
class ItcTaxFileServiceImplTest {

    /**
     * Employment type number '2' is id 21 and number '1' is id 22. Person 501 exists only in
     * iit_person, 502 also in hrpi_person, and 503 nowhere. The trailing comma lets FILE or
     * another table follow directly.
     */
    static final String BASE = "'itc_taxpayertype': [{'id': 11, 'number': 'A', 'status': 'C', 'enable': '1'}],"
            + "'itc_emptype': [{'id': 21, 'number': '2', 'status': 'C', 'enable': '1'}, {'id': 22, 'number': '1', 'status': 'C', 'enable': '1'}],"
            + "'hbss_taxunit': [{'id': 300, 'status': 'C', 'enable': '1'}],"
            + "'hbss_empgroup': [{'id': 400, 'status': 'C', 'enable': '1', 'bussinessfield': 107030}],"
            + "'iit_person': [{'id': 501, 'number': 'P1', 'credentialstype': 1010}, {'id': 502, 'number': 'P2', 'name': '李四', 'credentialstype': 1010}],"
            + "'hrpi_person': [{'id': 502, 'number': 'P2', 'name': '李四', 'personindexid': 77, 'iscurrentversion': true}],";

    /** File 800 of person 502: the current record and one history version; employment changes on 2024-06-01. */
    static final String FILE = "'itc_taxfile': [{'id': 800, 'boid': 800, 'number': 'F2', 'person': 502, 'org': 100, 'taxunit': 300,"
            + " 'taxregion': 1000001, 'status': 'C', 'iscurrentversion': true, 'taxstatus': '1', 'datastatus': '1', 'bsed': '2024-01-01', 'enable': '1'},"
            + " {'id': 801, 'boid': 800, 'number': 'F2', 'person': 502, 'org': 100, 'taxunit': 300, 'taxregion': 1000001,"
            + " 'status': 'C', 'iscurrentversion': false, 'taxstatus': '1', 'datastatus': '1', 'bsed': '2024-01-01'}],"
            + "'itc_employment': [{'id': 900, 'boid': 900, 'taxfile': 800, 'status': 'C', 'iscurrentversion': true, 'emptype': 22, 'bsed': '2024-06-01'},"
            + " {'id': 901, 'boid': 900, 'taxfile': 800, 'status': 'C', 'emptype': 21, 'bsed': '2024-01-01', 'bsled': '2024-05-31'},"
            + " {'id': 902, 'boid': 900, 'taxfile': 800, 'status': 'C', 'emptype': 22, 'bsed': '2024-06-01'}],"
            + "'itc_taxcontact': [{'id': 951, 'boid': 950, 'taxfile': 800, 'status': 'C', 'taxpayernum': 'T1'}]";

    /**
     * Invokes the named method of the itc application's ItcTaxFileService with the given
     * arguments, so each call goes through the service lookup and its argument handling.
     */
    static Object call(String method, Object... args) {
        return SITMServiceUtils.invokeSITService("itc", "ItcTaxFileService", method, args);
    }

    @Test
    void saveTaxFileStoresDraftFilesWithTypesResolvedByNumber() {
        // Adds user 1 to the base data.
        Seeds.load("{" + BASE + "'bos_user': [{'id': 1, 'name': 'u'}]}");
        Map<String, Object> item = new HashMap<>();
        item.put("number", "F1");
        item.put("person", 501L);
        item.put("taxunit", 300L);
        item.put("bsed", "2024-03-01");
        // Types are given by number: payer type "A" must resolve to 11 and employment type "2" to
        // 21, not to 22, whose number is "1".
        item.put("taxpayertype", "A");
        item.put("emptype", "2");
        // tmpid is a caller's key, expected back unchanged on the result row.
        item.put("tmpid", 9L);
        Map<String, Object> params = new HashMap<>();
        params.put("data", Collections.singletonList(item));
        Map<String, Object> result = (Map<String, Object>) call("saveTaxFile", params);

        Map<String, Object> row = ((List<Map<String, Object>>) result.get("data")).get(0);
        assertEquals(Boolean.TRUE, row.get("success"));
        assertEquals(9L, row.get("tmpid"));
        DynamicObject saved = DataStore.load("itc_taxfile", row.get("id"));
        // The file is saved as a draft ('A') with the resolved types in the taxpayertypetmp and
        // emptypetmp fields and bsed parsed to a date.
        assertEquals("A", saved.getString("status"));
        assertEquals(11L, saved.getLong("taxpayertypetmp.id"));
        assertEquals(21L, saved.getLong("emptypetmp.id"));
        assertEquals(Values.toDate("2024-03-01"), saved.getDate("bsed"));

        // Without data the call fails with the message 参数不完整 instead of throwing.
        Map<String, Object> empty = (Map<String, Object>) call("saveTaxFile", new HashMap<>());
        assertEquals(Boolean.FALSE, empty.get("success"));
        assertEquals("参数不完整", empty.get("message"));
    }

    /**
     * Builds one sync item for a person: file fields valid from 2024-07-01 with the given status,
     * employment type ids, and a tax contact whose payer number is "T" plus the person id, such as
     * "T502".
     */
    static Map<String, Object> syncItem(long sourceId, long person, String status) {
        Map<String, Object> file = new HashMap<>();
        file.put("employee", person);
        file.put("taxregion", 1000001L);
        file.put("taxunit", 300L);
        file.put("org", 100L);
        file.put("empgroup", 400L);
        file.put("taxstatus", "1");
        file.put("bsed", Values.toDate("2024-07-01"));
        file.put("status", status);
        Map<String, Object> employment = new HashMap<>();
        employment.put("taxpayertype", 11L);
        employment.put("emptype", 21L);
        Map<String, Object> item = new HashMap<>();
        item.put("sourceid", sourceId);
        item.put("taxfile", file);
        item.put("employment", employment);
        item.put("taxcontact", Collections.singletonMap("taxpayernum", "T" + person));
        return item;
    }

    @Test
    void synTaxFileDataCreatesNewFilesChangesAuditedOnesAndRefusesUnknownPersons() {
        Seeds.load("{" + BASE + FILE + "}");
        // Item 1 is new person 501 sent as audited, item 2 is person 502, who already has file
        // 800, and item 3 is person 503, who is not known.
        List<Map<String, Object>> items = new ArrayList<>(Arrays.asList(syncItem(1, 501, "C"), syncItem(2, 502, ""), syncItem(3, 503, "")));
        Map<String, Object> params = new HashMap<>();
        params.put("data", items);
        Map<String, Object> result = (Map<String, Object>) call("synTaxFileData", params);

        // Result rows are keyed by source id, so the checks do not depend on their order.
        Map<Object, Map<String, Object>> bySource = new HashMap<>();
        ((List<Map<String, Object>>) result.get("data")).forEach(row -> bySource.put(row.get("sourceid"), row));
        assertEquals("1", bySource.get(1L).get("operationstatus"));
        // The new file of person 501 is audited and has employment type 21.
        DynamicObject created = DataStore.load("itc_taxfile", bySource.get(1L).get("taxfileid"));
        assertEquals("C", created.getString("status"));
        assertEquals(21L, created.getLong("emptypetmp.id"));
        assertEquals("1", bySource.get(2L).get("operationstatus"));
        // Item 2 changes existing file 800, whose start date becomes 2024-07-01.
        assertEquals(800L, bySource.get(2L).get("taxfileid"));
        assertEquals(Values.toDate("2024-07-01"), DataStore.load("itc_taxfile", 800L).getDate("bsed"));
        // Person 503 is refused with status "0", error code 1020 and a message naming the emptype
        // parameter.
        assertEquals("0", bySource.get(3L).get("operationstatus"));
        assertEquals("1020", bySource.get(3L).get("errorcode"));
        assertEquals("参数 企业人（emptype）在系统中不存在匹配的人员。", bySource.get(3L).get("errormsg"));
    }

    /**
     * Two items of one new person in a call make one file, which a later call finds and changes.
     */
    @Test
    void aNewPersonSyncedTwiceKeepsOneFile() {
        // Starts with no tax file at all.
        Seeds.load("{" + BASE + "}");
        Map<String, Object> params = new HashMap<>();
        // Both items name person 501 in one call, and the case below expects them to make a single
        // file.
        params.put("data", Arrays.asList(syncItem(1, 501, "C"), syncItem(2, 501, "C")));
        call("synTaxFileData", params);
        Map<String, Object> changed = syncItem(3, 501, "C");
        ((Map<String, Object>) changed.get("taxfile")).put("bsed", Values.toDate("2024-08-01"));
        params.put("data", Collections.singletonList(changed));
        // A later call for the same person moves the start date to 2024-08-01.
        Map<String, Object> result = (Map<String, Object>) call("synTaxFileData", params);

        assertEquals("1", ((List<Map<String, Object>>) result.get("data")).get(0).get("operationstatus"));
        DynamicObject[] files = new HRBaseServiceHelper("itc_taxfile").query("id,bsed", new QFilter[]{new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        // Exactly one current file may exist, holding the later start date.
        assertEquals(1, files.length);
        assertEquals(Values.toDate("2024-08-01"), files[0].getDate("bsed"));
    }

    @Test
    void queriesReadTheFileAndTheSubInfosValidOnItsDate() {
        Seeds.load("{" + BASE + FILE + "}");
        // Asks for file 800 with fields of the file, its employment, its contact and its person.
        Map<String, Object> files = (Map<String, Object>) call("findTaxFiles", Collections.singletonList(800L),
                new HashSet<>(Arrays.asList("number", "emptype", "taxpayernum", "name")), true, true);
        Map<String, Object> file = ((Map<Long, Map<String, Object>>) files.get("data")).get(800L);
        assertEquals("F2", file.get("number"));
        // File 800 starts on 2024-01-01, inside version 901 (2024-01-01 to 2024-05-31), so the
        // type is 21 and not 22 of the current employment.
        assertEquals(21L, Values.toLong(file.get("emptype")));
        assertEquals("T1", file.get("taxpayernum"));
        // The name comes from the hrpi_person row of person 502.
        assertEquals("李四", file.get("name"));

        // A June 2024 period for the calculation match.
        TaxPeriodEntity june = new TaxPeriodEntity();
        june.setStartDate(Values.toDate("2024-06-01"));
        june.setEndDate(Values.toDate("2024-06-30"));
        Map<String, Object> cal = (Map<String, Object>) call("matchCalTaxFiles", Collections.singletonList(800L), june,
                Collections.singleton("emptype"));
        Map<String, Object> calFile = ((Map<Long, Map<String, Object>>) cal.get("data")).get(800L);
        // The match returns history version 801 of file 800 and type 22 from employment version
        // 902, valid from 2024-06-01.
        assertEquals(801L, calFile.get("id"));
        assertEquals(22L, Values.toLong(calFile.get("emptype")));

        Map<String, Object> params = new HashMap<>();
        // A "$" path asks for a field of a sub-info; with useHis set, version 801 is read as of
        // its own date and resolves to employment version 901.
        params.put("props", Collections.singletonList("employment$id"));
        params.put("data", Collections.singletonList(801L));
        params.put("useHis", 1);
        Map<String, Object> byId = (Map<String, Object>) call("findPropOfTaxFile", params);
        assertEquals(901L, ((Map<Long, Map<String, Object>>) byId.get("data")).get(801L).get("employment$id"));

        // The grouped form takes ids and fields per group key and returns results under the same
        // key, here "g".
        Map<String, Map<Long, Map<String, Object>>> grouped = (Map<String, Map<Long, Map<String, Object>>>) call("findPropOfTaxFile",
                Collections.singletonMap("g", Collections.singleton(800L)), Collections.singletonMap("g", Collections.singleton("taxpayernum")));
        assertEquals("T1", grouped.get("g").get(800L).get("taxpayernum"));

        Map<String, Object> one = (Map<String, Object>) call("findTaxFile", 800L, new HashSet<>(Collections.singleton("number")), true);
        // The single-file result is keyed by boid 800 and then by version id 801.
        assertEquals("F2", ((Map<Long, Map<Long, Map<String, Object>>>) one.get("data")).get(800L).get(801L).get("number"));

        // Files of person 502 are returned by file id, with the contact's payer number.
        Map<String, Object> ofPerson = (Map<String, Object>) call("findTaxFilesOfPerson", 502L, Collections.singleton("taxpayernum"), true, null);
        assertEquals("T1", ((Map<Long, Map<String, Object>>) ofPerson.get("data")).get(800L).get("taxpayernum"));

        DynamicObject current = DataStore.load("itc_taxfile", 800L);
        // Given employment boid 900, the key info reports the file's boid 800 and employment 900.
        Map<String, Object> keys = (Map<String, Object>) call("loadTaxFileKeyInfo", Collections.singletonMap("employment", 900L), current, 0);
        assertEquals(800L, keys.get("boid"));
        assertEquals(900L, keys.get("employment$id"));
        // By version id, employment 901 is read, which has type 21.
        Map<String, Object> byVid = (Map<String, Object>) call("loadTaxFileKeyInfoByVid", Collections.singletonMap("employment", 901L), current, 0);
        assertEquals(901L, byVid.get("employment$id"));
        assertEquals(21L, byVid.get("employment$emptype"));
    }

    @Test
    void salaryFileMayNotLinkTwoNormalFilesOverlapping() {
        // Appends file 810 (F3, 2024-05-01 to 2024-12-31) to the tax file list; the replaced text
        // matches only the end of version 801, the last tax file row.
        Seeds.load("{" + BASE + FILE.replace("'bsed': '2024-01-01'}],", "'bsed': '2024-01-01'}, {'id': 810, 'boid': 810, 'number': 'F3', 'status': 'C', 'taxstatus': '1',"
                + " 'datastatus': '1', 'bsed': '2024-05-01', 'bsled': '2024-12-31'}],") + "}");
        Map<String, Object> params = new HashMap<>();
        params.put("oldTaxFileIds", new HashSet<>(Collections.singleton(800L)));
        params.put("newTaxFileId", 810L);
        // File 800 has no end date and started on 2024-01-01, so it overlaps 810 and the call
        // fails with status 400 and a message naming F2.
        Map<String, Object> overlap = (Map<String, Object>) call("validateSalaryTaxFileRel", params);
        assertEquals(Boolean.FALSE, overlap.get("success"));
        assertEquals(400, overlap.get("status"));
        assertEquals("在同一时间段内已关联正常算税的个税档案F2，请重新选择。", overlap.get("message"));

        // With 810 as the old file and a new start of 2025-01-01, the day after 810 ends, the
        // ranges do not overlap.
        params.put("oldTaxFileIds", new HashSet<>(Collections.singleton(810L)));
        params.remove("newTaxFileId");
        params.put("newTaxFileBsed", "2025-01-01");
        assertEquals(Boolean.TRUE, ((Map<String, Object>) call("validateSalaryTaxFileRel", params)).get("success"));
        // Without a new file id or start date, the call returns the message 参数不完整。
        params.put("newTaxFileBsed", null);
        assertEquals("参数不完整。", ((Map<String, Object>) call("validateSalaryTaxFileRel", params)).get("message"));
    }
}
