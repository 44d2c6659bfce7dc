/*
 * Drives the declare step of the tax task guide for tax unit 21 of task 11, whose two tax data
 * rows are 7011 and 7021. Each test seeds statuses through GuideFixture, validates through
 * TaxTaskGuideServiceHelper where the flow has a check, and runs the task through GuideFixture.run
 * on the ids that passed. It then reads the results back from the stored records and from the ids
 * and messages the view was given. The cases cover a full declaration, a unit refused as a whole,
 * and undoing a declaration.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

class TaskGuideDeclareTaskTest {

    /**
     * Joins the business status of tax data row taxDataId and the operation type of its report
     * record with a slash, for example "60/1060", so one assertion checks both.
     */
    private static String statusOf(long taxDataId) {
        DynamicObject taxData = new HRBaseServiceHelper("itc_taxdata").queryOne("id", taxDataId);
        return taxData.getString("bizstatus") + "/" + taxData.getString("reportoprecord.optype");
    }

    @Test
    void declaringATaxUnitMarksItsDataAndFilesDeclared() {
        GuideFixture.seed("50", "50", "10", "");
        // 李四 is not declared to the bureau; his data were declared once and that was undone
        DynamicObject taxData = new HRBaseServiceHelper("itc_taxdata").queryOne("id", 7021L);
        taxData.set("reportoprecord", 986L);
        new HRBaseServiceHelper("itc_taxdata").saveOne(taxData);
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step40");
        IFormView view = GuideFixture.view();

        // validateDeclare passes both rows here. The not-submitted person comes back from
        // validatePrepareAndPersonDeclareForDeclare as a message, not as a row dropped from the
        // success list.
        BatchResult<Long> checked = TaxTaskGuideServiceHelper.validateDeclare(task, step, 21L);
        assertEquals(Arrays.asList(7011L, 7021L), checked.getSuccessResult());
        assertEquals(Collections.singletonList("档案编号F002：李四人员未报送。"),
                TaxTaskGuideServiceHelper.validatePrepareAndPersonDeclareForDeclare(task, step, 21L));
        BatchResult<?> result = GuideFixture.run(new TaskGuideDeclareTask(view, task, step, TaxTaskGuideOpEnum.DECLARE, 21L), checked.getSuccessResult());

        // After the run, both rows go to 60/1060, raw row 9031 goes to 60, files 5011 and 5021
        // both get reportstatus "1", and the unit's declarestatus becomes "1".
        assertTrue(result.isSuccess());
        assertEquals("60/1060", statusOf(7011L));
        assertEquals("60/1060", statusOf(7021L));
        assertEquals("60", new HRBaseServiceHelper("itc_taxrawdata").queryOne("id", 9031L).getString("bizstatus"));
        HRBaseServiceHelper taxFiles = new HRBaseServiceHelper("itc_taxfile");
        assertEquals("1/1", taxFiles.queryOne("id", 5011L).getString("reportstatus") + "/" + taxFiles.queryOne("id", 5021L).getString("reportstatus"));
        // Reads the first unit entry of task 11, taken here as unit 21.
        DynamicObject unit = new HRBaseServiceHelper("itc_taxtask").queryOne("id", 11L).getDynamicObjectCollection("taxtaskunitentry").get(0);
        assertEquals("1", unit.getString("declarestatus"));
        // Both ids must have been given to the view under 200.
        assertEquals(Arrays.asList(7011L, 7021L), GuideFixture.ids(view, 200));
    }

    @Test
    void aUnitIsDeclaredWholeOrNotAtAll() {
        // 李四's results are imported but not pushed back to payroll yet
        GuideFixture.seed("50", "40", "10", "");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        IFormView view = GuideFixture.view();

        // No validation runs first, so the task itself must refuse the unit. The message for 7021
        // blocks the whole unit: 7011, though fine alone, stays at 50/2060, and no id is given
        // under 200.
        GuideFixture.run(new TaskGuideDeclareTask(view, task, TaxTaskFixture.step("step40"), TaxTaskGuideOpEnum.DECLARE, 21L), Arrays.asList(7011L, 7021L));

        assertEquals("档案编号F002：(李四)的算薪数据已导入结果未推送，不能标记申报。", GuideFixture.message(view, 7021L));
        assertEquals("50/2060", statusOf(7011L));
        assertEquals(Collections.emptyList(), GuideFixture.ids(view, 200));

        // the payroll data are not received by payroll yet
        GuideFixture.seed("50", "50", "0", "");
        GuideFixture.run(new TaskGuideDeclareTask(view, TaxTaskFixture.task(11L), TaxTaskFixture.step("step40"), TaxTaskGuideOpEnum.DECLARE, 21L), Arrays.asList(7011L, 7021L));

        assertEquals(Arrays.asList(7011L, 7021L), GuideFixture.ids(view, 500));
        assertEquals("50/2060", statusOf(7011L));
    }

    @Test
    void undoingTheDeclarationOfAUnitTakesItsDataBack() {
        // 李四's data are ended already
        GuideFixture.seed("60", "80", "10", "");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step40");
        DynamicObject taxTask = new HRBaseServiceHelper("itc_taxtask").queryOne("id", 11L);
        // Marks the unit as declared ("1") before the undo, so the test can check that the
        // rollback sets it back to "0".
        taxTask.getDynamicObjectCollection("taxtaskunitentry").get(0).set("declarestatus", "1");
        new HRBaseServiceHelper("itc_taxtask").saveOne(taxTask);

        // Only 7011 passes. 7021, seeded at 80, is left out and keeps 80/1060 after the rollback.
        BatchResult<DynamicObject> checked = TaxTaskGuideServiceHelper.validateRollbackDeclare(task, step, 21L);
        assertEquals(Collections.singletonList(7011L), checked.getSuccessResult().stream().map(one -> one.getLong("id")).collect(Collectors.toList()));
        // rollbackDeclareData takes the whole BatchResult of records from the check, not a list of
        // ids.
        BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.rollbackDeclareData(task, step, checked);

        assertTrue(result.isSuccess());
        assertEquals("50/2060", statusOf(7011L));
        assertEquals("80/1060", statusOf(7021L));
        // The undo also returns raw row 9011 to 50, alongside tax data 7011.
        assertEquals("50", new HRBaseServiceHelper("itc_taxrawdata").queryOne("id", 9011L).getString("bizstatus"));
        DynamicObject unit = new HRBaseServiceHelper("itc_taxtask").queryOne("id", 11L).getDynamicObjectCollection("taxtaskunitentry").get(0);
        assertEquals("0", unit.getString("declarestatus"));
    }
}
