/*
 * Tests the confirm step (step50) and its undo for task 11. Each test seeds two rows, validates
 * through the helper, and runs TaxGuideConfirmTask or TaxGuideRollbackConfirmTask on the ids that
 * passed. It then compares the status and confirm record of tax data and of raw row 9011. A row
 * that fails the check, or that the task refuses, keeps its seeded status and record.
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

class TaxGuideConfirmTaskTest {

    /**
     * Gives the business status and the confirm record's operation type of row id in the given
     * entity, joined by a slash.
     */
    private static String statusOf(String entity, long id) {
        DynamicObject data = new HRBaseServiceHelper(entity).queryOne("id", id);
        return data.getString("bizstatus") + "/" + data.getString("confirmoprecord.optype");
    }

    @Test
    void confirmingMovesDeclaredDataToConfirmed() {
        // 李四's data are not declared yet
        GuideFixture.seed("60", "50", "10", "");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step50");
        IFormView view = GuideFixture.view();

        // validateConfirm takes no unit id, and only 7011 passes. 7021 is never run and keeps
        // 50/2070.
        BatchResult<Long> checked = TaxTaskGuideServiceHelper.validateConfirm(task, step);
        assertEquals(Collections.singletonList(7011L), checked.getSuccessResult());
        GuideFixture.run(new TaxGuideConfirmTask(view, task, step, TaxTaskGuideOpEnum.CONFIRM), checked.getSuccessResult());

        // Confirming moves 7011 and its raw row 9011 from 60 to 70 with a 1070 record.
        assertEquals("70/1070", statusOf("itc_taxdata", 7011L));
        assertEquals("70/1070", statusOf("itc_taxrawdata", 9011L));
        assertEquals("50/2070", statusOf("itc_taxdata", 7021L));
        assertEquals(Collections.singletonList(7011L), GuideFixture.ids(view, 200));
    }

    @Test
    void undoingConfirmationRefusesEndedData() {
        GuideFixture.seed("70", "80", "10", "");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step50");
        IFormView view = GuideFixture.view();

        // Both rows pass this check, including 7021 at 80. The task then refuses 7021 with the
        // file F002 message and leaves it at 80/1070, while 7011 goes back to 60/2070.
        BatchResult<Long> checked = TaxTaskGuideServiceHelper.validateRollbackConfirm(task, step);
        assertEquals(Arrays.asList(7011L, 7021L), checked.getSuccessResult());
        GuideFixture.run(new TaxGuideRollbackConfirmTask(view, task, step, TaxTaskGuideOpEnum.ROLLBACK_CONFIRM), checked.getSuccessResult());

        assertEquals("60/2070", statusOf("itc_taxdata", 7011L));
        assertEquals("60/2070", statusOf("itc_taxrawdata", 9011L));
        assertEquals("80/1070", statusOf("itc_taxdata", 7021L));
        assertEquals(Collections.singletonList(7011L), GuideFixture.ids(view, 200));
        assertEquals("档案编号F002：李四的个税数据状态为已结束，不能撤销确认结果。", GuideFixture.message(view, 7021L));
    }
}
