// Stand-in for the Cosmic platform's ExcelReader: reads the first sheet of an .xlsx with POI and hands its rows to a SheetHandler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException, SAXException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            handler.setRowCount(sheet.getLastRowNum() + 1);
            for (Row row : sheet) {
                if (handler.isInterrupt()) {
                    break;
                }
                Map<Integer, String> data = new LinkedHashMap<>();
                Map<Integer, JSONObject> styles = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell).trim();
                    if (text.isEmpty()) {
                        continue;
                    }
                    JSONObject style = new JSONObject();
                    String format = cell.getCellStyle().getDataFormatString();
                    if (cell.getCellType() == CellType.NUMERIC && !"General".equals(format)) {
                        style.put("fmt", format);
                    }
                    data.put(cell.getColumnIndex(), text);
                    styles.put(cell.getColumnIndex(), style);
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data, styles));
            }
        }
        handler.endDocument();
    }
}
