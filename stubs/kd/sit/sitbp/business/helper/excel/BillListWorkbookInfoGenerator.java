// Stand-in for the SIT base's list export workbook generators ("billListExport", "differencereportbillListExport"): one sheet per list, a column per list column.
package kd.sit.sitbp.business.helper.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

public class BillListWorkbookInfoGenerator implements WorkbookInfoGenerator {

    public static final List<String> NAMES = Arrays.asList("billListExport", "differencereportbillListExport");

    /**
     * Params: "fileName"; "sheetInfos", the list of each sheet by its data key; "ignoreFields", the fields of a sheet
     * left out. The columns are those of the list's grid (operation columns left out), headed by their captions.
     */
    @Override
    @SuppressWarnings("unchecked")
    public WorkbookInfo generate(Map<String, Object> params) {
        Map<String, BillList> lists = (Map<String, BillList>) params.get("sheetInfos");
        Map<String, List<String>> ignoreFields = (Map<String, List<String>>) params.get("ignoreFields");
        List<SheetInfo> sheetInfos = new ArrayList<>(lists.size());
        for (Map.Entry<String, BillList> list : lists.entrySet()) {
            List<String> ignored = ignoreFields == null ? null : ignoreFields.get(list.getKey());
            SheetInfo sheetInfo = new SheetInfo();
            sheetInfo.setDataKey(list.getKey());
            ListGridView grid = list.getValue().getView().getControl(list.getValue().getListGridViewKey());
            for (Control item : grid == null ? Collections.<Control>emptyList() : grid.getItems()) {
                if (item instanceof ListColumn && (ignored == null || !ignored.contains(((ListColumn) item).getListFieldKey()))) {
                    HeadCellInfo headCellInfo = new HeadCellInfo(((ListColumn) item).getListFieldKey());
                    headCellInfo.setDefaultDesc(((ListColumn) item).getCaption());
                    sheetInfo.getHeadCellBar().addHeadCellInfos(headCellInfo);
                }
            }
            sheetInfos.add(sheetInfo);
        }
        WorkbookInfo workbookInfo = new WorkbookInfo();
        workbookInfo.setFileName((String) params.get("fileName"));
        workbookInfo.setSheetInfoList(sheetInfos);
        workbookInfo.ready();
        return workbookInfo;
    }
}
