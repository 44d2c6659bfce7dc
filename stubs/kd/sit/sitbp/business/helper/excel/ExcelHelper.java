// Stand-in for the SIT base's ExcelHelper: writes export rows into a POI workbook and stores workbooks as files under the system temp folder.
package kd.sit.sitbp.business.helper.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.host.Values;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;

public class ExcelHelper {

    public static void writeData(WorkbookInfo workbookInfo, DataBatch<Map<String, Object>> dataBatch, ExportResult exportResult) {
        SheetInfo sheetInfo = workbookInfo.getSheetInfo(dataBatch.getDataKey());
        List<HeadCellInfo> columns = sheetInfo.getHeadCellBar().getContentHeadCellInfoList();
        synchronized (workbookInfo) {
            if (workbookInfo.getWorkbook() == null) {
                workbookInfo.setWorkbook(new XSSFWorkbook());
            }
            Workbook workbook = workbookInfo.getWorkbook();
            String sheetName = sheetInfo.getName() == null ? dataBatch.getDataKey() : sheetInfo.getName();
            Sheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                sheet = workbook.createSheet(sheetName);
                Row head = sheet.createRow(sheetInfo.getBodyRow() - 1);
                for (int i = 0; i < columns.size(); i++) {
                    head.createCell(i).setCellValue(columns.get(i).getDefaultDesc());
                }
            }
            List<Map<String, Object>> rows = dataBatch.getDataList();
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(sheetInfo.getBodyRow() + dataBatch.getStartIndex() + r);
                for (int i = 0; i < columns.size(); i++) {
                    Object value = rows.get(r).get(columns.get(i).getValueProp());
                    row.createCell(i).setCellValue(value == null ? "" : Values.toStr(value));
                }
            }
            exportResult.addDealNum(rows.size());
        }
    }

    /**
     * Writes the workbook into a file under the system temp folder; the URL leads to it.
     */
    public static String storeFile(Workbook workbook, String fileName) {
        try {
            Path file = Files.createTempDirectory("sit-export").resolve(fileName);
            try (OutputStream out = Files.newOutputStream(file)) {
                workbook.write(out);
            }
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
