/*
 * Builds an export workbook from tax template 61 through WorkbookPersonDeclareExport and writes
 * one person row with ExcelHelper. It then stores the file and reopens it with POI to check the
 * header, values, formats and column width. generate takes the template, a display name and a map
 * of field properties from one parameter map. Those properties decide how each data cell is typed
 * and formatted.
 */
package kd.sit.itc.business.taxfile.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.host.Files;
import kd.bos.host.Seeds;
import kd.bos.host.Values;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;

class WorkbookPersonDeclareExportTest {

    @Test
    void theTemplateLaysOutTheExportedFieldsWithTheirMarksAndFormats() throws Exception {
        // Only fields with isexport true become columns, so taxperson.name is left out and three
        // columns remain. Under asteriskposition '2', the ismustinput field gets a trailing
        // asterisk in its header.
        Seeds.load("{'sitbs_taxtemplate': [{'id': 61, 'name': '人员信息模板', 'asteriskposition': '2', 'entryentity': ["
                + " {'fieldkey': 'taxfile.number', 'exportfield': '档案编号', 'isexport': true, 'ismustinput': true},"
                + " {'fieldkey': 'taxperson.name', 'exportfield': '姓名', 'isexport': false},"
                + " {'fieldkey': 'birthday', 'exportfield': '出生日期', 'isexport': true},"
                + " {'fieldkey': 'income', 'exportfield': '收入', 'isexport': true}]}]}");
        // Birthday has only a DateTimeProp and is expected to get the yyyy-MM-dd style. Income's
        // DecimalProp with scale 2 is expected to yield the 0.00 format.
        Map<String, DynamicProperty> properties = new HashMap<>();
        properties.put("birthday", new DateTimeProp());
        DecimalProp income = new DecimalProp();
        income.setScale(2);
        properties.put("income", income);
        Map<String, Object> param = new HashMap<>();
        param.put("name", "总部");
        param.put("template", new HRBaseServiceHelper("sitbs_taxtemplate").queryOne("id", 61L));
        param.put("dyn_property", properties);

        WorkbookInfo workbookInfo = new WorkbookPersonDeclareExport().generate(param);
        Map<String, Object> person = new HashMap<>();
        person.put("taxfile.number", "F001");
        person.put("birthday", Values.toDate("1990-05-01"));
        // Income is passed as a string and is expected to be written as the number 1234.5.
        person.put("income", "1234.5");
        ExcelHelper.writeData(workbookInfo, new DataBatch<>("总部", 0, 0, Arrays.asList(person)), new ExportResult(0));
        String url = ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName());

        // The file name joins the sheet title 人员信息, the name parameter and today's date in
        // yyyyMMdd form.
        assertEquals("人员信息_总部_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx", workbookInfo.fullName());
        try (InputStream in = Files.open(url); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("人员信息");
            Row head = sheet.getRow(0);
            assertEquals(Arrays.asList("档案编号*", "出生日期", "收入"), Arrays.asList(head.getCell(0).getStringCellValue(),
                    head.getCell(1).getStringCellValue(), head.getCell(2).getStringCellValue()));
            Row row = sheet.getRow(1);
            assertEquals("F001", row.getCell(0).getStringCellValue());
            assertEquals(Values.toDate("1990-05-01"), row.getCell(1).getDateCellValue());
            assertEquals("yyyy-MM-dd", row.getCell(1).getCellStyle().getDataFormatString());
            assertEquals(1234.5, row.getCell(2).getNumericCellValue());
            assertEquals("0.00", row.getCell(2).getCellStyle().getDataFormatString());
            // Width is 256 × (8 + the header's UTF-8 byte length). 档案编号* is four three-byte
            // characters plus an asterisk, 13 bytes, so 256 × 21 = 5376.
            assertEquals(256 * (8 + "档案编号*".getBytes("UTF-8").length), sheet.getColumnWidth(0));
        }
    }
}
