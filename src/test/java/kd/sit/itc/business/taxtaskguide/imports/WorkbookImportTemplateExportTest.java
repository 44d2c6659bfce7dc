/*
 * Seeds a disabled and an enabled tax template for tax group 41 and scene "1", then turns the
 * entries of the template the import query returns into ImportFields and passes them to the
 * workbook generator. The name and header line of that template go to the generator too. An export
 * with no data is written to a file, and POI reopens it to check the file name, the head cells,
 * one column width and the row count.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Files;
import kd.bos.host.Seeds;
import kd.sit.itc.business.taxfile.imports.TaxExportHelper;
import kd.sit.itc.business.taxfile.imports.entity.ImportField;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

class WorkbookImportTemplateExportTest {

    /**
     * The template an import form downloads: the enabled tax template of the group and scene, one column per entry
     * (its import field name, starred when required), the head on the template's header line.
     */
    @Test
    void theImportTemplateIsBuiltFromTheEnabledTaxTemplate() throws Exception {
        // Template 70 has the same group and scene but enable '0'. The query must therefore pick
        // 71, whose name and header line the assertions expect. Entry 3 has an empty fieldkey and
        // points to tax item 81 instead.
        Seeds.load("{'bd_currency': [{'id': 1, 'amtprecision': 2}],"
                + "'sitbs_taxitem': [{'id': 81, 'name': '收入额', 'datatype': 1010, 'currency': 1}],"
                + "'sitbs_taxtemplate': [{'id': 70, 'name': '旧模板', 'enable': '0', 'taxgroup': 41, 'scene': '1', 'headerlinenumber': 0},"
                + " {'id': 71, 'name': '综合所得导入', 'enable': '1', 'taxgroup': 41, 'scene': '1', 'headerlinenumber': 2, 'entryentity': ["
                + "  {'seq': 1, 'isonly': '1', 'fieldkey': 'taxperson.name', 'importfield': '姓名', 'ismustinput': true},"
                + "  {'seq': 2, 'isonly': '1', 'fieldkey': 'percre.number', 'importfield': '证件号码', 'ismustinput': true},"
                + "  {'seq': 3, 'isonly': '0', 'fieldkey': '', 'taxitem': 81, 'importfield': '收入额', 'ismustinput': false}]}]}");

        DynamicObject template = TaxImportExportTmpDBHelper.queryOneTemplateForTaxImport(41L, "1");
        ArrayList<ImportField> fields = new ArrayList<>();
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            ImportField field = new ImportField(entry.getString("fieldkey"), entry.getString("importfield"));
            // seq is 1-based and columns are 0-based, so seq 3 (收入额) lands in column 2.
            field.setColNum(entry.getInt("seq") - 1);
            field.setMustInput(entry.getBoolean("ismustinput"));
            // Only entry 3 has a tax item, so only that field gets a property built from item 81.
            if (entry.getDynamicObject("taxitem") != null) {
                field.setProperty(TaxExportHelper.createFieldProp(entry.getDynamicObject("taxitem")));
            }
            fields.add(field);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("template", fields);
        param.put("name", template.getString("name"));
        param.put("headerlinenumber", template.getInt("headerlinenumber"));
        WorkbookInfo workbookInfo = WorkbookInfoGenerator.generateWith("sitTaxImportTemplateExport", param);
        // Passing an empty data list and ExportResult(0) leaves the head as the only content of
        // the sheet.
        String url = ExcelHelper.writeFile(ExcelHelper.writeData(workbookInfo, new ArrayList<>(), new ExportResult(0)), workbookInfo.fullName());

        // The full name is the template name, "_", today's date as yyyyMMdd and ".xlsx".
        assertEquals("综合所得导入_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx", workbookInfo.fullName());
        try (InputStream in = Files.open(url); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("综合所得导入");
            // Sheet rows are 0-based, so headerlinenumber 2 puts the head in row index 2.
            Row head = sheet.getRow(2);
            assertEquals(Arrays.asList("*姓名", "*证件号码", "收入额"), Arrays.asList(head.getCell(0).getStringCellValue(),
                    head.getCell(1).getStringCellValue(), head.getCell(2).getStringCellValue()));
            // "*" takes 1 byte and each of the four CJK characters takes 3 bytes in UTF-8, so the
            // text is 13 bytes. The expected width is therefore 256 × (8 + 13) = 5376, in POI's
            // 1/256-character units.
            assertEquals(256 * (8 + "*证件号码".getBytes("UTF-8").length), sheet.getColumnWidth(1));
            // Rows 0 and 1 are never created, so the head row is the only physical row.
            assertEquals(1, sheet.getPhysicalNumberOfRows());
        }
    }
}
