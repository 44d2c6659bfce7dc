/*
 * Holds one tax file's compared values, keyed by name, and a change flag that
 * KeyBizInfoChangedHelper fills in.
 */
package kd.sit.itc.common.model.changetypemodel;

import java.util.Map;

/**
 * 一个纳税档案的各信息版本对比及是否存在关键信息变动
 */
public class InfoChangeDo {

    private Long taxFileBoId;

    private Map<String, OldNewValue> data;

    /**
     * Boxed, so it stays null until a judgement sets it, and unboxing it before then throws
     * NullPointerException.
     */
    private Boolean infoChange;

    public Long getTaxFileBoId() {
        return taxFileBoId;
    }

    public void setTaxFileBoId(Long taxFileBoId) {
        this.taxFileBoId = taxFileBoId;
    }

    public Map<String, OldNewValue> getData() {
        return data;
    }

    public void setData(Map<String, OldNewValue> data) {
        this.data = data;
    }

    public Boolean getInfoChange() {
        return infoChange;
    }

    public void setInfoChange(Boolean infoChange) {
        this.infoChange = infoChange;
    }

    @Override
    public String toString() {
        // Uses the map's own toString for data.
        return "InfoChangeDo{taxFileBoId=" + taxFileBoId + ", data=" + data + ", infoChange=" + infoChange + "}";
    }
}
