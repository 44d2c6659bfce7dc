// Stand-in for the SIT base's SheetInfo: one sheet of an export workbook: its name, first body row and columns.
package kd.sit.sitbp.business.helper.excel.model;

public class SheetInfo {

    private String name;

    private int bodyRow = 1;

    private final HeadCellBar headCellBar = new HeadCellBar();

    public String getName() {
        return name;
    }

    public int getBodyRow() {
        return bodyRow;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }
}
