package kd.sit.itc.common.enums;

/**
 * 引用的算薪数据来源数：0 无关联，1 单个来源，2 多个来源
 */
public enum SrcRefNumEnums {
    NO_REF("0");

    private final String code;

    SrcRefNumEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
