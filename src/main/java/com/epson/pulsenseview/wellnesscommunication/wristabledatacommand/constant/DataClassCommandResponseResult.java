package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;

/**
 * Response result in dataclass command response.
 */
public enum DataClassCommandResponseResult {
    /**
     * Only Success maps to NoError, the one result that lets the command parsers go on to check
     * the echoed fields.
     */
    Success(0x00, ErrorCode.NoError),
    InvalidDataClassId(0x01, ErrorCode.CommandInvalidDataClassId),
    InvalidElementID(0x02, ErrorCode.CommandInvalidElementId),
    InvalidIndex(0x03, ErrorCode.CommandInvalidIndex),
    InvalidFilter(0x04, ErrorCode.CommandInvalidFilter),
    InvalidOperation(0x05, ErrorCode.CommandInvalidOperation),
    InvalidOffset(0x06, ErrorCode.CommandInvalidOffset),
    InvalidSize(0x07, ErrorCode.CommandInvalidSize),
    UnknownError(0xFF, ErrorCode.CommandUnknownError);

    /**
     * Convert DataClassCommandResponseResult from result.
     *
     * @param result command error
     * @return dataclass command response result
     */
    public static DataClassCommandResponseResult fromResult(int result) {
        // Callers pass the unsigned first response byte. Any value not listed becomes
        // UnknownError, so it is never treated as success.
        for (DataClassCommandResponseResult r : DataClassCommandResponseResult.values()) {
            if (r.result == result) {
                return r;
            }
        }
        return UnknownError;
    }

    private final int result;
    private final ErrorCode errorCode;

    /**
     * @param result    command error
     * @param errorCode error code
     */
    private DataClassCommandResponseResult(int result, ErrorCode errorCode) {
        this.result = result;
        this.errorCode = errorCode;
    }

    /**
     * Getter ErrorCode.
     *
     * @return error code
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
