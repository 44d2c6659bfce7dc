// Stand-in for the SIT base's CalTaxTypeEnum: how a tax item gets its value: submitted with the payroll data, or returned by the tax calculation.
package kd.sit.sitbp.common.enums;

public enum CalTaxTypeEnum {
    SUBMIT(1010L, "1"), RETURN(1020L, "2");

    private final long id;

    private final String code;

    CalTaxTypeEnum(long id, String code) {
        this.id = id;
        this.code = code;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public static boolean fromTaxById(long id) {
        return RETURN.id == id;
    }
}
