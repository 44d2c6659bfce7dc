/*
 * Runs the whole guide sequence on the tax data that RawDataReferTest.refer creates from seeded
 * payroll raw data. The steps are export, import, feedback, declare, undo declare, a second
 * declare, confirm, end and undo end. After each step the test checks the bizstatus of task 11's
 * two tax data. Every step depends on the statuses left by the step before, so the calls must keep
 * this order. Declare and confirm take their ids from the matching validate method and run a task
 * object through GuideFixture.run.
 */
package kd.sit.itc.business.taxtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.GuideFixture;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideDeclareTask;
import kd.sit.itc.business.taxtaskguide.task.TaxGuideConfirmTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * The wizard's steps on the tax data that the refer makes from payroll data (no operation records seeded on them).
 */
class TaxTaskGuideSequenceTest {

    /**
     * Payroll data of 张三 (declared to the bureau) and 李四 (not declared), not referred yet (the payroll app's not-done
     * reference record 980); file 5031 of unit 22 has imported data in another task.
     */
    private static final String PAYROLL = "{'itc_taxtaskrecord': [{'id': 980, 'optype': '2010', 'result': '0'}, {'id': 990, 'optype': '1040', 'result': '1'},"
            + " {'id': 991, 'optype': '1010', 'result': '1'}], 'hsas_calpayrolltask': [{'id': 951, 'number': 'PAY01'}],"
            + "'hbss_taxunit': [{'id': 22, 'number': 'U2', 'name': '分部'}], 'itc_taxfile': [{'id': 5031, 'boid': 503, 'taxunit': 22, 'status': 'C'}],"
            + "'itc_taxdatabasic': [{'id': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'taxfileboid': 501, 'taxunit': 21, 'status': 'C',"
            + "  'calstatus': '1', 'declarestatus': '1', 'preparestatus': '1', 'srcrefnum': '0'},"
            + " {'id': 702, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'taxfileboid': 502, 'taxunit': 21, 'status': 'C',"
            + "  'calstatus': '1', 'declarestatus': '0', 'preparestatus': '1', 'srcrefnum': '0'}],"
            + "'itc_taxrawdatabasic': ["
            + " {'id': 901, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'C', 'calstatus': '1', 'rawcaltask': 951, 'rawtype': 'hsas', 'rawdatakey': 'K901'},"
            + " {'id': 903, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'status': 'C', 'calstatus': '1', 'rawcaltask': 951, 'rawtype': 'hsas', 'rawdatakey': 'K903'}],"
            + "'itc_taxrawdata': ["
            + " {'id': 9011, 'taxdatabasic': 901, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5011, 'employment': 91, 'taxperson': 301,"
            + "  'taxunit': 21, 'bizstatus': '05', 'status': 'C', 'refoprecord': 980, 'entryentity': [{'taxitem': 81, 'datadirect': '1', 'itemvalue': '1000', 'calvalue': '1000'}]},"
            + " {'id': 9031, 'taxdatabasic': 903, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5021, 'employment': 91, 'taxperson': 302,"
            + "  'taxunit': 21, 'bizstatus': '05', 'status': 'C', 'refoprecord': 980, 'entryentity': [{'taxitem': 81, 'datadirect': '1', 'itemvalue': '800', 'calvalue': '800'}]}],"
            + "'itc_taxdata': [{'id': 7099, 'taxtask': 12, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5031, 'status': 'C', 'bizstatus': '40',"
            + "  'refoprecord': 991, 'importoprecord': 990}]}";

    /**
     * Orders task 11's tax data by taxfile.id, so the datum of file 5011 always comes before that
     * of file 5021 in statuses().
     */
    private static List<DynamicObject> taxDataOfTask() {
        return Arrays.asList(new HRBaseServiceHelper("itc_taxdata").query("id", new QFilter[]{new QFilter("taxtask.id", "=", 11L)}, "taxfile.id"));
    }

    /**
     * Joins the bizstatus values with spaces. For example, two data in status 10 give "10 10", and
     * trim drops the trailing space.
     */
    private static String statuses() {
        StringBuilder statuses = new StringBuilder();
        for (DynamicObject taxData : taxDataOfTask()) {
            statuses.append(taxData.getString("bizstatus")).append(' ');
        }
        return statuses.toString().trim();
    }

    /**
     * Wraps all of task 11's data as a successful batch and saves them through step30 for the
     * given operation.
     */
    private static BatchResult<DynamicObject> save(TaxTaskEntity task, TaxTaskGuideOpEnum opEnum) {
        return TaxDataServiceHelper.saveTaxData(new BatchResult<>(true, taxDataOfTask()), task, TaxTaskFixture.step("step30"), opEnum, true);
    }

    @Test
    void stepsRunOnTheDataTheReferMade() {
        TaxTaskFixture.seed(PAYROLL);
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        // The refer creates one tax datum per raw datum, both starting at bizstatus 10.
        RawDataReferTest.refer(GuideFixture.view(), task, TaxTaskFixture.step("step20"));
        assertEquals("10 10", statuses());

        // Export status is set before the import and feedback saves.
        TaxTaskGuideServiceHelper.doSetTaxDataBizStatus2Export(task, TaxTaskFixture.step("step30"), new BatchResult<>(true, taxDataOfTask()));
        save(task, TaxTaskGuideOpEnum.IMPORT);
        // Only unit 21 is returned. File 5031 of unit 22 has imported data only in task 12.
        assertEquals(Collections.singleton(21L), TaxTaskGuideServiceHelper.getTaxUnitMapForRollImport(task, TaxTaskFixture.step("step30")));
        save(task, TaxTaskGuideOpEnum.FEEDBACK);
        // the payroll app receives the results
        HRBaseServiceHelper rawBasics = new HRBaseServiceHelper("itc_taxrawdatabasic");
        DynamicObject[] received = rawBasics.query("id,srcstatus", null);
        Arrays.stream(received).forEach(basic -> basic.set("srcstatus", "10"));
        rawBasics.update(received);
        assertEquals("50 50", statuses());

        TaxTaskGuideStepCaseInfo declareStep = TaxTaskFixture.step("step40");
        // Only file F002 is reported, because basic 702 has declarestatus 0 while 701 has 1. The
        // declare below still moves both data to 60, so this list does not block declaring.
        assertEquals(Collections.singletonList("档案编号F002：李四人员未报送。"),
                TaxTaskGuideServiceHelper.validatePrepareAndPersonDeclareForDeclare(task, declareStep, 21L));
        BatchResult<Long> toDeclare = TaxTaskGuideServiceHelper.validateDeclare(task, declareStep, 21L);
        assertTrue(GuideFixture.run(new TaskGuideDeclareTask(GuideFixture.view(), task, declareStep, TaxTaskGuideOpEnum.DECLARE, 21L),
                toDeclare.getSuccessResult()).isSuccess());
        assertEquals("60 60", statuses());
        // Both declared data are returned as undoable, and undoing them brings both back to 50.
        BatchResult<DynamicObject> toUndo = TaxTaskGuideServiceHelper.validateRollbackDeclare(task, declareStep, 21L);
        assertEquals(2, toUndo.getSuccessResult().size());
        TaxTaskGuideServiceHelper.rollbackDeclareData(task, declareStep, toUndo);
        assertEquals("50 50", statuses());

        TaxTaskGuideStepCaseInfo endStep = TaxTaskFixture.step("step50");
        // Ending is refused at 50. The data must be declared again and confirmed, reaching 70,
        // before validateEnd passes.
        assertEquals("存在未申报的个税数据，结束个税任务失败。",
                TaxTaskGuideServiceHelper.validateEnd(task, endStep, GuideFixture.view(), new AbstractFormPlugin()).getMessage());
        GuideFixture.run(new TaskGuideDeclareTask(GuideFixture.view(), task, declareStep, TaxTaskGuideOpEnum.DECLARE, 21L),
                TaxTaskGuideServiceHelper.validateDeclare(task, declareStep, 21L).getSuccessResult());
        // Confirm is validated and run under the end step, not the declare step.
        GuideFixture.run(new TaxGuideConfirmTask(GuideFixture.view(), task, endStep, TaxTaskGuideOpEnum.CONFIRM),
                TaxTaskGuideServiceHelper.validateConfirm(task, endStep).getSuccessResult());
        assertEquals("70 70", statuses());

        assertNull(TaxTaskGuideServiceHelper.validateEnd(task, endStep, GuideFixture.view(), new AbstractFormPlugin()));
        assertEquals(2, TaxTaskGuideServiceHelper.endData(task, endStep).getSuccessResult().size());
        assertEquals("80 80", statuses());
        // Undoing the end returns both data to 70, the status they had before ending.
        assertEquals(2, TaxTaskGuideServiceHelper.rollbackEndData(task, endStep).getSuccessResult().size());
        assertEquals("70 70", statuses());
    }
}
