// Stand-in for the SIT base's TaxTaskStatusEnum: the status codes of a tax task.
package kd.sit.sitbp.common.enums;

public enum TaxTaskStatusEnum {
    INIT_FINISH("1"), SAD_PREPARED("2");

    private final String code;

    TaxTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
