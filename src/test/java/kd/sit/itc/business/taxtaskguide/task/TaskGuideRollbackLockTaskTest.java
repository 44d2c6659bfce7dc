/*
 * Covers undoing the lock step, by person and by payroll task, on data listed under group 41. Each
 * test seeds data, optionally validates, and runs TaskGuideRollbackLockTask. It then compares
 * stateOf strings, which pack the status, the lock record and each item's income and tax values of
 * a tax data row or raw row. The cases show three things: imported tax is cleared while income
 * stays, a rollback for a payroll task touches only data linked to that task, and a task that
 * calculates locally keeps its calculated tax and records the difference.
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

class TaskGuideRollbackLockTaskTest {

    /**
     * The lock step lists the data of a group (综合所得, 41).
     */
    private static TaxTaskGuideStepCaseInfo groupStep() {
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step30");
        step.setTabType("gp");
        step.setTabValue(41L);
        return step;
    }

    /**
     * Business status and lock record, then income and tax values of the row.
     */
    private static String stateOf(String entity, long id) {
        DynamicObject data = new HRBaseServiceHelper(entity).queryOne("id", id);
        // Example: status 10, lock record 2030 and items (1000, 1000) and (null, null) give
        // "10/2030/1000|1000/null|null". Item order follows entryentity.
        StringBuilder state = new StringBuilder(data.getString("bizstatus") + "/" + data.getString("lockoprecord.optype"));
        for (DynamicObject item : data.getDynamicObjectCollection("entryentity")) {
            // A null value is appended as the text "null", which the expected strings rely on.
            state.append('/').append(item.getString("itemvalue")).append('|').append(item.getString("calvalue"));
        }
        return state.toString();
    }

    @Test
    void undoingTheLockOfPeopleClearsTheirImportedTax() {
        // 张三's tax results are imported, 李四's fed back to payroll already; payroll has not received them
        GuideFixture.seed("40", "50", "0", "");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = groupStep();
        IFormView view = GuideFixture.view();

        // Validation passes both rows, so the later refusal of 7021 comes from the task itself.
        BatchResult<Long> checked = TaxTaskGuideServiceHelper.validateRollbackLockByPerson(task, step, new Object[]{7011L, 7021L});
        assertEquals(Arrays.asList(7011L, 7021L), checked.getSuccessResult());
        // 0 is passed where the by-task test passes payroll task 952.
        GuideFixture.run(new TaskGuideRollbackLockTask(view, task, step, TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON, 0L), checked.getSuccessResult());

        // Only the second item is cleared: income 1000 stays, and raw row 9011 mirrors the tax
        // data exactly.
        assertEquals("10/2030/1000|1000/null|null", stateOf("itc_taxdata", 7011L));
        assertEquals("10/2030/1000|1000/null|null", stateOf("itc_taxrawdata", 9011L));
        assertEquals(Collections.singletonList(7011L), GuideFixture.ids(view, 200));
        assertEquals("档案编号F002：李四的个税数据状态为已反馈，不能撤销锁定。", GuideFixture.message(view, 7021L));
        // The refused row keeps status 50, lock record 1030 and its values 2000 and 130.
        assertEquals("50/1030/2000|2000/130|130", stateOf("itc_taxdata", 7021L));
    }

    @Test
    void undoingTheLockOfAPayrollTaskLeavesDataWithoutItsPayrollRecords() {
        // payroll task 952 has a record of 李四 and an abandoned one of 张三, whose data come from payroll tasks 951 and 953
        GuideFixture.seed("40", "40", "0", "{'hsas_calpayrolltask': [{'id': 952, 'number': 'PAY02'}, {'id': 953, 'number': 'PAY03'}],"
                + "'itc_taxrawdatabasic': [{'id': 902, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'E', 'calstatus': '1', 'srcstatus': '0', 'rawcaltask': 952},"
                + " {'id': 904, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'C', 'calstatus': '1', 'srcstatus': '0', 'rawcaltask': 953},"
                + " {'id': 905, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'status': 'C', 'calstatus': '1', 'srcstatus': '0', 'rawcaltask': 952}],"
                + "'itc_taxrawdata': [" + GuideFixture.row(9012, 902, 5011, 301, 7011, "40", "") + ", " + GuideFixture.row(9013, 904, 5011, 301, 7011, "40", "")
                + ", " + GuideFixture.row(9032, 905, 5021, 302, 7021, "40", GuideFixture.items(9032, "500", "20")) + "]}");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = groupStep();
        IFormView view = GuideFixture.view();

        // Validating by task 952 still passes both 7011 and 7021.
        BatchResult<Long> checked = TaxTaskGuideServiceHelper.validateRollbackLockByTask(task, step, 952L);
        assertEquals(Arrays.asList(7011L, 7021L), checked.getSuccessResult());
        // The op is ROLLBACK_LOCK_BY_PERSON, but the id is 952. Afterwards only 7021 is reported
        // under 200, while 7011 keeps 40/1030 and its tax of 30.
        GuideFixture.run(new TaskGuideRollbackLockTask(view, task, step, TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON, 952L), checked.getSuccessResult());

        assertEquals(Collections.singletonList(7021L), GuideFixture.ids(view, 200));
        assertEquals("10/2030/2000|2000/null|null", stateOf("itc_taxdata", 7021L));
        // Raw row 9032 keeps its own income of 500, while tax data 7021 shows 2000.
        assertEquals("10/2030/500|500/null|null", stateOf("itc_taxrawdata", 9032L));
        assertEquals("40/1030/1000|1000/30|30", stateOf("itc_taxdata", 7011L));
    }

    @Test
    void undoingTheLockOfALocallyCalculatedTaskLeavesTheDifferenceToTheCalculation() {
        // the task calculates tax locally; payroll has received the data
        GuideFixture.seed("40", "40", "10", "");
        DynamicObject taxTask = new HRBaseServiceHelper("itc_taxtask").queryOne("id", 11L);
        // Stores taxtasktype "2" on task 11 before TaxTaskFixture.task loads the entity on the
        // next line.
        taxTask.set("taxtasktype", "2");
        new HRBaseServiceHelper("itc_taxtask").saveOne(taxTask);
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        IFormView view = GuideFixture.view();

        GuideFixture.run(new TaskGuideRollbackLockTask(view, task, groupStep(), TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON, 0L), Arrays.asList(7011L));

        // Unlike the payroll case, each tax item keeps its calculated value of 30 and only the
        // imported value is cleared. This holds in both the tax data and raw row 9011.
        assertEquals("10/2030/1000|1000/null|30", stateOf("itc_taxdata", 7011L));
        assertEquals("10/2030/1000|1000/null|30", stateOf("itc_taxrawdata", 9011L));
        DynamicObject taxData = new HRBaseServiceHelper("itc_taxdata").queryOne("id", 7011L);
        // The second item's diffvalue of -30 is the negative of the kept calculated 30, and
        // hasdifference becomes "1".
        assertEquals("-30/1", taxData.getDynamicObjectCollection("entryentity").get(1).getString("diffvalue") + "/" + taxData.getString("hasdifference"));
    }
}
