// Stand-in for the SIT base's SheetInfo: one sheet of an export workbook: the data key it takes, its name, first body row and columns.
package kd.sit.sitbp.business.helper.excel.model;

public class SheetInfo {

    private String dataKey;

    private String name;

    private int bodyRow = 1;

    private HeadCellBar headCellBar = new HeadCellBar();

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBodyRow() {
        return bodyRow;
    }

    public void setBodyRow(int bodyRow) {
        this.bodyRow = bodyRow;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }

    public void setHeadCellBar(HeadCellBar headCellBar) {
        this.headCellBar = headCellBar;
    }
}
