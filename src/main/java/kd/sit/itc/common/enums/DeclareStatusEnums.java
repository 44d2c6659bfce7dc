/*
 * Maps the declared status to the int code 1, which getCode returns.
 */
package kd.sit.itc.common.enums;

/**
 * 人员报送状态
 */
public enum DeclareStatusEnums {
    DECLARED(1);

    private final int code;

    DeclareStatusEnums(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
