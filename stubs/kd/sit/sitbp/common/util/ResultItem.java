// Stand-in for the SIT base's ResultItem: one failed data item of a BatchResult with its message and status.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class ResultItem<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T data;

    private final String message;

    private final int status;

    public ResultItem(T data, String message, int status) {
        this.data = data;
        this.message = message;
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ResultItem{status=" + status + ", message=" + message + ", data=" + data + "}";
    }
}
