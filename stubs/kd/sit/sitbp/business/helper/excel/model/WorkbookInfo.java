// Stand-in for the SIT base's WorkbookInfo: an export workbook: its file name, sheets by data key (by name when a sheet has none), and the POI workbook once data is written.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookInfo {

    private String fileName;

    private boolean needTemplate;

    private List<SheetInfo> sheetInfoList = new ArrayList<>();

    private final Map<String, SheetInfo> sheetInfos = new LinkedHashMap<>();

    private Workbook workbook;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public void setSheetInfoList(List<SheetInfo> sheetInfoList) {
        this.sheetInfoList = sheetInfoList;
    }

    public List<SheetInfo> getSheetInfoList() {
        return sheetInfoList;
    }

    /**
     * Indexes the sheets by their data key.
     */
    public void ready() {
        sheetInfos.clear();
        for (SheetInfo sheetInfo : sheetInfoList) {
            sheetInfos.put(sheetInfo.getDataKey() == null ? sheetInfo.getName() : sheetInfo.getDataKey(), sheetInfo);
        }
    }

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
