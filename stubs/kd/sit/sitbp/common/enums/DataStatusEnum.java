// Stand-in for the SIT base's DataStatusEnum: the data status of a versioned record.
package kd.sit.sitbp.common.enums;

public enum DataStatusEnum {
    DRAFT("-3"), DELETE("-1"), INVALID("-2"), TO_EFFECT("0"), EFFECTING("1"), EXPIRED("2");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
