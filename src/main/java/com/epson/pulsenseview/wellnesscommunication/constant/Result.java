/*
 * Pairs an ErrorCode with an int status, which counts as success only when both show no error; the
 * one-argument constructor sets the status to 0.
 */
package com.epson.pulsenseview.wellnesscommunication.constant;

public class Result {

    private ErrorCode errorCode;
    private int status;

    public Result(final ErrorCode errorCode) {
        this.errorCode = errorCode;
        this.status = 0;
    }

    public Result(final ErrorCode errorCode, final int status) {
        this.errorCode = errorCode;
        this.status = status;
    }

    /**
     * Both fields must agree on success, so new Result(ErrorCode.NoError, 5) is not a success, and
     * neither is any other error code with status 0.
     */
    public boolean isSuccess() {

        if (errorCode == ErrorCode.NoError && status == 0) {
            return true;
        } else {
            return false;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public int getStatus() {
        return status;
    }

}
