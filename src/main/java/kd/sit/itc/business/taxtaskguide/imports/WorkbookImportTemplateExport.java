/*
 * Builds a WorkbookInfo that describes a one-sheet Excel import template from the param map. The
 * map supplies a "template" list of ImportField, a sheet "name" and a "headerlinenumber". Each
 * field becomes one header cell at its own column in that header row, and the cell gets a "*"
 * prefix when the field is required. The cell's width comes from the length of its text, and its
 * number or date format comes from the field's property type. The file is named after the template
 * plus today's date.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.sit.itc.business.taxfile.imports.entity.ImportField;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * 导入模板导出
 */
public class WorkbookImportTemplateExport implements WorkbookInfoGenerator {

    @Override
    public WorkbookInfo generate(Map<String, Object> param) {
        ArrayList<ImportField> list = (ArrayList<ImportField>) param.get("template");
        String name = (String) param.get("name");
        // This cast unboxes the value, so a missing key throws NullPointerException and a value
        // that is not an Integer throws ClassCastException.
        int headerLineNumber = (int) param.get("headerlinenumber");
        String fileName = getFullFileName(name);
        WorkbookInfo workbookInfo = new WorkbookInfo();
        workbookInfo.setNeedTemplate(false);
        workbookInfo.setFileName(fileName);
        SheetInfo sheetInfo = new SheetInfo();
        sheetInfo.setName(name);
        sheetInfo.setNeedFillHead(true);
        // Data rows start at row 4 no matter what header row the caller passes.
        sheetInfo.setBodyRow(4);
        HeadCellBar headCellBar = new HeadCellBar();
        for (ImportField field : list) {
            setFieldNameCell(headCellBar, field, field.getColNum(), headerLineNumber);
        }

        headCellBar.setHeadCellStyleName("importHead");
        headCellBar.setBodyCellStyleName("importBody");
        sheetInfo.setHeadCellBar(headCellBar);
        workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));
        // ready() is called only after the sheet list is set, so it sees the finished sheet.
        workbookInfo.ready();
        return workbookInfo;
    }

    private void setFieldNameCell(HeadCellBar headCellBar, ImportField field, int colNum, int rowNum) {

        String fieldName = field.getFieldName();
        HeadCellInfo cellInfo = new HeadCellInfo();
        cellInfo.setRowNum(rowNum);
        cellInfo.setColNum(colNum);
        boolean isMustInput = field.isMustInput();
        if (isMustInput) {
            cellInfo.setRequired(isMustInput);
            // Only the shown text gets the asterisk, while valueProp keeps the plain field name;
            // for example, a required "Amount" shows as "*Amount".
            fieldName = "*" + fieldName;
        }
        cellInfo.setValueProp(field.getFieldName());
        cellInfo.setDefaultDesc(fieldName);
        cellInfo.setRequired(isMustInput);
        // 设置列宽
        cellInfo.setWidth(256 * (8 + cellInfo.getDefaultDesc().getBytes(StandardCharsets.UTF_8).length));

        DynamicProperty property = field.getProperty();
        if (null != property) {
            setStyleInfo(cellInfo, property);
        }
        headCellBar.addHeadCellInfos(new HeadCellInfo[]{cellInfo});
    }

    /**
     * 设置填表格式
     */
    private void setStyleInfo(HeadCellInfo cellInfo, DynamicProperty dynProperty) {
        if (dynProperty == null) {
            return;
        }
        // Date-time and time properties both get the date-only pattern "yyyy-MM-dd".
        if (dynProperty instanceof DateTimeProp || dynProperty instanceof TimeProp) {
            cellInfo.setBaseFormat("yyyy-MM-dd");
        } else if (dynProperty instanceof DecimalProp) {
            // The pattern has one "0" per decimal place; for example, scale 2 gives "0.00", while
            // scale 0 or a negative scale gives "0".
            int scale = ((DecimalProp) dynProperty).getScale();
            String styleStr = "0";
            StringBuilder sb = new StringBuilder(styleStr);
            if (scale > 0) {
                sb.append('.');
                for (int i = 0; i < scale; i++) {
                    sb.append('0');
                }
            }
            cellInfo.setBaseFormat(sb.toString());
            cellInfo.setDataType("DOUBLE");
        }
    }

    /**
     * Sets a localized hint comment for the cell's data type; BIG_DECIMAL also sets the data type
     * to DOUBLE, and any other type leaves the cell unchanged.
     */
    private void dealProperty(HeadCellInfo cellInfo, DataTypeEnum dataType) {
        switch (dataType) {
            //文本
            case STRING:
                cellInfo.setComment(
                        ResManager.loadKDString("文本", "WorkbookImportTemplateExport_0", "sit-sitbs-business"));
                break;
            //日期
            case DATE:
                cellInfo.setComment(
                        ResManager.loadKDString("日期，示例：2018-05-01", "WorkbookTaxFileExport_6", "sit-itc-business"));
                break;
            //数字
            case BIG_DECIMAL:
                cellInfo.setComment(
                        ResManager.loadKDString("数字", "WorkbookTaxFileExport_8", "sit-itc-business"));
                cellInfo.setDataType("DOUBLE");
                break;
            default:
                break;
        }
    }

    private String getFullFileName(String templateName) {
        LocalDate now = LocalDate.now();
        // Locale.ROOT keeps the digits ASCII, and the padding gives a fixed eight-digit form of
        // year, then month, then day.
        String date = String.format(Locale.ROOT, "%04d", now.getYear())
                + String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        // The result is the template name, an underscore, the date and ".xlsx".
        return String.format("%s_%s%s", templateName, date, ".xlsx");
    }
}
