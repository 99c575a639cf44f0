/*
 * Maps the 16-bit error codes of an error-response command to the library's ErrorCode values.
 * fromCommandError looks a raw code up among the constants, and the caller then reads errorCode
 * directly from the public field.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;

/**
 * Error code in error response command.
 */
public enum CommandError {
    IdError(0x0101, ErrorCode.CommandUnknownError),
    DataSizeError(0x0102, ErrorCode.CommandInvalidSize),
    SequenceError(0x0103, ErrorCode.CommandSequenceError),
    InvalidParameter(0x0104, ErrorCode.CommandInvalidParameter),
    NotAvailable(0x0201, ErrorCode.CommandNotAvailable),
    ExecutionFailure(0x0202, ErrorCode.CommandExecutionFailure),
    /**
     * 0xF001 is the only code outside the 0x01xx and 0x02xx groups, and it maps to CommandIsBusy.
     */
    IsBusy(0xF001, ErrorCode.CommandIsBusy),
    Unknown(0xFFFF, ErrorCode.CommandUnknownError);

    /**
     * Convert CommandError from commandError.
     *
     * @param commandError command error.
     * @return command error.
     */
    public static CommandError fromCommandError(int commandError) {
        // Linear search over every constant. Any code not listed falls to Unknown, which maps to
        // CommandUnknownError, the same ErrorCode as IdError.
        for (CommandError e : CommandError.values()) {
            if (e.commandError == commandError) {
                return e;
            }
        }
        return Unknown;
    }

    /**
     * Public final fields, read directly instead of through getters.
     */
    public final int commandError;
    public final ErrorCode errorCode;

    /**
     * @param commandError command error
     * @param errorCode    error code
     */
    private CommandError(int commandError, ErrorCode errorCode) {
        this.commandError = commandError;
        this.errorCode = errorCode;
    }
}
