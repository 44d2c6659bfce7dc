/*
 * Checks which kind of dependent data TaxTaskCheckTypeHelper reports for a tax task or for one of
 * its tax categories. Tasks 12 to 17 are seeded each with a chosen kind of data, and task 11 is
 * flagged afterwards through isexisttaxrecord. The task-level call maps task id to one enum and
 * the category-level call maps category id to one enum. Tasks or categories with nothing are left
 * out of the map, or give null for a single task. Results are copied into TreeMaps so the toString
 * comparison has a fixed key order.
 */
package kd.sit.itc.business.taxtask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.sitbp.common.enums.TaxTaskCheckTypeEnum;

class TaxTaskCheckTypeHelperTest {

    /**
     * Task literal with tax period 31; taxRecord sets isexisttaxrecord.
     */
    private static String task(long id, boolean taxRecord) {
        return "{'id': " + id + ", 'number': 'T" + id + "', 'taxperiod': 31, 'isexisttaxrecord': " + taxRecord + "}";
    }

    private static List<DynamicObject> tasks(Long... ids) {
        // Reads the tasks back from the store, so the helper works on saved rows rather than on
        // the literals.
        return Arrays.asList(new HRBaseServiceHelper("itc_taxtask").query("id", new QFilter[]{new QFilter("id", "in", ids)}, "id"));
    }

    @Test
    void tasksReportWhatBlocksAChangeInOrderOfPrecedence() {
        // 11 has declared tax records, 12 payroll data, 13 a declared roster row, 14 prepared and deducted rows,
        // 15 a deducted row, 16 nothing
        TaxTaskFixture.seed("{'itc_taxtask': [" + task(12, false) + "," + task(13, false) + "," + task(14, false) + ","
                + task(15, false) + "," + task(16, false) + "],"
                + "'itc_taxrawdata': [{'id': 9121, 'taxtask': 12, 'yearmonth': 202403, 'status': 'C'}],"
                + "'itc_taxdatabasic': [{'id': 713, 'taxtask': 13, 'yearmonth': 202403, 'status': 'C'},"
                + " {'id': 714, 'taxtask': 14, 'yearmonth': 202403, 'status': 'C', 'preparestatus': '0', 'bizstatus': '1'},"
                + " {'id': 724, 'taxtask': 14, 'yearmonth': 202403, 'status': 'C', 'preparestatus': '1', 'bizstatus': '0'},"
                + " {'id': 715, 'taxtask': 15, 'yearmonth': 202403, 'status': 'C', 'preparestatus': '0', 'bizstatus': '1'}],"
                + "'itc_persondeclarerecord': [{'id': 813, 'taxdatabasicid': 713, 'declarestatus': '1'}]}");
        // Task 11 comes from the fixture itself; only its tax-record flag is switched on and
        // saved.
        DynamicObject first = new HRBaseServiceHelper("itc_taxtask").queryOne("id", 11L);
        first.set("isexisttaxrecord", true);
        new HRBaseServiceHelper("itc_taxtask").saveOne(first);

        // Each of 11 to 15 holds one kind of data except 14, which has a prepared row (724) and a
        // deducted row (714). 14 is expected as PREPARE_DATA_TYPE, so preparing outranks
        // deducting. 16 has nothing and is absent.
        Map<Long, TaxTaskCheckTypeEnum> result = new TreeMap<>(TaxTaskCheckTypeHelper.checkInfoOfTaskList(tasks(11L, 12L, 13L, 14L, 15L, 16L)));

        assertEquals("{11=TAX_RECORD_TYPE, 12=RAW_DATA_TYPE, 13=DECLARE_TYPE, 14=PREPARE_DATA_TYPE, 15=DEDUCT_TYPE}", result.toString());
        // The single-task call agrees with the map and returns null for a task with nothing.
        assertEquals(TaxTaskCheckTypeEnum.PREPARE_DATA_TYPE, TaxTaskCheckTypeHelper.checkInfoOfTask(tasks(14L).get(0)));
        assertEquals(TaxTaskCheckTypeEnum.RAW_DATA_TYPE, TaxTaskCheckTypeHelper.checkInfoOfTask(tasks(12L).get(0)));
        assertEquals(null, TaxTaskCheckTypeHelper.checkInfoOfTask(tasks(16L).get(0)));
    }

    @Test
    void categoriesWithPayrollDataAreNotReportedAsDeducted() {
        // task 17: category 1020 has tax records, salary (1010) has payroll data and the task has a deducted row, 1030 nothing
        TaxTaskFixture.seed("{'itc_taxtask': [{'id': 17, 'taxperiod': 31, 'taxtaskcatgentry': [{'id': 171, 'taxcategory': 1010, 'taxdatanum': 0},"
                + " {'id': 172, 'taxcategory': 1020, 'taxdatanum': 2}, {'id': 173, 'taxcategory': 1030, 'taxdatanum': 0}]}],"
                + "'itc_taxrawdata': [{'id': 9171, 'taxtask': 17, 'yearmonth': 202403, 'taxcategory': 1010, 'status': 'C'}],"
                + "'itc_taxdatabasic': [{'id': 717, 'taxtask': 17, 'yearmonth': 202403, 'status': 'C', 'bizstatus': '1'}]}");
        // The task's category entries: 1020 has taxdatanum 2, the others 0.
        DynamicObject task = tasks(17L).get(0);

        Map<Long, TaxTaskCheckTypeEnum> result = new TreeMap<>(TaxTaskCheckTypeHelper.checkInfoOfCategory(task,
                task.getDynamicObjectCollection("taxtaskcatgentry")));

        // 1010 has payroll data and reports RAW_DATA_TYPE even though the task also has a deducted
        // row; 1020's nonzero taxdatanum gives TAX_RECORD_TYPE; 1030 is left out.
        assertEquals("{1010=RAW_DATA_TYPE, 1020=TAX_RECORD_TYPE}", result.toString());
    }
}
