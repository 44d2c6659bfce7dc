/*
 * Tests the end step of the tax task guide on task 11 and its two tax data, 7011 and 7021. In the
 * first test, validateEnd returns null before endData runs. endData moves both data to bizstatus
 * 80 with an end record and sets the task's endstatus. Tax file locks are then released later, and
 * only for files that have no unended data in another task. rollbackEndData restores each datum's
 * earlier status and relocks the files. The second test checks that validateEnd refuses while data
 * are undeclared or a returned payroll record is not imported.
 */
package kd.sit.itc.business.taxtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.itc.business.taxtaskguide.task.GuideFixture;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

class TaxTaskGuideEndTest {

    /**
     * Joins bizstatus and the end operation record's optype as "bizstatus/optype", so one
     * assertion covers both.
     */
    private static String statusOf(long taxDataId) {
        DynamicObject taxData = new HRBaseServiceHelper("itc_taxdata").queryOne("id", taxDataId);
        return taxData.getString("bizstatus") + "/" + taxData.getString("endoprecord.optype");
    }

    private static String lockStatus() {
        HRBaseServiceHelper taxFiles = new HRBaseServiceHelper("itc_taxfile");
        // Gives the lockstatus of files 5011 and 5021 as "a/b", in that order.
        return taxFiles.queryOne("id", 5011L).getString("lockstatus") + "/" + taxFiles.queryOne("id", 5021L).getString("lockstatus");
    }

    @Test
    void endingTheTaskEndsItsDataAndUnlocksFilesWithNothingOpen() throws InterruptedException {
        // 李四 has unended data of the next month's task
        GuideFixture.seed("70", "60", "10", "{'itc_taxdata': [{'id': 7022, 'taxtask': 12, 'yearmonth': 202404, 'taxfile': 5021, 'status': 'C', 'bizstatus': '10', 'endoprecord': 988}]}");
        // Every tax file is locked with "1" first, so the assertions can see which files the end
        // step unlocks and the rollback relocks.
        HRBaseServiceHelper taxFiles = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject[] files = taxFiles.query("id,lockstatus", null);
        for (DynamicObject file : files) {
            file.set("lockstatus", "1");
        }
        taxFiles.update(files);
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step50");
        IFormView view = GuideFixture.view();

        // A null result from validateEnd means nothing blocks ending; endData is only called after
        // this check passes.
        assertNull(TaxTaskGuideServiceHelper.validateEnd(task, step, view, new AbstractFormPlugin()));
        BatchResult<DynamicObject> ended = TaxTaskGuideServiceHelper.endData(task, step);

        assertEquals(2, ended.getSuccessResult().size());
        assertEquals("80/1080", statusOf(7011L));
        assertEquals("80/1080", statusOf(7021L));
        assertEquals("1", new HRBaseServiceHelper("itc_taxtask").queryOne("id", 11L).getString("endstatus"));
        // Unlocking finishes after endData returns, so the test polls and reports the last lock
        // state if the wait fails. File 5011 goes to "0". File 5021 keeps "1" because its datum
        // 7022 in task 12 stays unended.
        assertTrue(TaxTaskFixture.await(() -> "0/1".equals(lockStatus())), lockStatus());

        BatchResult<DynamicObject> reopened = TaxTaskGuideServiceHelper.rollbackEndData(task, step);

        assertEquals(2, reopened.getSuccessResult().size());
        // Rollback returns each datum to its own earlier status, 70 and 60 here, which match the
        // first two values passed to seed. Both get a rollback record of optype 2080.
        assertEquals("70/2080", statusOf(7011L));
        assertEquals("60/2080", statusOf(7021L));
        // Unlike unlocking, relocking is already visible when rollbackEndData returns.
        assertEquals("1/1", lockStatus());
    }

    @Test
    void endingIsRefusedWhileDataAreOpen() {
        // 李四's data are not declared
        GuideFixture.seed("70", "50", "10", "");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step50");
        IFormView view = GuideFixture.view();

        // The refusal comes back as a result whose message names the undeclared data. The same
        // message is also placed as the custom param "messages" on the last form the view opened.
        assertEquals("存在未申报的个税数据，结束个税任务失败。", TaxTaskGuideServiceHelper.validateEnd(task, step, view, new AbstractFormPlugin()).getMessage());
        assertEquals(Collections.singletonList("存在未申报的个税数据，结束个税任务失败。"), view.getLastForm().getCustomParam("messages"));

        // a payroll record of 李四 was returned and is not imported again
        GuideFixture.seed("70", "70", "10", "{'itc_taxrawdatabasic': [{'id': 904, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'status': 'C', 'calstatus': '1', 'rawcaltask': 951}],"
                + "'itc_taxrawdata': [" + GuideFixture.row(9032, 904, 5021, 302, 7021, "05", "") + "]}");

        assertEquals("存在未导入的薪资核算记录，结束个税任务失败。", TaxTaskGuideServiceHelper.validateEnd(task, step, view, new AbstractFormPlugin()).getMessage());
    }
}
