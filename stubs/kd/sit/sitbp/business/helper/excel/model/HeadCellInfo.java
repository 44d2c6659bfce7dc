// Stand-in for the SIT base's HeadCellInfo: a column of an export sheet: the value it shows, its header text and place, width and number format.
package kd.sit.sitbp.business.helper.excel.model;

public class HeadCellInfo {

    private String valueProp;

    private String defaultDesc;

    private int rowNum = -1;

    private int colNum = -1;

    private boolean required;

    private int width;

    private String baseFormat;

    private String dataType;

    private String comment;

    public HeadCellInfo() {
    }

    public HeadCellInfo(String key) {
        this.valueProp = key;
    }

    public String getValueProp() {
        return valueProp;
    }

    public void setValueProp(String valueProp) {
        this.valueProp = valueProp;
    }

    public String getDefaultDesc() {
        return defaultDesc;
    }

    public void setDefaultDesc(String defaultDesc) {
        this.defaultDesc = defaultDesc;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getColNum() {
        return colNum;
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getBaseFormat() {
        return baseFormat;
    }

    public void setBaseFormat(String baseFormat) {
        this.baseFormat = baseFormat;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
