// Stand-in for the SIT base's ResultStatusEnum: the status codes of a service answer.
package kd.sit.sitbp.common.enums;

public enum ResultStatusEnum {
    INFO(200), WARN(300), ERROR(500);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
