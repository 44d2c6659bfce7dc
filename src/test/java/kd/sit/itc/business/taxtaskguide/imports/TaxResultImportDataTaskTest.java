/*
 * Tests importing tax results and special deductions into task 11 from spreadsheets built in
 * memory with POI and stored through Files.store. importFile opens the importing page through
 * TaxTaskGuideImportServiceHelper. It then rebuilds a TaxResultImportConfig from the template, as
 * the importing form's plugin does. Finally it runs a "resolveExcel" task and an "importData" task
 * on two pools and waits for both. The tests check item values on tax data and their raw payroll
 * rows, per-row errors in the import logger's log cache, the failed-rows file and the import log
 * counts. results() seeds the same data for each test, varied only by bizstatus and srcstatus.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Files;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

class TaxResultImportDataTaskTest {

    /**
     * Header row in template column order, written as row 0 because the template's
     * headerlinenumber is 0.
     */
    static final String[] HEAD = {"姓名", "证件号码", "所得项目", "税款所属期起", "税款所属期止", "应补退税额"};

    /**
     * The tax results template (name, id number and income item identify a row) and its items: the income item 83
     * and the returned tax 84; people 张三 (two payroll sources, 收入额 1000 and 500) and 李四 (one source, no 84 yet).
     */
    static String results(String bizStatus, String srcStatus) {
        // The raw rows of tax data 801 carry item 84 calvalues 50 and 25, which sum to the 75
        // stored on 801. Tax data 802 has no 84 entry at all.
        return "'hrpi_percre': [{'id': 401, 'number': 'ID001'}, {'id': 402, 'number': 'ID002'}],"
                + "'sitbs_taxitem': [{'id': 83, 'name': '正常工资薪金所得', 'incomeitem': true, 'country': 1000001, 'taxcategories': [{'id': 831, 'fbasedataid': 1010}]},"
                + " {'id': 84, 'name': '应补退税额', 'datatype': 1010, 'caltaxtype': 1020, 'country': 1000001, 'taxcategories': [{'id': 841, 'fbasedataid': 1010}]}],"
                + "'sitbs_nettaxalgo': [{'id': 1, 'taxcategory': 1010, 'expression': 'TP.81'}],"
                + "'sitbs_taxtemplate': [{'id': 63, 'name': '综合所得结果', 'enable': '1', 'taxgroup': 41, 'scene': '1', 'headerlinenumber': 0, 'entryentity': ["
                + " {'seq': 1, 'isonly': '1', 'fieldkey': 'taxperson.name', 'importfield': '姓名', 'ismustinput': true},"
                + " {'seq': 2, 'isonly': '1', 'fieldkey': 'percre.number', 'importfield': '证件号码', 'ismustinput': true},"
                + " {'seq': 3, 'isonly': '1', 'fieldkey': 'taxcategory.incomeitem', 'taxitem': 83, 'importfield': '所得项目'},"
                + " {'seq': 4, 'isonly': '0', 'fieldkey': 'itc_taxtask.taxstartdate', 'importfield': '税款所属期起'},"
                + " {'seq': 5, 'isonly': '0', 'fieldkey': 'itc_taxtask.taxenddate', 'importfield': '税款所属期止'},"
                + " {'seq': 6, 'isonly': '0', 'fieldkey': '', 'taxitem': 84, 'importfield': '应补退税额'}]}],"
                + "'bos_importlog': [{'id': 99, 'name': '个税结果导入'}],"
                + "'itc_taxrawdatabasic': [{'id': 901, 'srcstatus': '" + srcStatus + "'}, {'id': 902, 'srcstatus': '" + srcStatus + "'},"
                + " {'id': 903, 'srcstatus': '" + srcStatus + "'}],"
                + "'itc_taxrawdata': [" + raw(9011, 901, 801, "1000", "50") + "," + raw(9021, 902, 801, "500", "25") + "," + raw(9031, 903, 802, "800", "") + "],"
                + "'itc_taxdata': [{'id': 801, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'taxperson': 301, 'percre': 401, 'taxunit': 21,"
                + "  'taxcategory': 1010, 'status': 'C', 'bizstatus': '" + bizStatus + "', 'entryentity': [{'taxitem': 81, 'itemvalue': '1500', 'calvalue': '1500'},"
                + "  {'taxitem': 84, 'itemvalue': '75', 'calvalue': '75'}]},"
                + " {'id': 802, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'taxperson': 302, 'percre': 402, 'taxunit': 21,"
                + "  'taxcategory': 1010, 'status': 'C', 'bizstatus': '" + bizStatus + "', 'entryentity': [{'taxitem': 81, 'itemvalue': '800', 'calvalue': '800'}]}]";
    }

    /**
     * Builds one raw row linked to both its raw basic and its tax datum. Item 84 has only a
     * calvalue, and an empty tax argument leaves it ''.
     */
    static String raw(long id, long basic, long taxData, String income, String tax) {
        return "{'id': " + id + ", 'taxdatabasic': " + basic + ", 'taxdata': " + taxData + ", 'taxtask': 11, 'yearmonth': 202403, 'status': 'C',"
                + " 'bizstatus': '30', 'entryentity': [{'taxitem': 81, 'itemvalue': '" + income + "', 'calvalue': '" + income + "'},"
                + " {'taxitem': 84, 'calvalue': '" + tax + "'}]}";
    }

    /**
     * Writes each array as one row of string cells starting at row 0, so numbers and dates are
     * also strings. Returns the url that Files.store gives.
     */
    static String file(String[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet("sheet1");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
            return Files.store("results.xlsx", out.toByteArray());
        }
    }

    /**
     * Uses the task's period, 2024-03-01 to 2024-03-31. The refused row in the third test uses a
     * different period instead.
     */
    static String[] row(String name, String idNumber, String value) {
        return new String[]{name, idNumber, "正常工资薪金所得", "2024-03-01", "2024-03-31", value};
    }

    /**
     * The wizard asks for the importing page of the uploaded file; the page's plugin then builds the configuration
     * from the template and runs the two parts of the import on pool threads, as the importing form does.
     */
    static TaxResultImportConfig importFile(TaxTaskEntity task, TaxTaskGuideStepCaseInfo step, TaxTaskGuideOpEnum opEnum, String url,
                                            long templateId) throws Exception {
        IFormView view = new IFormView("taxresultimport" + opEnum);
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        view.getPageCache().put("templateId", String.valueOf(templateId));
        view.getPageCache().put("head", "head");
        view.getPageCache().put("headerLineNumber", "0");
        // Maps tax unit 21 to the uploaded url. The importing page's custom params, templateId,
        // url, headerLineNumber and taxUnitId, are read back from the form this call opens.
        TaxTaskGuideImportServiceHelper.openImportingPage(Collections.singletonMap(21L, url), view, task, "TaxTaskGuidePlugin", "import",
                "itc_taxdata", step, opEnum.getCode(), plugin);
        FormShowParameter importing = view.getLastForm();
        assertEquals("itc_taxresultimporting", importing.getFormId());

        DynamicObject template = new HRBaseServiceHelper("sitbs_taxtemplate").queryOne("id", Long.valueOf((String) importing.getCustomParam("templateId")));
        Map<Integer, TaxtemplateEntity> templateMap = new HashMap<>();
        Set<Integer> onlyFields = new HashSet<>();
        Set<Long> itemIds = new HashSet<>();
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            // Column index is seq minus 1, so seq 1 maps to column 0. Columns with isonly "1" form
            // the key that identifies a row: 0, 1 and 2 for template 63.
            int col = entry.getInt("seq") - 1;
            templateMap.put(col, new TaxtemplateEntity(entry.getLong("id"), entry.getString("isonly"), entry.getLong("taxitem.id"),
                    entry.getString("fieldkey"), entry.getString("importfield"), entry.getBoolean("ismustinput")));
            if ("1".equals(entry.getString("isonly"))) {
                onlyFields.add(col);
            }
            itemIds.add(entry.getLong("taxitem.id"));
        }
        // The items are loaded for the country id that the seeded tax items carry.
        Map<Long, TaxItemEntity> itemMap = SitCommonServiceHelper.loadTaxItems(1000001L, itemIds);
        // 99 is the id of the seeded bos_importlog entry that the import updates.
        TaxResultImportConfig conf = new TaxResultImportConfig(view, 99L, importing.getCustomParam("url"), "itc_taxdata", templateMap, itemMap,
                task, null, onlyFields, step, Integer.parseInt(importing.getCustomParam("headerLineNumber")), opEnum, importing.getCustomParam("taxUnitId"));
        Future<?> resolve = SITThreadPoolFactory.getImportPrepareThreadPool().submit(new TaxResultImportDataTask(RequestContext.get(), conf, "resolveExcel"));
        Future<?> importData = SITThreadPoolFactory.getImportHanddataThreadPool().submit(new TaxResultImportDataTask(RequestContext.get(), conf, "importData"));
        // Both futures are awaited. get rethrows a failure in either task as an
        // ExecutionException, which fails the test.
        resolve.get();
        importData.get();
        return conf;
    }

    /**
     * Builds "taxitem=itemvalue/calvalue" for each entry, adding "/diffvalue" only when a
     * difference is stored. A null itemvalue prints as "null"; for example, "84=60/50" means
     * itemvalue 60 and calvalue 50.
     */
    static String itemValues(String entity, long id) {
        StringBuilder values = new StringBuilder();
        for (DynamicObject item : DataStore.load(entity, id).getDynamicObjectCollection("entryentity")) {
            values.append(item.getLong("taxitem.id")).append('=').append(item.getString("itemvalue")).append('/').append(item.getString("calvalue"))
                    .append(item.getString("diffvalue").isEmpty() ? "" : "/" + item.getString("diffvalue")).append(' ');
        }
        return values.toString().trim();
    }

    /**
     * Reads each row of the first sheet as trimmed cell texts, each followed by "|".
     */
    static List<String> failedFile(String url) throws Exception {
        List<String> rows = new ArrayList<>();
        try (InputStream in = Files.open(url); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                StringBuilder cells = new StringBuilder();
                row.forEach(cell -> cells.append(cell.toString().trim()).append('|'));
                rows.add(cells.toString());
            }
        }
        return rows;
    }

    @Test
    void taxResultsAreMatchedFilledSplitOverTheSourcesAndTheRestReported() throws Exception {
        // The second seed adds template 64, whose only item, 85, belongs to category 1020 rather
        // than the task's. Opening the import with it first asks for confirmation and opens no
        // form.
        TaxTaskFixture.seed("{" + results("30", "") + "}", "{'sitbs_taxitem': [{'id': 85, 'name': '劳务报酬所得', 'country': 1000001,"
                + " 'taxcategories': [{'id': 851, 'fbasedataid': 1020}]}], 'sitbs_taxtemplate': [{'id': 64, 'name': '劳务报酬结果',"
                + " 'entryentity': [{'seq': 1, 'isonly': '0', 'fieldkey': '', 'taxitem': 85, 'importfield': '劳务报酬所得'}]}]}");
        String url = file(HEAD, row("张三", "ID001", "90"), row("李四", "ID002", "40"), row("王五", "ID003", "10"));
        IFormView view = new IFormView("taxresultimport");
        view.getPageCache().put("templateId", "64");
        TaxTaskGuideImportServiceHelper.openImportingPage(Collections.singletonMap(21L, url), view, TaxTaskFixture.task(11L), "TaxTaskGuidePlugin",
                "import", "itc_taxdata", TaxTaskFixture.step("step30"), TaxTaskGuideOpEnum.IMPORT.getCode(), new AbstractFormPlugin());
        assertEquals("导入模板包含的个税项目与个税任务不一致，是否继续导入？", view.getLastMessage());
        assertNull(view.getLastForm());

        TaxResultImportConfig conf = importFile(TaxTaskFixture.task(11L), TaxTaskFixture.step("step30"), TaxTaskGuideOpEnum.IMPORT, url, 63L);

        // The 90 imported for file 5011 is split over raw rows 9011 and 9021 in the ratio of their
        // 84 calvalues, 50:25. That gives 90*50/75 = 60 and 90*25/75 = 30 as itemvalues, while
        // their calvalues stay.
        assertEquals("81=null/1500 84=90/90", itemValues("itc_taxdata", 801L));
        assertEquals("81=null/800 84=40/40", itemValues("itc_taxdata", 802L));
        assertEquals("81=1000/1000 84=60/50", itemValues("itc_taxrawdata", 9011L));
        assertEquals("81=500/500 84=30/25", itemValues("itc_taxrawdata", 9021L));
        // Raw row 9031, the only source of 802, takes the whole 40 and keeps its empty calvalue.
        assertEquals("81=800/800 84=40/", itemValues("itc_taxrawdata", 9031L));
        DynamicObject taxData = DataStore.load("itc_taxdata", 801L);
        assertEquals("40", taxData.getString("bizstatus"));
        assertEquals("1040", taxData.getString("importoprecord.optype"));
        // The failed file holds the header plus the one unmatched row. That row has no tax data
        // for ID003, and its reason is prepended as the first cell.
        List<String> failed = failedFile(conf.getImportLogger().getErrFile());
        assertEquals(2, failed.size());
        assertEquals("当前纳税单位未匹配到相应的个税数据，请检查上传的数据是否有误，或者是否有引入数据的权限。|王五|ID003|正常工资薪金所得|2024-03-01|2024-03-31|10|",
                failed.get(1));
        DynamicObject log = DataStore.load("bos_importlog", 99L);
        // Three data rows were read and one failed.
        assertEquals(Collections.singletonList("3/1"), Collections.singletonList(log.getInt("total") + "/" + log.getInt("failed")));
        assertTrue(conf.getFormView().getPageCache().get("Cached_Import_Logger").contains("\"progress\":100"));
    }

    /**
     * A local calculation task splits by the sources' calculated values and keeps the differences; declared data
     * (李四) cannot be imported again.
     */
    @Test
    void localCalculationResultsKeepTheirDifferencesAndDeclaredDataIsRefused() throws Exception {
        // Raw basics get srcstatus "10", and the task type becomes "2" before import.
        TaxTaskFixture.seed("{" + results("30", "10") + "}");
        DynamicObject taxTask = DataStore.load("itc_taxtask", 11L);
        taxTask.set("taxtasktype", "2");
        DataStore.save(taxTask);
        DynamicObject declared = DataStore.load("itc_taxdata", 802L);
        declared.set("bizstatus", "60");
        DataStore.save(declared);
        String url = file(HEAD, row("张三", "ID001", "90"), row("李四", "ID002", "40"));

        TaxResultImportConfig conf = importFile(TaxTaskFixture.task(11L), TaxTaskFixture.step("step30"), TaxTaskGuideOpEnum.IMPORT, url, 63L);

        // Here the tax datum keeps calvalue 75 and stores the difference 90 - 75 = 15, setting
        // hasdifference to "1". The raw rows likewise keep 50 and 25 with differences 10 and 5.
        assertEquals("81=null/1500 84=90/75/15", itemValues("itc_taxdata", 801L));
        assertEquals("1", DataStore.load("itc_taxdata", 801L).getString("hasdifference"));
        assertEquals("81=1000/1000 84=60/50/10", itemValues("itc_taxrawdata", 9011L));
        assertEquals("81=500/500 84=30/25/5", itemValues("itc_taxrawdata", 9021L));
        // Raw row 9031 stays unchanged because 802 was set to bizstatus 60 and its row was
        // refused. Log cache keys are sheet row indexes, so that refusal sits at key 2.
        assertEquals("81=800/800 84=/", itemValues("itc_taxrawdata", 9031L));
        assertEquals("[个税数据导入错误，已经标记申报的数据无法再次导入。]", conf.getImportLogger().getLogCache().get(2).toString());
    }

    /**
     * Rows refused by the checks: data not locked (张三), data fed back whose payroll sources already received their
     * tax (李四), a row repeating an earlier one, a period other than the task's.
     */
    @Test
    void rowsFailingTheChecksAreReportedWithTheirReason() throws Exception {
        // All data start at bizstatus 50 with raw srcstatus "10". 801 is then set back to 10 so
        // its row fails the lock check.
        TaxTaskFixture.seed("{" + results("50", "10") + "}");
        DynamicObject notLocked = DataStore.load("itc_taxdata", 801L);
        notLocked.set("bizstatus", "10");
        DataStore.save(notLocked);
        String url = file(HEAD, row("张三", "ID001", "90"), row("李四", "ID002", "40"), row("张三", "ID001", "90"),
                new String[]{"李四", "ID002", "正常工资薪金所得", "2024-02-01", "2024-02-29", "40"});

        Map<Integer, ?> logs = importFile(TaxTaskFixture.task(11L), TaxTaskFixture.step("step30"), TaxTaskGuideOpEnum.IMPORT, url, 63L)
                .getImportLogger().getLogCache();

        // Key 1 is the first data row, and key 3 repeats it, so that row is refused as a duplicate
        // of an earlier row.
        assertEquals("[个税数据导入错误，请锁定数据后再试。]", logs.get(1).toString());
        assertEquals("[F002李四个税记录对应的薪资核算记录已获取个税数据，无法重新导入]", logs.get(2).toString());
        assertEquals("[与第2行申报数据重复。]", logs.get(3).toString());
        assertEquals("[税款所属期起止时间与个税任务期间不匹配，请检查导入文件是否正确后再试。]", logs.get(4).toString());
        // The refused row left 801's seeded values unchanged.
        assertEquals("81=1500/1500 84=75/75", itemValues("itc_taxdata", 801L));
    }

    /**
     * Builds one roster row with the given declare status and both bizstatus and preparestatus at
     * "0".
     */
    static String basic(long id, long taxFile, long person, long percre, long employment, String declareStatus) {
        return "{'id': " + id + ", 'taxtask': 11, 'yearmonth': 202403, 'taxfile': " + taxFile + ", 'taxperson': " + person + ", 'percre': " + percre
                + ", 'employment': " + employment + ", 'taxunit': 21, 'status': 'C', 'declarestatus': '" + declareStatus + "', 'preparestatus': '0',"
                + " 'srcrefnum': '0', 'bizstatus': '0'}";
    }

    /**
     * Gives the deduction of one roster row as "category: item=value ...", or null when it has
     * none.
     */
    static String deductValues(long taxDataBasicId) {
        DynamicObject deduct = new HRBaseServiceHelper("itc_taxdeduct").queryOne("id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("taxdatabasic", "=", taxDataBasicId)});
        if (deduct == null) {
            return null;
        }
        StringBuilder values = new StringBuilder(deduct.getLong("taxcategory.id") + ":");
        deduct.getDynamicObjectCollection("entryentity").forEach(item -> values.append(' ').append(item.getLong("taxitem.id")).append('=')
                .append(item.getString("itemvalue")));
        return values.toString();
    }

    /**
     * Concatenates the bizstatus of roster rows 701, 702 and 703, for example "101".
     */
    static String rosterImportStatus() {
        return DataStore.load("itc_taxdatabasic", 701L).getString("bizstatus") + DataStore.load("itc_taxdatabasic", 702L).getString("bizstatus")
                + DataStore.load("itc_taxdatabasic", 703L).getString("bizstatus");
    }

    /**
     * 张三 and 王五 (who has a deduction from an earlier import) are declared residents, 李四 is not declared. After
     * the import 王五's data are marked prepared: undoing by the task clears 张三 only, unmarking 王五's tax file
     * clears him too.
     */
    @Test
    void specialDeductionsAreSavedForDeclaredResidentsAndUndone() throws Exception {
        // Roster row 703 already has deduction 7103 with item 85 at 500. The import below replaces
        // it with 1000 and 800.
        TaxTaskFixture.seed("{'hrpi_person': [{'id': 303, 'number': 'P003', 'name': '王五'}],"
                + "'hrpi_percre': [{'id': 401, 'number': 'ID001'}, {'id': 402, 'number': 'ID002'}, {'id': 403, 'number': 'ID003'}],"
                + "'itc_taxfile': [{'id': 5031, 'boid': 503, 'number': 'F003', 'person': 303, 'taxunit': 21, 'taxstatus': '1', 'status': 'C'}],"
                + "'itc_employment': [{'id': 92, 'taxpayertype': 1038305410060130304}],"
                + "'sitbs_taxitem': [{'id': 85, 'name': '子女教育', 'datatype': 1010, 'caltaxtype': 1010, 'country': 1000001, 'taxcategories': [{'id': 851, 'fbasedataid': 1010}]},"
                + " {'id': 86, 'name': '住房租金', 'datatype': 1010, 'caltaxtype': 1010, 'country': 1000001, 'taxcategories': [{'id': 861, 'fbasedataid': 1010}]}],"
                + "'sitbs_taxtemplate': [{'id': 64, 'name': '专项附加扣除', 'enable': '1', 'taxgroup': 41, 'scene': '3', 'headerlinenumber': 0, 'entryentity': ["
                + " {'seq': 1, 'isonly': '1', 'fieldkey': 'taxperson.name', 'importfield': '姓名', 'ismustinput': true},"
                + " {'seq': 2, 'isonly': '1', 'fieldkey': 'percre.number', 'importfield': '证件号码', 'ismustinput': true},"
                + " {'seq': 3, 'isonly': '0', 'fieldkey': 'itc_taxtask.taxstartdate', 'importfield': '税款所属期起'},"
                + " {'seq': 4, 'isonly': '0', 'fieldkey': 'itc_taxtask.taxenddate', 'importfield': '税款所属期止'},"
                + " {'seq': 5, 'isonly': '0', 'fieldkey': '', 'taxitem': 85, 'importfield': '子女教育'},"
                + " {'seq': 6, 'isonly': '0', 'fieldkey': '', 'taxitem': 86, 'importfield': '住房租金'}]}],"
                + "'bos_importlog': [{'id': 99, 'name': '专项附加扣除导入'}],"
                + "'itc_taxdatabasic': [" + basic(701, 5011, 301, 401, 92, "1") + "," + basic(702, 5021, 302, 402, 92, "0") + ","
                + basic(703, 5031, 303, 403, 92, "1") + "],"
                + "'itc_taxdeduct': [{'id': 7103, 'taxdatabasic': 703, 'taxtask': 11, 'taxfile': 5031, 'yearmonth': 202403, 'taxcategory': 1010,"
                + " 'bizstatus': '1', 'entryentity': [{'taxitem': 85, 'itemvalue': '500'}]}]}");
        String url = file(new String[]{"姓名", "证件号码", "税款所属期起", "税款所属期止", "子女教育", "住房租金"},
                new String[]{"张三", "ID001", "2024-03-01", "2024-03-31", "2000", "1500"},
                new String[]{"李四", "ID002", "2024-03-01", "2024-03-31", "1000", "0"},
                new String[]{"王五", "ID003", "2024-03-01", "2024-03-31", "1000", "800"});
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step10");

        TaxResultImportConfig conf = importFile(task, step, TaxTaskGuideOpEnum.IMPORT_SAD, url, 64L);

        assertEquals("1010: 85=2000 86=1500", deductValues(701L));
        assertEquals("1010: 85=1000 86=800", deductValues(703L));
        assertEquals("[人员未报送，无法导入专扣数据。]", conf.getImportLogger().getLogCache().get(2).toString());
        // Rows 701 and 703 are marked imported, while 702 stays 0 because its undeclared person
        // was refused at key 2.
        assertEquals("101", rosterImportStatus());

        DynamicObject prepared = DataStore.load("itc_taxdatabasic", 703L);
        prepared.set("preparestatus", "1");
        DataStore.save(prepared);
        // Only rows with imported deductions, 701 and 703, pass validation. 703 passes even though
        // it is prepared; its refusal comes from the rollback task.
        List<Long> ids = TaxTaskGuideImportServiceHelper.validateRollbackImportSADTask(task, TaxTaskGuideOpEnum.ROLLBACK_IMPORT_SAD,
                java.util.Arrays.asList(701L, 702L, 703L)).getSuccessResult();
        assertEquals(java.util.Arrays.asList(701L, 703L), ids);
        kd.sit.itc.business.taxtaskguide.task.RollbackImportSADTask rollback = new kd.sit.itc.business.taxtaskguide.task.RollbackImportSADTask(
                new IFormView("rollbacksad"), task, step, TaxTaskGuideOpEnum.ROLLBACK_IMPORT_SAD);
        rollback.addData(500, ids);
        // The rollback runs on the same two pools. Per-row failures are collected in the result
        // rather than thrown.
        kd.sit.sitbp.common.util.BatchResult<?> result = kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor.execute(rollback, false,
                SITThreadPoolFactory.getImportPrepareThreadPool(), SITThreadPoolFactory.getImportHanddataThreadPool());

        assertEquals("F003王五：数据准备完成状态为已完成，无法清除。", result.getFailResultOriginal().get(0).getMessage());
        // Only 701's deduction is cleared and its status reset, giving "001".
        assertEquals(null, deductValues(701L));
        assertEquals("001", rosterImportStatus());
        // Unmarking file 5031 clears 703's deduction even though it is prepared, giving "000".
        TaxTaskGuideImportServiceHelper.rollbackImportSDAForTaxFileUnmark(task, java.util.Arrays.asList(5031L), step);
        assertEquals(null, deductValues(703L));
        assertEquals("000", rosterImportStatus());
    }
}
