// Stand-in for the Cosmic platform's ErrorCode: a code and its message.
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    /**
     * The code is dropped in this stub, unlike the platform's ErrorCode, which keeps it for
     * getCode.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
