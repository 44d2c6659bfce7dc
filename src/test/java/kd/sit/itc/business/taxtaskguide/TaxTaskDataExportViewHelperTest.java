/*
 * Checks the declaration report export of a referred task with two tax units. After the export is
 * validated and a template chosen, one workbook per unit is zipped, the download link goes to the
 * page cache and the export log, and every tax data row is marked exported. The REPORT fixture is
 * built from the basic and taxData literal builders, and taskOfTwoUnits adds the second unit and
 * the period start in the data store. The export runs in the background, so the test polls the
 * export log before it opens the zip and reads each workbook through rows.
 */
package kd.sit.itc.business.taxtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Files;
import kd.bos.list.BillList;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.DataHolder;

class TaxTaskDataExportViewHelperTest {

    /**
     * Three referred people in two tax units (总部: F001, F002; 分部: F003), each with the tax due 30/40/50, and the
     * report template exporting the file number, name, id number and the tax due.
     */
    static final String REPORT = "'hbss_taxunit': [{'id': 22, 'number': 'U2', 'name': '分部'}],"
            + "'hrpi_person': [{'id': 303, 'number': 'P003', 'name': '王五'}],"
            + "'hrpi_percre': [{'id': 401, 'number': 'ID001'}, {'id': 402, 'number': 'ID002'}, {'id': 403, 'number': 'ID003'}],"
            + "'itc_taxfile': [{'id': 5031, 'boid': 503, 'number': 'F003', 'person': 303, 'taxunit': 22, 'taxstatus': '1', 'status': 'C'}],"
            + "'sitbs_countryapp': [{'id': 1, 'country': 1000001}],"
            + "'itc_taxtaskrecord': [{'id': 91, 'optype': '1010', 'result': '1', 'taxtask': 11}],"
            + "'itc_taxdatabasic': [" + basic(701, 5011, 301, 401, 21) + "," + basic(702, 5021, 302, 402, 21) + "," + basic(703, 5031, 303, 403, 22) + "],"
            + "'itc_taxdata': [" + taxData(801, 701, 5011, 301, 21, "30") + "," + taxData(802, 702, 5021, 302, 21, "40") + ","
            + taxData(803, 703, 5031, 303, 22, "50") + "],"
            + "'sitbs_taxtemplate': [{'id': 62, 'name': '申报表模板', 'asteriskposition': '1', 'entryentity': ["
            + " {'fieldkey': 'taxfile.number', 'exportfield': '档案编号', 'isexport': true, 'ismustinput': true},"
            + " {'fieldkey': 'taxperson.name', 'exportfield': '姓名', 'isexport': true},"
            + " {'fieldkey': 'percre.number', 'exportfield': '证件号码', 'isexport': true},"
            + " {'fieldkey': '', 'taxitem': 81, 'exportfield': '收入额', 'isexport': false},"
            + " {'fieldkey': '', 'taxitem': 82, 'exportfield': '应纳税额', 'isexport': true}]}]";

    /**
     * Roster row literal, declared (1) and referred once (srcrefnum 1).
     */
    static String basic(long id, long taxFile, long person, long percre, long taxUnit) {
        return "{'id': " + id + ", 'taxtask': 11, 'yearmonth': 202403, 'taxfile': " + taxFile + ", 'taxperson': " + person
                + ", 'percre': " + percre + ", 'taxunit': " + taxUnit + ", 'status': 'C', 'declarestatus': '1', 'srcrefnum': '1'}";
    }

    /**
     * Tax data literal with item 81 fixed at 1000 and item 82 holding the given tax; refoprecord
     * 91 is REPORT's successful refer record.
     */
    static String taxData(long id, long basic, long taxFile, long person, long taxUnit, String tax) {
        return "{'id': " + id + ", 'taxtask': 11, 'yearmonth': 202403, 'taxdatabasic': " + basic + ", 'taxfile': " + taxFile
                + ", 'taxperson': " + person + ", 'taxunit': " + taxUnit + ", 'taxcategory': 1010, 'employment': 91, 'status': 'C',"
                + " 'bizstatus': '10', 'refoprecord': 91, 'entryentity': [{'taxitem': 81, 'calvalue': '1000'}, {'taxitem': 82, 'calvalue': '" + tax + "'}]}";
    }

    /**
     * The task of the fixture with the second tax unit and its tax period start.
     */
    static TaxTaskEntity taskOfTwoUnits() {
        // Edits the stored task directly, adding an entry for unit 22 and the start date
        // 2024-03-01, which appears in the exported file names.
        DynamicObject taxTask = DataStore.load("itc_taxtask", 11L);
        taxTask.getDynamicObjectCollection("taxtaskunitentry").addNew().set("taxunit", 22L);
        taxTask.set("taxstartdate", kd.bos.host.Values.toDate("2024-03-01"));
        DataStore.save(taxTask);
        return TaxTaskFixture.task(11L);
    }

    @Test
    void theDeclarationReportIsExportedPerTaxUnitIntoAZipAndTheDataLocked() throws Exception {
        TaxTaskFixture.seed("{" + REPORT + "}");
        TaxTaskEntity task = taskOfTwoUnits();
        TaxTaskGuideStepCaseInfo step = TaxTaskFixture.step("step30");
        IFormView view = new IFormView("reportexport");
        BillList billList = new BillList();
        view.addControl("billlistap", billList);
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);

        // Validation returns null and leaves a confirmation open whose user object is Tips.
        assertNull(TaxTaskDataExportViewHelper.validateExport(view, task, step, new ListSelectedRowCollection(), new DataHolder<>(true), plugin));
        assertEquals("Tips", view.getConfirmUserObject());
        // Answering Tips opens the template picker form.
        TaxTaskDataExportViewHelper.confirmCallBackMethods(view, task, step, "Tips", plugin);
        assertEquals("sitbs_usetaxtemplate", view.getLastForm().getFormId());
        // The chosen template is passed through the plugin's page cache as an id string, here 62.
        plugin.getPageCache().put("templateId", "62");
        TaxTaskDataExportViewHelper.validateAllReferedAndChecked(view, task, step, plugin);
        // Waits until an export log exists with exportstatus 1.
        assertTrue(TaxTaskFixture.await(() -> exportLog() != null && "1".equals(exportLog().getString("exportstatus"))));

        DynamicObject log = exportLog();
        String url = view.getPageCache().get("url");
        assertEquals(url, log.getString("downloadurl"));
        assertTrue(url.endsWith(".zip"));
        // complete counts all three exported people across both files.
        assertEquals(3, log.getInt("complete"));
        Map<String, List<List<String>>> sheets = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.open(url))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Each entry is read fully into a byte array, so the workbook gets a stream of its
                // own and the zip stream stays open for the next entry.
                sheets.put(entry.getName(), rows(new ByteArrayInputStream(zip.readAllBytes())));
            }
        }
        // The must-input column gets a leading asterisk, item 81 is left out because isexport is
        // false, and the tax values read back as 30.0 and so on. The unit 总部 lists F002 before
        // F001. The file name joins a fixed label, the unit name and the date range
        // 20240301-20240415.
        assertEquals(Arrays.asList(Arrays.asList("*档案编号", "姓名", "证件号码", "应纳税额"), Arrays.asList("F002", "李四", "ID002", "40.0"),
                Arrays.asList("F001", "张三", "ID001", "30.0")), sheets.get("正常工资薪金_总部_20240301-20240415.xlsx"));
        assertEquals(Arrays.asList(Arrays.asList("*档案编号", "姓名", "证件号码", "应纳税额"), Arrays.asList("F003", "王五", "ID003", "50.0")),
                sheets.get("正常工资薪金_分部_20240301-20240415.xlsx"));
        // Every tax data row ends at bizstatus 30 and references an export record of type 1030.
        for (DynamicObject taxData : new HRBaseServiceHelper("itc_taxdata").query("bizstatus,exportoprecord", null)) {
            assertEquals("30", taxData.getString("bizstatus"));
            assertEquals("1030", taxData.getString("exportoprecord.optype"));
        }
    }

    /**
     * Returns the first export log, or null while none exists, which lets the polling condition
     * wait for it to appear.
     */
    static DynamicObject exportLog() {
        List<DynamicObject> logs = DataStore.all("bos_exportlog");
        return logs.isEmpty() ? null : logs.get(0);
    }

    /**
     * Collects each row's cell texts from the sheet named 个税申报表; cells are read with toString, so
     * numbers come back like 40.0.
     */
    static List<List<String>> rows(InputStream in) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("个税申报表");
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.toString()));
                rows.add(cells);
            }
        }
        return rows;
    }
}
