/*
 * Saves two tax data rows through TaxDataServiceHelper.saveTaxData under guide operations and
 * checks what each operation writes. Declaring must move the data and its payroll data to status
 * 60 under a new task record, mark the tax files and the task unit as declared, and later write
 * data logs and publish a message grouped by payroll task and status. Undoing the declaration
 * resets the unit and the data, and undoing feedback lowers the roster's source counts, abandons
 * raw basics whose payroll data is abandoned, and copies task records. The cases share the
 * REFERRED seed, formatted with the status of payroll data 9031.
 */
package kd.sit.itc.business.taxdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Messages;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

class TaxDataServiceHelperTest {

    /**
     * Imported tax data of both people (7011, 7021) from payroll data of payroll task 951 (9011, 9031).
     */
    private static final String REFERRED = "{'hsas_calpayrolltask': [{'id': 951, 'number': 'PAY01'}], 'itc_taxtaskrecord': [{'id': 992, 'optype': '1040', 'result': '1'}],"
            + "'itc_taxdatabasic': [{'id': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'C', 'srcrefnum': '2'},"
            + " {'id': 702, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'status': 'C', 'srcrefnum': '1'}],"
            + "'itc_taxrawdatabasic': [{'id': 901, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'C', 'rawcaltask': 951, 'rawtype': 'hsas', 'rawdatakey': 'K901'},"
            + " {'id': 903, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'status': 'C', 'rawcaltask': 951, 'rawtype': 'hsas', 'rawdatakey': 'K903'}],"
            + "'itc_taxdata': [{'id': 7011, 'taxdatabasic': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5011, 'taxunit': 21, 'bizstatus': '40', 'status': 'C', 'importoprecord': 992},"
            + " {'id': 7021, 'taxdatabasic': 702, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5021, 'taxunit': 21, 'bizstatus': '40', 'status': 'C'}],"
            + "'itc_taxrawdata': [{'id': 9011, 'taxdatabasic': 901, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5011, 'taxdata': 7011, 'bizstatus': '40', 'status': 'C'},"
            + " {'id': 9031, 'taxdatabasic': 903, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5021, 'taxdata': 7021, 'bizstatus': '40', 'status': '%s'}]}";

    /**
     * Loads tax data 7011 and 7021, wraps them in a successful batch result, and saves them under
     * step30 of the fixture with the given operation.
     */
    private static BatchResult<DynamicObject> save(TaxTaskEntity task, TaxTaskGuideOpEnum opEnum) {
        List<DynamicObject> taxData = Arrays.asList(new HRBaseServiceHelper("itc_taxdata").query("id", new QFilter[]{new QFilter("id", "in", Arrays.asList(7011L, 7021L))}));
        return TaxDataServiceHelper.saveTaxData(new BatchResult<>(true, taxData), task, TaxTaskFixture.step("step30"), opEnum, true);
    }

    /**
     * Returns the task record with the given operation type; each case expects at most one such
     * record.
     */
    private static DynamicObject record(String opType) {
        return new HRBaseServiceHelper("itc_taxtaskrecord").queryOne("id", new QFilter[]{new QFilter("optype", "=", opType)});
    }

    /**
     * Reads the declare status of the first unit entry of task 11, the only entry the cases check.
     */
    private static String unitDeclareStatus() {
        return new HRBaseServiceHelper("itc_taxtask").queryOne("id", 11L).getDynamicObjectCollection("taxtaskunitentry").get(0).getString("declarestatus");
    }

    @Test
    void declaringSavesTheDataAndRunsTheListeners() throws InterruptedException {
        // With 9031 seeded as 'C', every payroll data row is active.
        TaxTaskFixture.seed(String.format(REFERRED, "C"));

        BatchResult<DynamicObject> result = save(TaxTaskFixture.task(11L), TaxTaskGuideOpEnum.DECLARE);

        assertTrue(result.isSuccess());
        // Declaring adds a task record of type 1060, which the data and logs below must refer to.
        long recordId = record("1060").getLong("id");
        DynamicObject declared = new HRBaseServiceHelper("itc_taxdata").queryOne("id", 7011L);
        // Tax data moves from status 40 to 60 and keeps the new record as its report record;
        // payroll data 9031 is updated the same way.
        assertEquals("60/" + recordId, declared.getString("bizstatus") + "/" + declared.getLong("reportoprecord.id"));
        DynamicObject raw = new HRBaseServiceHelper("itc_taxrawdata").queryOne("id", 9031L);
        assertEquals("60/" + recordId, raw.getString("bizstatus") + "/" + raw.getLong("reportoprecord.id"));
        HRBaseServiceHelper taxFiles = new HRBaseServiceHelper("itc_taxfile");
        // Both tax files 5011 and 5021 get report status 1, and the task unit gets declare status
        // 1.
        assertEquals("1/1", taxFiles.queryOne("id", 5011L).getString("reportstatus") + "/" + taxFiles.queryOne("id", 5021L).getString("reportstatus"));
        assertEquals("1", unitDeclareStatus());

        HRBaseServiceHelper logs = new HRBaseServiceHelper("itc_taxdatarecord");
        QFilter ofRecord = new QFilter("taxtaskrecord.id", "=", recordId);
        // Data logs are written after the save returns, so the check polls until both tax data
        // have a log under the record.
        assertTrue(TaxTaskFixture.await(() -> logs.query("id", new QFilter[]{ofRecord}).length == 2));
        DynamicObject log = logs.queryOne("id", new QFilter[]{ofRecord, new QFilter("taxdata", "=", 7011L)});
        // The log of 7011 lists payroll data 9011, its source.
        assertEquals(9011L, log.getDynamicObjectCollection("entryentity").get(0).getLong("taxrawdata"));
        String operateKey = String.valueOf(recordId);
        // The message is matched by an operate key equal to the record id as text; the published
        // list is copied into a new list before each stream is read.
        assertTrue(TaxTaskFixture.await(() -> new java.util.ArrayList<>(Messages.published("itc_tax_task_srcdata_chang_hsas")).stream()
                .anyMatch(message -> operateKey.equals(((Map<?, ?>) message).get("__operateKey__")))));
        Map<?, ?> message = (Map<?, ?>) new java.util.ArrayList<>(Messages.published("itc_tax_task_srcdata_chang_hsas")).stream()
                .filter(one -> operateKey.equals(((Map<?, ?>) one).get("__operateKey__"))).findFirst().get();
        // The message maps payroll task number PAY01 to status "60" and then to the data keys of
        // both raw basics, K901 and K903.
        assertEquals(new java.util.HashSet<>(Arrays.asList("K901", "K903")), ((Map<?, ?>) message.get("PAY01")).get("60"));
    }

    @Test
    void undoingDeclarationAndFeedbackResetTheTaskUnitAndTheSourceCounts() {
        // the payroll data of 5021 is abandoned already
        TaxTaskFixture.seed(String.format(REFERRED, "E"));
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        // The same task entity is used for declaring and for both undo steps.
        save(task, TaxTaskGuideOpEnum.DECLARE);
        assertEquals("1", unitDeclareStatus());

        // Undoing the declaration puts the unit back to '0' and the tax data back to status 40.
        save(task, TaxTaskGuideOpEnum.ROLLBACK_DECLARE);
        assertEquals("0", unitDeclareStatus());
        assertEquals("40", new HRBaseServiceHelper("itc_taxdata").queryOne("id", 7011L).getString("bizstatus"));

        save(task, TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK);
        HRBaseServiceHelper roster = new HRBaseServiceHelper("itc_taxdatabasic");
        // Source counts drop by one: roster 701 goes from 2 to 1 and roster 702 from 1 to 0.
        assertEquals("1/0", roster.queryOne("id", 701L).getString("srcrefnum") + "/" + roster.queryOne("id", 702L).getString("srcrefnum"));
        HRBaseServiceHelper rawBasics = new HRBaseServiceHelper("itc_taxrawdatabasic");
        // Raw basic 903 of file 5021, whose payroll data 9031 was seeded as 'E', becomes 'E',
        // while 901 stays 'C'.
        assertEquals("C/E", rawBasics.queryOne("id", 901L).getString("status") + "/" + rawBasics.queryOne("id", 903L).getString("status"));
        // Undoing feedback writes a record of type 2050; the records whose description refers to
        // it by id are expected to be copies of types 1040, 1060 and 1070, in that order.
        long rollbackFeedback = record("2050").getLong("id");
        DynamicObject[] clones = new HRBaseServiceHelper("itc_taxtaskrecord").query("id", new QFilter[]{
                new QFilter("description", "=", "{\"from\":" + rollbackFeedback + "}")}, "optype");
        assertEquals("1040,1060,1070", Arrays.stream(clones).map(one -> one.getString("optype")).reduce((a, b) -> a + "," + b).get());
    }
}
