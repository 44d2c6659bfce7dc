// Stand-in for the Cosmic platform's ApiResult: whether a call succeeded, with its message.
package kd.bos.entity.api;

public class ApiResult {

    /**
     * Both arguments are dropped here; the platform's ApiResult keeps success and message.
     */
    public ApiResult(boolean success, String message) {
    }
}
