// Stand-in for the SIT base's ExcelHelper: writes heads and export rows into a POI workbook (column places, widths, number formats) and stores workbooks, alone or zipped, as files under the system temp folder.
package kd.sit.sitbp.business.helper.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.host.Files;
import kd.bos.host.Values;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;

public class ExcelHelper {

    public static void writeData(WorkbookInfo workbookInfo, DataBatch<Map<String, Object>> dataBatch, ExportResult exportResult) {
        synchronized (workbookInfo) {
            if (workbookInfo.getWorkbook() == null) {
                workbookInfo.setWorkbook(new XSSFWorkbook());
            }
            SheetInfo sheetInfo = workbookInfo.getSheetInfo(dataBatch.getDataKey());
            Sheet sheet = sheet(workbookInfo.getWorkbook(), sheetInfo, dataBatch.getDataKey());
            writeRows(sheet, sheetInfo, dataBatch.getStartIndex(), dataBatch.getDataList());
            exportResult.addDealNum(dataBatch.getDataList().size());
        }
    }

    /**
     * A workbook with the head of every sheet, the rows written into the first one; no sheet when there is no layout.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, List<Map<String, Object>> rows, ExportResult exportResult) {
        Workbook workbook = new XSSFWorkbook();
        if (workbookInfo == null) {
            return workbook;
        }
        workbookInfo.setWorkbook(workbook);
        for (SheetInfo sheetInfo : workbookInfo.getSheetInfoList()) {
            Sheet sheet = sheet(workbook, sheetInfo, sheetInfo.getName());
            if (workbook.getSheetIndex(sheet) == 0) {
                writeRows(sheet, sheetInfo, 0, rows);
                exportResult.addDealNum(rows.size());
            }
        }
        return workbook;
    }

    private static Sheet sheet(Workbook workbook, SheetInfo sheetInfo, String dataKey) {
        String sheetName = sheetInfo.getName() == null ? dataKey : sheetInfo.getName();
        Sheet sheet = workbook.getSheet(sheetName);
        if (sheet != null) {
            return sheet;
        }
        sheet = workbook.createSheet(sheetName);
        List<HeadCellInfo> columns = sheetInfo.getHeadCellBar().getContentHeadCellInfoList();
        for (int i = 0; i < columns.size(); i++) {
            HeadCellInfo column = columns.get(i);
            int rowNum = column.getRowNum() < 0 ? sheetInfo.getBodyRow() - 1 : column.getRowNum();
            Row head = sheet.getRow(rowNum) == null ? sheet.createRow(rowNum) : sheet.getRow(rowNum);
            head.createCell(colNum(column, i)).setCellValue(column.getDefaultDesc());
            if (column.getWidth() > 0) {
                sheet.setColumnWidth(colNum(column, i), Math.min(column.getWidth(), 255 * 256));
            }
        }
        return sheet;
    }

    private static int colNum(HeadCellInfo column, int index) {
        return column.getColNum() < 0 ? index : column.getColNum();
    }

    private static void writeRows(Sheet sheet, SheetInfo sheetInfo, int startIndex, List<Map<String, Object>> rows) {
        List<HeadCellInfo> columns = sheetInfo.getHeadCellBar().getContentHeadCellInfoList();
        CellStyle[] styles = new CellStyle[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getBaseFormat() != null) {
                styles[i] = sheet.getWorkbook().createCellStyle();
                styles[i].setDataFormat(sheet.getWorkbook().createDataFormat().getFormat(columns.get(i).getBaseFormat()));
            }
        }
        for (int r = 0; r < rows.size(); r++) {
            Row row = sheet.createRow(sheetInfo.getBodyRow() + startIndex + r);
            for (int i = 0; i < columns.size(); i++) {
                Object value = rows.get(r).get(columns.get(i).getValueProp());
                Cell cell = row.createCell(colNum(columns.get(i), i));
                if ("DOUBLE".equals(columns.get(i).getDataType()) && value != null) {
                    cell.setCellValue(Values.toDecimal(value).doubleValue());
                } else {
                    cell.setCellValue(value == null ? "" : Values.toStr(value));
                }
                if (styles[i] != null) {
                    cell.setCellStyle(styles[i]);
                }
            }
        }
    }

    public static String writeFile(Workbook workbook, String fileName) {
        return storeFile(workbook, fileName);
    }

    /**
     * Writes the workbook into a file under the system temp folder; the URL leads to it.
     */
    public static String storeFile(Workbook workbook, String fileName) {
        return Files.store(fileName, bytes(workbook));
    }

    /**
     * Writes the workbooks, each by its file name, into one zip file; the URL leads to it.
     */
    public static String storeZipFile(Map<String, Workbook> workbooks, String zipName) {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, Workbook> entry : workbooks.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(bytes(entry.getValue()));
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Files.store(zipName, zip.toByteArray());
    }

    private static byte[] bytes(Workbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
