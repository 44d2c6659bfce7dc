// Stand-in for the SIT base's HeadCellBar: the columns of an export sheet, with the style names of its head and body.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeadCellBar {

    private final List<HeadCellInfo> headCellInfos = new ArrayList<>();

    private String headCellStyleName;

    private String bodyCellStyleName;

    public void addHeadCellInfos(HeadCellInfo... cellInfos) {
        headCellInfos.addAll(Arrays.asList(cellInfos));
    }

    public List<HeadCellInfo> getContentHeadCellInfoList() {
        return headCellInfos;
    }

    public void setHeadCellStyleName(String headCellStyleName) {
        this.headCellStyleName = headCellStyleName;
    }

    public void setBodyCellStyleName(String bodyCellStyleName) {
        this.bodyCellStyleName = bodyCellStyleName;
    }
}
