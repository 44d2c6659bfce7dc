/*
 * Carries the step code and the tab type and value of a guide step as a serializable bean.
 */
package kd.sit.itc.common.model;

import java.io.Serializable;

/**
 * 向导步骤与页签信息：步骤编码，页签类型（ct 为所得项目页签，其他为所得分组页签）与页签值
 */
public class TaxTaskGuideStepCaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Marks a category tab; it is compared with equals, so case matters.
     */
    private static final String TAB_TYPE_CATEGORY = "ct";

    private String stepCode;

    private String tabType;

    private Long tabValue;

    public String getStepCode() {
        return stepCode;
    }

    public void setStepCode(String stepCode) {
        this.stepCode = stepCode;
    }

    public String getTabType() {
        return tabType;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public Long getTabValue() {
        return tabValue;
    }

    public void setTabValue(Long tabValue) {
        this.tabValue = tabValue;
    }

    public boolean tabByGroup() {
        // A null tab type counts as no group: "ct" gives false, null gives false, and any other
        // string gives true.
        return tabType != null && !TAB_TYPE_CATEGORY.equals(tabType);
    }
}
