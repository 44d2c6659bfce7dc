/*
 * Tests the download tasks of the tax task guide. Each test seeds data through GuideFixture,
 * builds a BillList over an entity with the given columns and selected ids, and runs a task
 * through MultiThreadTaskExecutor on the two tax task pools. It then reads back the xlsx that the
 * export log points to; the log is named after the entity or report and the task id. rowsOfExport
 * flattens the sheet into '|'-joined rows and adds a completion line, so each test compares one
 * list. The tax data and difference report tests expect a person's payroll sources to follow the
 * person's row as numbered sub-rows.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.host.Files;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListOperationColumn;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

class DownLoadTasksTest {

    /**
     * 张三's tax data 7011 come from two payroll records (9011 of 951 with income 600, 9012 of 952 with 400).
     */
    private static void seedTwoSources() {
        // Adds a second payroll task 952 with raw basic 902 and raw data 9012. This record belongs
        // to the same file 5011 and tax data 7011, with income 400 and tax 12.
        GuideFixture.seed("60", "60", "10", "{'hsas_calpayrolltask': [{'id': 952, 'number': 'PAY02'}],"
                + "'itc_taxrawdatabasic': [{'id': 902, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'C', 'calstatus': '1', 'srcstatus': '10', 'rawcaltask': 952}],"
                + "'itc_taxrawdata': [" + GuideFixture.row(9012, 902, 5011, 301, 7011, "60", GuideFixture.items(9012, "400", "12")) + "]}");
        // GuideFixture seeds 9011 with calvalue 1000 and 30, mirroring 7011. These are lowered to
        // 600 and 18 so that the two sources add up to 7011's values: 600 + 400 = 1000 and 18 + 12
        // = 30.
        HRBaseServiceHelper raws = new HRBaseServiceHelper("itc_taxrawdata");
        DynamicObject raw = raws.queryOne("id", 9011L);
        // Entry 0 is item 81 (income) and entry 1 is item 82 (tax), in the order
        // GuideFixture.items writes them.
        raw.getDynamicObjectCollection("entryentity").get(0).set("calvalue", "600");
        raw.getDynamicObjectCollection("entryentity").get(1).set("calvalue", "18");
        raws.saveOne(raw);
    }

    /**
     * A list of the entity with the columns (field key and caption, one after the other) and an operation column,
     * the rows of the ids selected.
     */
    private static BillList list(String entity, List<Long> selected, String... columns) {
        IFormView view = GuideFixture.view();
        ListGridView grid = new ListGridView();
        // The operation column comes first, and none of the expected exports has a column for it.
        grid.getItems().add(new ListOperationColumn());
        // Columns come as key and caption pairs. An odd count would make columns[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i += 2) {
            grid.getItems().add(new ListColumn(columns[i], columns[i + 1]));
        }
        BillList billList = new BillList();
        billList.setBillFormId(entity);
        billList.setView(view);
        // The grid is registered on the view under the list's grid key.
        view.addControl(billList.getListGridViewKey(), grid);
        selected.forEach(id -> billList.getSelectedRows().add(new ListSelectedRow(id)));
        return billList;
    }

    private static void run(PageMultiThreadTask<?> task, String key, int total) {
        // Pages hold 500 rows, so the two ids of every test fit in a single page.
        task.addData(key, total, 500, 1);
        MultiThreadTaskExecutor.execute(task, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
    }

    /**
     * The rows of the file the export log of the name leads to, cells joined by '|'.
     */
    private static List<String> rowsOfExport(String logName) throws IOException {
        // Picks the export log by its name together with exportstatus "1".
        DynamicObject log = new HRBaseServiceHelper("bos_exportlog").queryOne("downloadurl", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("name", "=", logName), new kd.bos.orm.query.QFilter("exportstatus", "=", "1")});
        List<String> rows = new ArrayList<>();
        try (InputStream in = Files.open(log.getString("downloadurl")); Workbook workbook = new XSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    // Every cell is read as text. A numeric cell would make POI throw here, so the
                    // export must write each cell as a string for these tests to pass.
                    cells.add(cell.getStringCellValue());
                }
                rows.add(String.join("|", cells));
            }
        }
        // The completion line checks the counts the log recorded. For example, two people plus
        // 张三's two sources give "complete 4 of 4".
        rows.add("complete " + log.getString("complete") + " of " + log.getString("total"));
        return rows;
    }

    @Test
    void taxDataListWithTheSourcesOfEachPerson() throws IOException {
        seedTwoSources();
        BillList billList = list("itc_taxdata", Arrays.asList(7011L, 7021L), "customseq", "序号", "taxfile.number", "档案编号",
                "taxperson.name", "姓名", "it_81", "收入额", "it_82", "应纳税额");

        run(new TaxTaskGuideDownLoadTask(TaxTaskFixture.task(11L), billList, TaxTaskFixture.step("step40")), "itc_taxdata", 2);

        // 李四 has a single source and gets no sub-rows. 张三's two sources follow his row as 2.1
        // (600, 18) and 2.2 (400, 12). All four rows count toward the completion line.
        assertEquals(Arrays.asList("序号|档案编号|姓名|收入额|应纳税额", "1|F002|李四|2000|130", "2|F001|张三|1000|30",
                "2.1|F001|张三|600|18", "2.2|F001|张三|400|12", "complete 4 of 4"), rowsOfExport("itc_taxdata11"));
    }

    /**
     * Sets the tax item 82 (应纳税额) of a row: value, calculated value, difference.
     */
    private static void setTax(String entity, long id, String value, String calValue, String diffValue) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject data = helper.queryOne("id", id);
        // Entry 1 is tax item 82 (应纳税额), because items() writes income first.
        DynamicObject item = data.getDynamicObjectCollection("entryentity").get(1);
        item.set("itemvalue", value);
        item.set("calvalue", calValue);
        item.set("diffvalue", diffValue);
        helper.saveOne(data);
    }

    @Test
    void differenceReportWithTheSourcesOfEachPerson() throws IOException {
        seedTwoSources();
        // 7011 gets 30 from the tax office, 28 calculated and a difference of 2. Its sources give
        // 17 + 11 = 28 calculated and 1 + 1 = 2 difference.
        setTax("itc_taxdata", 7011L, "30", "28", "2");
        setTax("itc_taxrawdata", 9011L, "18", "17", "1");
        setTax("itc_taxrawdata", 9012L, "12", "11", "1");
        BillList billList = list("itc_taxdata", Arrays.asList(7011L, 7021L), "customseq", "序号", "taxfile.number", "档案编号",
                "rp_82_t", "税局应纳税额", "rp_82_c", "计算应纳税额", "rp_82_d", "差值");

        // This task is paged under "defaultData" rather than the entity name, and its log is named
        // itc_taxdatadiffreport11.
        run(new TaskGuideDifferenceReportDownLoadTask(TaxTaskFixture.task(11L), billList, TaxTaskFixture.step("step40")), "defaultData", 2);

        // 李四 is left unchanged, so his row shows 130 against 130 with a difference written as
        // "0.00". The differences set above appear as the strings given.
        assertEquals(Arrays.asList("序号|档案编号|税局应纳税额|计算应纳税额|差值", "1|F002|130|130|0.00", "2|F001|30|28|2",
                "2.1|F001|18|17|1", "2.2|F001|12|11|1", "complete 4 of 4"), rowsOfExport("itc_taxdatadiffreport11"));
    }

    @Test
    void payrollDataOfACategory() throws IOException {
        GuideFixture.seed("60", "60", "10", "");
        BillList billList = list("itc_taxrawdata", Arrays.asList(9011L, 9031L), "fseq", "序号", "taxfile.number", "档案编号",
                "taxperson.name", "姓名", "it_81", "收入额");
        // Category 1010 is the category GuideFixture gives both raw rows, so both are exported.
        billList.getView().getFormShowParameter().setCustomParam("taxCategoryId", 1010L);

        run(new TaskGuideRawDataDownLoadTask(TaxTaskFixture.task(11L), billList.getView(), billList), "itc_taxrawdata", 2);

        // Raw data rows get no sub-rows, so the count is 2 of 2.
        assertEquals(Arrays.asList("序号|档案编号|姓名|收入额", "1|F002|李四|2000", "2|F001|张三|1000", "complete 2 of 2"),
                rowsOfExport("itc_taxrawdata11"));
    }

    @Test
    void rosterOfTheCurrentTab() throws IOException {
        GuideFixture.seed("60", "60", "10", "");
        BillList billList = list("itc_taxdatabasic", Arrays.asList(701L, 702L), "fseq", "序号", "taxfile.number", "档案编号",
                "taxperson.name", "姓名", "declarestatus", "报送状态");
        // The active tab key "alltab", registered under "tabap", is appended to the log name:
        // itc_taxdatabasic11alltab.
        Tab tab = new Tab();
        tab.activeTab("alltab");
        billList.getView().addControl("tabap", tab);

        run(new TaskGuideStep0RawDataDownLoadTask(TaxTaskFixture.task(11L), billList), "itc_taxdatabasic", 2);

        // 报送状态 shows the seeded declarestatus values: 0 for 702 (李四) and 1 for 701 (张三).
        assertEquals(Arrays.asList("序号|档案编号|姓名|报送状态", "1|F002|李四|0", "2|F001|张三|1", "complete 2 of 2"),
                rowsOfExport("itc_taxdatabasic11alltab"));
    }

    private static TaxDataBasicDownLoadTask preparationDataTask(String byKey) {
        // Only preparation row 701 (file 5011) has a deduction, 7101, which carries item 83 at
        // 2000 and bizstatus '1'.
        GuideFixture.seed("60", "60", "10", "{'sitbs_taxitem': [{'id': 83, 'number': 'CHILD_EDU', 'name': '子女教育'}],"
                + "'itc_taxpreparedata': [{'id': 701, 'taxfile': 5011, 'taxtask': 11, 'taxperson': 301}, {'id': 702, 'taxfile': 5021, 'taxtask': 11, 'taxperson': 302}],"
                + "'itc_taxdeduct': [{'id': 7101, 'taxdatabasic': 701, 'taxfile': 5011, 'taxtask': 11, 'yearmonth': 202403, 'bizstatus': '1', 'refoprecord': 991,"
                + " 'entryentity': [{'id': 71011, 'taxitem': 83, 'itemvalue': '2000'}]}]}");
        BillList billList = list("itc_taxpreparedata", Arrays.asList(701L, 702L), "fseq", "序号", "taxfile.number", "档案编号",
                "taxperson.name", "姓名", "childedu", "子女教育", "bizstatus", "导入状态", "taxtask.taskstatus", "准备状态");
        TaxDataBasicDownLoadTask task = new TaxDataBasicDownLoadTask(TaxTaskFixture.task(11L), billList, byKey);
        // Item 83 is the only deduction item handed to the task. The expected 子女教育 column holds
        // 2000 for 张三 and nothing for 李四.
        task.setDeductionItems(new TaxItemEntity[]{TaxItemEntity.newInstance(new HRBaseServiceHelper("sitbs_taxitem").queryOne("id", 83L))});
        return task;
    }

    @Test
    void preparationDataWithTheirDeductions() throws IOException {
        // BY_DATA_BASIC_ID runs over the preparation ids 701 and 702 directly.
        GuideFixture.run(preparationDataTask(TaxDataBasicDownLoadTask.BY_DATA_BASIC_ID), Arrays.asList(701L, 702L));

        assertEquals(Arrays.asList("序号|档案编号|姓名|子女教育|导入状态|准备状态", "1|F002|李四||0|未完成", "2|F001|张三|2000|1|未完成",
                "complete 2 of 2"), rowsOfExport("itc_taxpreparedata11"));
    }

    @Test
    void preparationDataOfTaxFilesWithTheirDeductions() throws IOException {
        TaxDataBasicDownLoadTask task = preparationDataTask(TaxDataBasicDownLoadTask.BY_FILE);

        // BY_FILE runs over tax file objects queried with id, number and boid rather than over
        // plain ids.
        GuideFixture.run(task, Arrays.asList(new HRBaseServiceHelper("itc_taxfile").query("id,number,boid", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("id", "in", Arrays.asList(5011L, 5021L))})));

        // When the task runs by file, the rows come as F001 then F002 and 姓名 is empty. 子女教育 stays
        // empty for F002, which has no deduction.
        assertEquals(Arrays.asList("序号|档案编号|姓名|子女教育|导入状态|准备状态", "1|F001||2000|1|未完成", "2|F002|||0|未完成",
                "complete 2 of 2"), rowsOfExport("itc_taxpreparedata11"));
    }
}
