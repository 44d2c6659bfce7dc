/*
 * Maps the no-reference count to the string code "0", not an int, which getCode returns.
 */
package kd.sit.itc.common.enums;

/**
 * 涉税数据被源数据引用的次数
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
