// Stand-in for the SIT base's HeadCellBar: the columns of an export sheet.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeadCellBar {

    private final List<HeadCellInfo> headCellInfos = new ArrayList<>();

    public List<HeadCellInfo> getContentHeadCellInfoList() {
        return headCellInfos;
    }
}
