// Stand-in for the Cosmic platform's ApiResult: whether a call succeeded, with its message.
package kd.bos.entity.api;

public class ApiResult {

    private final boolean success;

    private final String message;

    public ApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Whether the call succeeded (host use).
     */
    public boolean getSuccess() {
        return success;
    }

    /**
     * The message of the call (host use).
     */
    public String getMessage() {
        return message;
    }
}
