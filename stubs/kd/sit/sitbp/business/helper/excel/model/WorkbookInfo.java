// Stand-in for the SIT base's WorkbookInfo: an export workbook: its file name, sheets by data key, and the POI workbook once data is written.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookInfo {

    private String fileName;

    private final Map<String, SheetInfo> sheetInfos = new LinkedHashMap<>();

    private Workbook workbook;

    public String fullName() {
        return fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
    }

    public SheetInfo getSheetInfo(String dataKey) {
        return sheetInfos.get(dataKey);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }
}
