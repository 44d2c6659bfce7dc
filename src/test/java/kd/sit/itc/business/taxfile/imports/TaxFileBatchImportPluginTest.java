/*
 * Drives TaxFileBatchImportPlugin.importFile over a generated spreadsheet. The bill's save
 * operation is replaced with a plugin that captures the import caches and splits the bills into
 * sub-infos. The import is expected to group rows by file number, log rows that repeat a file, and
 * pass empty cells as a null field map per file. It is also expected to copy the user's update
 * type to every sub-entity and to remove both cache entries once it returns. The checks then read
 * back the stored contact, employment and new bill.
 */
package kd.sit.itc.business.taxfile.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.DataStore;
import kd.bos.host.Files;
import kd.bos.host.Seeds;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.itc.business.taxfile.impl.splitter.AbstractBillSplitter;
import kd.sit.sitbp.common.model.TaxFileOpContext;

class TaxFileBatchImportPluginTest {

    /**
     * These are the sub-entities whose update-type cache entries and saved sub-infos the test
     * inspects.
     */
    static final List<String> SUB_ENTITIES = Arrays.asList("itc_taxcontact", "itc_employment", "itc_bankcard", "itc_investor",
            "itc_overseasperson", "itc_specialinfo");

    /**
     * Writes every row into one sheet named after the bill entity, and an empty string leaves its
     * cell absent so the import reads a blank. Row 0 holds the field keys. The bytes are stored
     * and returned as a file URL.
     */
    static String file(String[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("itc_taxfilebill");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (!rows[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            workbook.write(out);
            return Files.store("taxfile.xlsx", out.toByteArray());
        }
    }

    /**
     * F001 (an existing bill of file 800 whose contact has phone 1 and number T0) comes with a second row and again
     * further down; F002 is new. The save operation's plugin splits the bills into the sub-infos, as the bill's
     * operation plugin does, and records the caches it sees.
     */
    @Test
    void billsAreImportedOnePerFileAndSplitIntoSubInfos() throws Throwable {
        Seeds.load("{'hrpi_person': [{'id': 501, 'number': 'P1'}, {'id': 502, 'number': 'P2'}],"
                + "'itc_emptype': [{'id': 21, 'number': 'E1'}, {'id': 22, 'number': 'E2'}],"
                + "'itc_taxfilebill': [{'id': 800, 'boid': 800, 'number': 'F001', 'person': 501}],"
                + "'itc_taxcontact': [{'id': 45, 'boid': 45, 'taxfile': 800, 'status': 'C', 'iscurrentversion': true, 'taxpayernum': 'T0', 'phone': '1'}]}");
        long userId = RequestContext.get().getCurrUserId();
        // Update type 1 is set only for the bill entity. The import is expected to copy it to each
        // sub-entity key during the save and remove those keys afterwards.
        HRAppCache.get("hbp").put("HRHisModelImport_itc_taxfilebill_" + userId + "_UpdateType", "1");
        // Row 1 starts F001 with an empty phone, and row 2 has no number and follows F001. Row 3
        // repeats F001 further down, and row 4 is the new F002 with an empty taxpayernum.
        String url = file(new String[]{"number", "person", "itc_employment.emptype", "itc_employment.empdate", "itc_taxcontact.phone", "itc_taxcontact.taxpayernum"},
                new String[]{"F001", "P1", "E1", "2024-01-01", "", "T9"},
                new String[]{"", "", "E2", "2024-02-01", "", ""},
                new String[]{"F001", "P1", "E1", "2024-01-01", "2", "T8"},
                new String[]{"F002", "P2", "E2", "2024-03-01", "139", ""});
        Map<String, Object> seen = new HashMap<>();
        OperationServiceImpl.setPlugin("itc_taxfilebill", "save", (bills, option) -> {
            for (String entity : SUB_ENTITIES) {
                seen.put(entity, HRAppCache.get("hbp").get("HRHisModelImport_" + entity + "_" + userId + "_UpdateType", String.class));
            }
            // The null field map sits Base64-serialized in the itc app cache under the user id,
            // and is decoded here while the save is still running.
            seen.put("null", SerializationUtils.deSerializeFromBase64(HRAppCache.get("itc").get("ItcTaxFileImport_" + userId + "_NullFieldMap", String.class)));
            TaxFileOpContext context = new TaxFileOpContext(option);
            context.addExtraInfo(bills.toArray(new DynamicObject[0]), bill -> bill.getLong("id"));
            AbstractBillSplitter.doSplitBills(bills, context);
            for (String entity : SUB_ENTITIES) {
                // Entities with no rows in any bill, such as investor here, have no map in the
                // context, so they are skipped.
                if (context.getInfo(entity) != null) {
                    context.getInfo(entity).values().forEach(DataStore::save);
                }
            }
        });
        ImportLogger logger;
        try {
            logger = new TaxFileBatchImportPlugin().importFile("itc_taxfilebill", url);
        } finally {
            // Clearing the substitute in finally stops it from carrying into other tests, even
            // when importFile throws.
            OperationServiceImpl.setPlugin("itc_taxfilebill", "save", null);
        }

        // Log entries are keyed by row number. Row 2, the continuation row, and row 3, the
        // repeated F001, each carry a message.
        assertEquals("[请勿在相连两行维护同一个个税档案。]", logger.getLogCache().get(2).toString());
        assertEquals("[F001: excel中已存在档案编码为F001的数据，请勿重复使用此档案编号。]", logger.getLogCache().get(3).toString());
        // Rows 1 and 4, the first rows of F001 and F002, are the first two entries in getDelRows.
        assertEquals(Arrays.asList(1, 4), Arrays.asList(logger.getDelRows().get(0)[0], logger.getDelRows().get(1)[0]));
        for (String entity : SUB_ENTITIES) {
            // Each sub-entity saw update type 1 during the save, and none of those keys remain
            // afterwards.
            assertEquals("1", seen.get(entity));
            assertNull(HRAppCache.get("hbp").get("HRHisModelImport_" + entity + "_" + userId + "_UpdateType", String.class));
        }
        // Blanks are recorded per file number and entity: F001's phone and F002's taxpayernum. The
        // blanks in row 2 don't appear.
        Map<String, Map<String, Set<String>>> nullFields = new TreeMap<>();
        nullFields.put("F001", Collections.singletonMap("itc_taxcontact", Collections.singleton("phone")));
        nullFields.put("F002", Collections.singletonMap("itc_taxcontact", Collections.singleton("taxpayernum")));
        assertEquals(nullFields, new TreeMap<>((Map<?, ?>) seen.get("null")));
        assertNull(HRAppCache.get("itc").get("ItcTaxFileImport_" + userId + "_NullFieldMap", String.class));
        DynamicObject contact = DataStore.load("itc_taxcontact", 45L);
        // Contact 45 takes T9 from row 1, not T8 from the rejected row 3. Its phone 1 is cleared
        // because that cell was blank.
        assertEquals("T9", contact.getString("taxpayernum"));
        assertNull(contact.get("phone"));
        // The employment of file 800 is built from row 1 only, with type E1 (id 21) and date
        // 2024-01-01; row 2's E2 is not applied.
        DynamicObject employment = new HRBaseServiceHelper("itc_employment").queryOne("id", new QFilter[]{new QFilter("taxfile.id", "=", 800L)});
        assertEquals(21L, employment.getLong("emptype.id"));
        assertEquals(Values.toDate("2024-01-01"), employment.getDate("empdate"));
        // F002 becomes a new bill for person 502, and its contact is stored with phone 139.
        DynamicObject newBill = new HRBaseServiceHelper("itc_taxfilebill").queryOne("id", new QFilter[]{new QFilter("number", "=", "F002")});
        DynamicObject newContact = new HRBaseServiceHelper("itc_taxcontact").queryOne("id", new QFilter[]{new QFilter("taxfile.id", "=", newBill.getLong("id"))});
        assertEquals("139", newContact.getString("phone"));
        assertEquals(502L, newBill.getLong("person.id"));
    }
}
