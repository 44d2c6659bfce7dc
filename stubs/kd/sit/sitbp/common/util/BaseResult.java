// Stand-in for the SIT base's BaseResult: success flag, message and data of one result.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class BaseResult<T> {

    private boolean success;

    private String message;

    private T data;

    public BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message, null);
    }

    public static Map<String, Object> packageResult(boolean success, int status, String message, Object data) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("status", status);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BaseResult{success=" + success + ", message=" + message + ", data=" + data + "}";
    }

    public BaseResult<T> ofData(T data) {
        this.data = data;
        return this;
    }

    public int getStatus() {
        return success ? kd.sit.sitbp.common.enums.ResultStatusEnum.INFO.getCode()
                : kd.sit.sitbp.common.enums.ResultStatusEnum.ERROR.getCode();
    }
}
