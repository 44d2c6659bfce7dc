// Stand-in for the SIT base's SheetInfo: one sheet of an export workbook: its name, data key, first body row and columns.
package kd.sit.sitbp.business.helper.excel.model;

public class SheetInfo {

    private String name;

    private String dataKey;

    private boolean needFillHead;

    private int bodyRow = 1;

    private HeadCellBar headCellBar = new HeadCellBar();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setNeedFillHead(boolean needFillHead) {
        this.needFillHead = needFillHead;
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
