// Stand-in for the SIT base's SrcStatus: the payroll status of source data, codes compared as text (an empty status is before all).
package kd.sit.sitbp.common.enums;

public enum SrcStatus {
    RECEIVED("10");

    private final String code;

    SrcStatus(String code) {
        this.code = code;
    }

    public boolean isGreaterThan(String code) {
        return code == null || code.isEmpty() || this.code.compareTo(code) > 0;
    }

    public boolean isLessEqThan(String code) {
        return code != null && !code.isEmpty() && this.code.compareTo(code) <= 0;
    }
}
