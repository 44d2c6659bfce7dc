/*
 * Describes one importable field: its code and display name, the template column it sits in, and
 * the checks that apply to it. These checks are whether it is required, whether its value must
 * come from a list of allowed drop-down values, and whether it refers to base data through a named
 * field. The constructor sets only code and name, the three flags start false, and colNum,
 * baseDataField, dropDownVals and property stay null until their setters run.
 */
package kd.sit.itc.business.taxfile.imports.entity;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ImportField {
    /**
     * 字段标识
     */
    private String fieldCode;
    /**
     * 前端显示字段
     */
    private String fieldName;
    /**
     * 字段所在导入模板上的列号
     */
    private Integer colNum;
    /**
     * 是否必填
     */
    private boolean isMustInput = false;
    /**
     * 是否来自下拉列表
     */
    private boolean isDropDown = false;
    /**
     * 是否为基础资料
     */
    private boolean isBaseData = false;
    /**
     * 如果是基础资料，基础资料的识别名字段
     */
    private String baseDataField;
    /**
     * 字段合法的下拉列表值
     */
    private List<String> dropDownVals;
    /**
     * 字段对应的结构
     */
    private DynamicProperty property;

    public ImportField(String fieldCode, String fieldName) {
        this.fieldCode = fieldCode;
        this.fieldName = fieldName;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Integer getColNum() {
        // The column is boxed, so this returns null until setColNum is called, and
        // ImportEntity.getColNum unboxes it to int.
        return colNum;
    }

    public void setColNum(Integer colNum) {
        this.colNum = colNum;
    }

    public boolean isMustInput() {
        return isMustInput;
    }

    public void setMustInput(boolean mustInput) {
        isMustInput = mustInput;
    }

    public boolean isDropDown() {
        return isDropDown;
    }

    public void setDropDown(boolean dropDown) {
        isDropDown = dropDown;
    }

    public boolean isBaseData() {
        return isBaseData;
    }

    public void setBaseData(boolean baseData) {
        isBaseData = baseData;
    }

    public String getBaseDataField() {
        return baseDataField;
    }

    public void setBaseDataField(String baseDataField) {
        this.baseDataField = baseDataField;
    }

    public List<String> getDropDownVals() {
        return dropDownVals;
    }

    public void setDropDownVals(List<String> dropDownVals) {
        this.dropDownVals = dropDownVals;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public void setProperty(DynamicProperty property) {
        this.property = property;
    }
}
