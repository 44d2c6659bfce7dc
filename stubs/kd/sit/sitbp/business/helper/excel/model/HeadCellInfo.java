// Stand-in for the SIT base's HeadCellInfo: a column of an export sheet: the value it shows and its header text.
package kd.sit.sitbp.business.helper.excel.model;

public class HeadCellInfo {

    private String valueProp;

    private String defaultDesc;

    public String getValueProp() {
        return valueProp;
    }

    public String getDefaultDesc() {
        return defaultDesc;
    }
}
