// Stand-in for the SIT base's TaxTaskTypeEnum: the type codes of a tax task (tax results imported from the bureau, or calculated locally).
package kd.sit.sitbp.common.enums;

public enum TaxTaskTypeEnum {
    TAX_IMPORT("1"), LOCAL_CAL("2");

    private final String code;

    TaxTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
