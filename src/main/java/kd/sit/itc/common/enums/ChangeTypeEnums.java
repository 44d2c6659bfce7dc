/*
 * Maps each change type to an int code, 0 to 4 in declaration order, which getCode returns.
 */
package kd.sit.itc.common.enums;

/**
 * 人员变动类型：无变动、新增、减员、信息变更、全部
 */
public enum ChangeTypeEnums {
    NO_CHANGE(0), NEW(1), DECREASE(2), CHANGED(3), ALL(4);

    private final int code;

    ChangeTypeEnums(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
