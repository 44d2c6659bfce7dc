/*
 * Checks the confirmation shown before special-deduction data are marked prepared, and how marking
 * and undoing change the roster rows and the task status. The ROSTER fixture gives task 11 three
 * rows with preparestatus 0. The selection goes into the billlistap list, where
 * showConfirmBeforePrepared counts it to build its message and callback, while markPreparedStatus
 * applies SAD_PREPARED or ROLLBACK_SAD_PREPARED to the given ids. prepareStatus reads the rows and
 * the task back after each step, and rows an undo skips are read from GlobalParam under two keys.
 */
package kd.sit.itc.business.taxtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.GlobalParam;

class PreparedStatusTest {

    /**
     * Three roster rows, special deductions imported for 701 and 703; 701 has referred payroll data.
     */
    private static final String ROSTER = "{'itc_taxdatabasic': ["
            + " {'id': 701, 'taxtask': 11, 'status': 'C', 'preparestatus': '0', 'srcrefnum': '1'},"
            + " {'id': 702, 'taxtask': 11, 'status': 'C', 'preparestatus': '0', 'srcrefnum': '0'},"
            + " {'id': 703, 'taxtask': 11, 'status': 'C', 'preparestatus': '0', 'srcrefnum': '0'}],"
            + "'itc_taxpreparedata': [{'id': 701, 'bizstatus': '1'}, {'id': 702, 'bizstatus': '0'}, {'id': 703, 'bizstatus': '1'}]}";

    /**
     * Joins the preparestatus of 701, 702 and 703, then the task status, e.g. 110/0 when only the
     * first two are prepared.
     */
    private static String prepareStatus() {
        HRBaseServiceHelper roster = new HRBaseServiceHelper("itc_taxdatabasic");
        return Arrays.asList(701L, 702L, 703L).stream().map(id -> roster.queryOne("preparestatus", id).getString("preparestatus"))
                .collect(Collectors.joining()) + "/" + new HRBaseServiceHelper("itc_taxtask").queryOne("taskstatus", 11L).getString("taskstatus");
    }

    @Test
    void markingPreparedCountsFirstAndFinishesTheTaskWhenAllAre() {
        TaxTaskFixture.seed(ROSTER);
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        IFormView view = new IFormView("prepare");
        BillList billList = new BillList();
        view.addControl("billlistap", billList);
        // The selected row ids are what the confirmation counts.
        billList.getSelectedRows().addAll(Arrays.asList(701L, 702L, 703L));

        TaxTaskGuideViewHelper.showConfirmBeforePrepared(view, new AbstractFormPlugin(), task);

        // Only 702 has bizstatus 0 in itc_taxpreparedata, so the message counts 3 selected rows
        // with 1 lacking imported data.
        assertEquals("共选择3条记录，其中1条未导入专项附加扣除数据。专项附加扣除数据准备完成后，可进行薪资计算，并不允许再次导入或清除专项附加扣除数据，确认继续？",
                view.getLastMessage());
        // The callback id ties the user's answer back to the SAD_PREPARED operation.
        assertEquals(TaxTaskGuideOpEnum.SAD_PREPARED.getCode(), view.getConfirmListener().getCallBackId());
        // Marking also goes through for 702, which has no imported data: both rows become 1 and
        // the task stays at 0.
        TaxTaskGuideServiceHelper.markPreparedStatus(task, new Object[]{701L, 702L}, TaxTaskGuideOpEnum.SAD_PREPARED);
        assertEquals("110/0", prepareStatus());
        // Once all three rows are prepared, the task status moves from 0 to 2.
        TaxTaskGuideServiceHelper.markPreparedStatus(task, new Object[]{703L}, TaxTaskGuideOpEnum.SAD_PREPARED);
        assertEquals("111/2", prepareStatus());
    }

    @Test
    void undoingKeepsRowsWithPayrollDataOrNotPrepared() {
        TaxTaskFixture.seed(ROSTER);
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideServiceHelper.markPreparedStatus(task, new Object[]{701L, 702L, 703L}, TaxTaskGuideOpEnum.SAD_PREPARED);

        // Undo resets 702 and 703 only; 701 has srcrefnum 1 and stays prepared, and the task
        // status drops to 1.
        TaxTaskGuideServiceHelper.markPreparedStatus(task, new Object[]{701L, 702L, 703L}, TaxTaskGuideOpEnum.ROLLBACK_SAD_PREPARED);
        assertEquals("100/1", prepareStatus());
        List<?> kept = (List<?>) GlobalParam.get("unPassSrcRefTaxDataBasicDys");
        assertEquals(701L, ((DynamicObject) kept.get(0)).getLong("id"));

        // 702 is already at 0, so undoing it again lists it under the not-prepared key instead.
        TaxTaskGuideServiceHelper.markPreparedStatus(task, new Object[]{702L}, TaxTaskGuideOpEnum.ROLLBACK_SAD_PREPARED);
        List<?> notPrepared = (List<?>) GlobalParam.get("unPassPreStatusTaxDataBasicDys");
        assertEquals(702L, ((DynamicObject) notPrepared.get(0)).getLong("id"));

        IFormView view = new IFormView("prepare");
        view.addControl("billlistap", new BillList());
        // With an empty selection, a request to pick a row is shown instead of the confirmation.
        TaxTaskGuideViewHelper.showConfirmBeforePrepared(view, new AbstractFormPlugin(), task);
        assertEquals("请选择一条数据进行操作。", view.getLastMessage());
    }
}
