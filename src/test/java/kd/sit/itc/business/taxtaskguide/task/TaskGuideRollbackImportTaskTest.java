/*
 * Exercises undoing the import step (step30) for tax unit 21 of task 11. The test checks which
 * units the helper offers, then validates the unit and runs TaskGuideRollbackImportTask on the ids
 * that passed. It checks the tax data, its raw row 9011 and the view. It then runs the task on
 * 7021, which the check had left out, to show that the task refuses it on its own.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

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

class TaskGuideRollbackImportTaskTest {

    /**
     * Gives the business status and the import record's operation type of row id in the given
     * entity, joined by a slash.
     */
    private static String statusOf(String entity, long id) {
        DynamicObject data = new HRBaseServiceHelper(entity).queryOne("id", id);
        return data.getString("bizstatus") + "/" + data.getString("importoprecord.optype");
    }

    @Test
    void rollingBackTheImportOfAUnitTakesItsDataBackToTheExportedFile() {
        // 李四's results are fed back to payroll already
        GuideFixture.seed("40", "50", "0", "");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step30");
        IFormView view = GuideFixture.view();

        // Unit 21 is the only unit offered for rolling back the import.
        assertEquals(Collections.singleton(21L), TaxTaskGuideServiceHelper.getTaxUnitMapForRollImport(task, step));
        BatchResult<Long> checked = TaxTaskGuideServiceHelper.validateRollbackImport(task, step, 21L);
        assertEquals(Collections.singletonList(7011L), checked.getSuccessResult());
        GuideFixture.run(new TaskGuideRollbackImportTask(view, task, step, TaxTaskGuideOpEnum.ROLLBACK_IMPORT, 21L), checked.getSuccessResult());

        // 7011 drops to 30 with a 2040 import record, and its raw row 9011 gets the same record
        // type.
        assertEquals("30/2040", statusOf("itc_taxdata", 7011L));
        assertEquals("2040", new HRBaseServiceHelper("itc_taxrawdata").queryOne("id", 9011L).getString("importoprecord.optype"));
        assertEquals(Collections.singletonList(7011L), GuideFixture.ids(view, 200));

        // data fed back since the check are refused
        GuideFixture.run(new TaskGuideRollbackImportTask(view, task, step, TaxTaskGuideOpEnum.ROLLBACK_IMPORT, 21L), Arrays.asList(7021L));
        assertEquals("档案编号F002：李四的个税数据状态为已反馈，不能删除。", GuideFixture.message(view, 7021L));
        assertEquals("50/1040", statusOf("itc_taxdata", 7021L));
    }
}
