/*
 * Checks referring payroll data (itc_taxrawdata) into tax data (itc_taxdata) for task 11, and
 * returning a payroll task's data again. A refer takes two calls: validateReferSrcDataBasic picks
 * the tax file ids that can be referred, and refRawData merges those files' payroll data per file
 * and category. refRawData also sets the roster's srcrefnum, links the raw rows to the merged tax
 * data and logs an operation record. A return validates by payroll task, then hands the file ids
 * to a rollback task run through MultiThreadTaskExecutor, and the tax data are rebuilt from the
 * sources that remain. taxData flattens one file-and-category result for the assertions.
 */
package kd.sit.itc.business.taxtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataReferRollbackTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

class RawDataReferTest {

    /**
     * Person 501 has payroll data of two payroll tasks (951, 952), person 502 of one (951) in two categories, the
     * second (1020) not configured in the task.
     */
    static final String PAYROLL = "'hsas_calpayrolltask': [{'id': 951, 'number': 'PAY01'}, {'id': 952, 'number': 'PAY02'}],"
            + "'itc_taxrawdatabasic': ["
            + " {'id': 901, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'C', 'calstatus': '1', 'rawcaltask': 951, 'rawtype': 'hsas', 'rawdatakey': 'K901'},"
            + " {'id': 902, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'C', 'calstatus': '1', 'rawcaltask': 952, 'rawtype': 'hsas', 'rawdatakey': 'K902'},"
            + " {'id': 903, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'status': 'C', 'calstatus': '1', 'rawcaltask': 951, 'rawtype': 'hsas', 'rawdatakey': 'K903'}],"
            + "'itc_taxrawdata': ["
            + " {'id': 9011, 'taxdatabasic': 901, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5011, 'employment': 91, 'taxperson': 301,"
            + "  'taxunit': 21, 'bizstatus': '05', 'status': 'C', 'entryentity': [{'id': 90111, 'taxitem': 81, 'datadirect': '1', 'itemvalue': '1000', 'calvalue': '1000'}]},"
            + " {'id': 9021, 'taxdatabasic': 902, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5011, 'employment': 91, 'taxperson': 301,"
            + "  'taxunit': 21, 'bizstatus': '05', 'status': 'C', 'entryentity': [{'id': 90211, 'taxitem': 81, 'datadirect': '1', 'itemvalue': '500', 'calvalue': '500'}]},"
            + " {'id': 9031, 'taxdatabasic': 903, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5021, 'employment': 91, 'taxperson': 302,"
            + "  'taxunit': 21, 'bizstatus': '05', 'status': 'C', 'entryentity': [{'id': 90311, 'taxitem': 81, 'datadirect': '1', 'itemvalue': '800', 'calvalue': '800'}]},"
            + " {'id': 9032, 'taxdatabasic': 903, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1020, 'taxfile': 5021, 'employment': 91, 'taxperson': 302,"
            + "  'taxunit': 21, 'bizstatus': '05', 'status': 'C', 'entryentity': [{'id': 90321, 'taxitem': 81, 'datadirect': '1', 'itemvalue': '300', 'calvalue': '300'}]}]";

    /**
     * Roster rows for 501 and 502, both with srcrefnum 0; 501 is declared (1), and 502's declare
     * status is the argument, so a test can leave it undeclared.
     */
    static String roster(String declareStatusOf502) {
        return "'itc_taxdatabasic': ["
                + " {'id': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'taxfileboid': 501, 'taxunit': 21, 'status': 'C', 'declarestatus': '1', 'srcrefnum': '0'},"
                + " {'id': 702, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'taxfileboid': 502, 'taxunit': 21, 'status': 'C', 'declarestatus': '"
                + declareStatusOf502 + "', 'srcrefnum': '0'}]";
    }

    /**
     * Passes only the validated file ids to refRawData, so a file that fails validation is never
     * referred.
     */
    static BatchResult<?> refer(IFormView view, TaxTaskEntity task, TaxTaskGuideStepCaseInfo step) {
        BatchResult<Long> files = TaxTaskGuideServiceHelper.validateReferSrcDataBasic(task, step, null);
        return TaxTaskGuideViewHelper.refRawData(view, task, step, files.getSuccessResult());
    }

    /**
     * Returns bizstatus/refer record type/item=value pairs for the file's active (C) tax data in
     * one category, e.g. 10/1010/81=1500, or null when there is none.
     */
    static String taxData(long taxFileId, long categoryId) {
        DynamicObject data = new HRBaseServiceHelper("itc_taxdata").queryOne("id", new QFilter[]{new QFilter("taxfile.id", "=", taxFileId),
                new QFilter("taxcategory.id", "=", categoryId), new QFilter("status", "=", "C")});
        if (data == null) {
            return null;
        }
        StringBuilder items = new StringBuilder();
        for (DynamicObject item : data.getDynamicObjectCollection("entryentity")) {
            items.append(item.getLong("taxitem.id")).append('=').append(item.getString("itemvalue"));
        }
        return data.getString("bizstatus") + "/" + data.getString("refoprecord.optype") + "/" + items;
    }

    @Test
    void referMergesThePayrollDataOfTheSelectedFilesIntoTaxData() {
        TaxTaskFixture.seed("{" + PAYROLL + "," + roster("1") + "}");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step20");
        IFormView view = new IFormView("taxtaskguide");

        // Both files have calculable payroll data, so both pass.
        assertEquals(Arrays.asList(5011L, 5021L), TaxTaskGuideServiceHelper.validateReferSrcDataBasic(task, step, null).getSuccessResult());
        // 1020 is reported because 502 has payroll data in a category the task does not configure.
        assertEquals(Collections.singleton(1020L), TaxTaskGuideServiceHelper.validateCategoryComplete(task, new ArrayList<>()));
        BatchResult<?> result = refer(view, task, step);

        assertTrue(result.isSuccess());
        assertEquals(2, result.getSuccessResult().size());
        // 501's two 1010 sources add up, 1000 + 500 = 1500; the tax data get bizstatus 10 and a
        // refer record of type 1010.
        assertEquals("10/1010/81=1500", taxData(5011L, 1010L));
        assertEquals("10/1010/81=800", taxData(5021L, 1010L));
        // The unconfigured category 1020 still gets tax data of its own.
        assertEquals("10/1010/81=300", taxData(5021L, 1020L));
        HRBaseServiceHelper roster = new HRBaseServiceHelper("itc_taxdatabasic");
        // srcrefnum ends as 2 for 501, which has two payroll tasks (951, 952) in 1010, and as 1
        // for 502, which has a single source per category.
        assertEquals("2", roster.queryOne("srcrefnum", 701L).getString("srcrefnum"));
        assertEquals("1", roster.queryOne("srcrefnum", 702L).getString("srcrefnum"));
        // Raw row 9021 now points at 501's merged tax data and is itself marked 10.
        DynamicObject raw = new HRBaseServiceHelper("itc_taxrawdata").queryOne("taxdata,bizstatus", 9021L);
        assertEquals("10", raw.getString("bizstatus"));
        assertEquals(raw.getLong("taxdata"), new HRBaseServiceHelper("itc_taxdata").queryOne("id", new QFilter[]{
                new QFilter("taxfile.id", "=", 5011L)}).getLong("id"));
        // One successful refer record is logged for the whole run.
        assertEquals(1, new HRBaseServiceHelper("itc_taxtaskrecord").query("id", new QFilter[]{new QFilter("optype", "=", "1010"),
                new QFilter("result", "=", "1"), new QFilter("taxtask.id", "=", 11L)}).length);
        DynamicObject taxTask = new HRBaseServiceHelper("itc_taxtask").queryOne("taxtaskcatgentry", 11L);
        // The task's first category entry counts 2 tax data after the refer.
        assertEquals(2, taxTask.getDynamicObjectCollection("taxtaskcatgentry").get(0).getInt("taxdatanum"));
        // The page cache keeps the run's result, grouping both file ids under status 200.
        assertTrue(view.getPageCache().get("dataOfPrevRequest").contains("\"statusIdMap\":{200:[5011,5021]}"));
    }

    @Test
    void referSkipsPeopleNotDeclaredWhenTheTaskNeedsIt() {
        TaxTaskFixture.seed("{" + PAYROLL + "," + roster("0") + "}");
        DynamicObject taxTask = new HRBaseServiceHelper("itc_taxtask").queryOne("id", 11L);
        // With declaration required and 502 undeclared (0), only 501 may be referred.
        taxTask.set("isneeddeclare", true);
        new HRBaseServiceHelper("itc_taxtask").saveOne(taxTask);

        BatchResult<?> result = refer(new IFormView("taxtaskguide"), TaxTaskFixture.task(11L), TaxTaskFixture.step("step20"));

        assertEquals(1, result.getSuccessResult().size());
        // The failure names 502's file and person, and 502 gets no tax data.
        assertEquals("档案编号F002：李四(P002)的人员未报送，不能导入算薪数据。", result.getFailResultOriginal().get(0).getMessage());
        assertEquals("10/1010/81=1500", taxData(5011L, 1010L));
        assertEquals(null, taxData(5021L, 1010L));
    }

    @Test
    void nothingToReferWithoutCalculablePayrollData() {
        // Only the roster is seeded, with no payroll data at all.
        TaxTaskFixture.seed("{" + roster("1") + "}");

        BatchResult<Long> result = TaxTaskGuideServiceHelper.validateReferSrcDataBasic(TaxTaskFixture.task(11L), TaxTaskFixture.step("step20"), null);

        // Having nothing to refer counts as a failure with a message, yet getSuccessResult is an
        // empty list rather than null.
        assertFalse(result.isSuccess());
        assertEquals("暂无可导入数据。", result.getMessage());
        List<Long> none = result.getSuccessResult();
        assertTrue(none.isEmpty());
    }

    @Test
    void referCreatesTheRosterRowOfAFileWithoutOneAndVoidsTaxDataWhoseSourcesAreGone() {
        // 501 keeps tax data 801 while its payroll data were voided; 502 has payroll data but no roster row
        TaxTaskFixture.seed("{" + PAYROLL.replace("'taxfile': 5011, 'status': 'C'", "'taxfile': 5011, 'status': 'E'") + ","
                + "'itc_taxdatabasic': [{'id': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'taxfileboid': 501, 'taxunit': 21,"
                + " 'status': 'C', 'declarestatus': '1', 'srcrefnum': '1'}],"
                + "'itc_taxdata': [{'id': 801, 'taxdatabasic': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5011,"
                + " 'taxunit': 21, 'bizstatus': '10', 'status': 'C'}]}");

        // refRawData is called directly with both ids, without validation, so 501 is processed
        // even though all its payroll data are void (E).
        BatchResult<?> result = TaxTaskGuideViewHelper.refRawData(new IFormView("refer"), TaxTaskFixture.task(11L),
                TaxTaskFixture.step("step20"), Arrays.asList(5011L, 5021L));

        assertEquals(2, result.getSuccessResult().size());
        // 501's old tax data 801 has no active source left, so it is voided.
        assertEquals("E", new HRBaseServiceHelper("itc_taxdata").queryOne("status", 801L).getString("status"));
        assertEquals("10/1010/81=800", taxData(5021L, 1010L));
        // 502 had no roster row, so the refer creates one with srcrefnum 1.
        DynamicObject created = new HRBaseServiceHelper("itc_taxdatabasic").queryOne("srcrefnum", new QFilter[]{new QFilter("taxfile.id", "=", 5021L)});
        assertEquals("1", created.getString("srcrefnum"));
    }

    /**
     * Validates the files that have payroll data of payroll task rawCalTaskId, adds those ids to a
     * by-task rollback task and runs it on the import thread pools.
     */
    static BatchResult<?> returnPayrollData(TaxTaskEntity task, TaxTaskGuideStepCaseInfo step, long rawCalTaskId) {
        BatchResult<Long> files = TaxTaskGuideServiceHelper.validateRollbackReferSrcDataByTask(task, step, rawCalTaskId);
        TaskGuideRawDataReferRollbackTask rollback = new TaskGuideRawDataReferRollbackTask(new IFormView("rollback"), task, step,
                TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK, rawCalTaskId);
        rollback.addData(500, files.getSuccessResult());
        return MultiThreadTaskExecutor.execute(rollback, false, SITThreadPoolFactory.getImportPrepareThreadPool(),
                SITThreadPoolFactory.getImportHanddataThreadPool());
    }

    @Test
    void returningAPayrollTaskRebuildsTaxDataFromTheRemainingSources() {
        TaxTaskFixture.seed("{" + PAYROLL + "," + roster("1") + "}");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step20");
        refer(new IFormView("refer"), task, step);
        // Keeps 501's merged tax data id to check a by-person return against it.
        long taxDataOf501 = new HRBaseServiceHelper("itc_taxrawdata").queryOne("taxdata", 9011L).getLong("taxdata");

        // A by-person return for that tax data resolves to file 5011.
        assertEquals(Collections.singletonList(5011L), TaxTaskGuideServiceHelper.validateRollbackReferSrcDataByPerson(task, step,
                new Object[]{taxDataOf501}).getSuccessResult());
        BatchResult<?> result = returnPayrollData(task, step, 951L);

        assertEquals(2, result.getSuccessResult().size());
        // After 951 is returned, 501 keeps only 952's 500 under a return record of type 2020, and
        // 502, which had only 951 data, loses both categories.
        assertEquals("10/2020/81=500", taxData(5011L, 1010L));
        assertEquals(null, taxData(5021L, 1010L));
        assertEquals(null, taxData(5021L, 1020L));
        HRBaseServiceHelper roster = new HRBaseServiceHelper("itc_taxdatabasic");
        // srcrefnum drops to 1 for 501, which has one source left, and to 0 for 502.
        assertEquals("1", roster.queryOne("srcrefnum", 701L).getString("srcrefnum"));
        assertEquals("0", roster.queryOne("srcrefnum", 702L).getString("srcrefnum"));
        HRBaseServiceHelper rawBasics = new HRBaseServiceHelper("itc_taxrawdatabasic");
        // The headers of payroll task 951 (901, 903) are voided, while 952's header (902) stays.
        assertEquals("E/C/E", rawBasics.queryOne("status", 901L).getString("status") + "/" + rawBasics.queryOne("status", 902L).getString("status")
                + "/" + rawBasics.queryOne("status", 903L).getString("status"));
        DynamicObject returned = new HRBaseServiceHelper("itc_taxrawdata").queryOne("taxdata", 9011L);
        // Raw row 9011 is unlinked (taxdata 0), set back to bizstatus 05 and stamped with the
        // return record.
        assertEquals("0/05/2020", returned.getLong("taxdata") + "/" + returned.getString("bizstatus") + "/" + returned.getString("refoprecord.optype"));
        // The return record's description stores the payroll task id as JSON.
        assertEquals("{\"rawCalTaskId\":951}", new HRBaseServiceHelper("itc_taxtaskrecord").queryOne("description",
                new QFilter[]{new QFilter("optype", "=", "2020")}).getString("description"));
    }

    @Test
    void lockedPayrollDataIsNotReturned() {
        // Record 991 (type 1030, result 1) is seeded so a raw row's lockoprecord can point at it.
        TaxTaskFixture.seed("{" + PAYROLL + "," + roster("1") + ",'itc_taxtaskrecord': [{'id': 991, 'optype': '1030', 'result': '1'}]}");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step20");
        refer(new IFormView("refer"), task, step);
        DynamicObject locked = new HRBaseServiceHelper("itc_taxrawdata").queryOne("id", 9011L);
        locked.set("lockoprecord", 991L);
        new HRBaseServiceHelper("itc_taxrawdata").saveOne(locked);

        BatchResult<?> result = returnPayrollData(task, step, 951L);

        // Only 502 is returned; 501 fails with the locked message and keeps its merged 1500.
        assertEquals(1, result.getSuccessResult().size());
        assertEquals("档案编号F001：张三(P001)的算薪数据已锁定，不能退回。", result.getFailResultOriginal().get(0).getMessage());
        assertEquals("10/1010/81=1500", taxData(5011L, 1010L));
        assertEquals(null, taxData(5021L, 1010L));
        // An empty id array fails by-person validation.
        assertFalse(TaxTaskGuideServiceHelper.validateRollbackReferSrcDataByPerson(task, step, new Object[0]).isSuccess());
    }

    @Test
    void aPersonWithSeveralSourcesInOneCategoryCountsAsMultiSourceWhateverItsOtherCategories() {
        // payroll task 952 also pays 501 in category 1020, which comes after 1010
        TaxTaskFixture.seed("{" + PAYROLL.replace("]}]", "]}, {'id': 9022, 'taxdatabasic': 902, 'taxtask': 11, 'yearmonth': 202403,"
                + " 'taxcategory': 1020, 'taxfile': 5011, 'employment': 91, 'taxunit': 21, 'bizstatus': '05', 'status': 'C'}]") + "," + roster("1") + "}");

        // The replace appends row 9022, which gives 501 a single 1020 source after 1010's two;
        // srcrefnum is still expected as 2.
        refer(new IFormView("refer"), TaxTaskFixture.task(11L), TaxTaskFixture.step("step20"));

        assertEquals("2", new HRBaseServiceHelper("itc_taxdatabasic").queryOne("srcrefnum", 701L).getString("srcrefnum"));
    }
}
