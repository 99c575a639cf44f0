/*
 * Base for commands sent to the wristable device: each subclass builds its own request bytes, and
 * the reply is parsed in stages through the methods here and their overrides. A reply is read as a
 * 5-byte common header, then an error header, then a command-specific header and payload whose
 * sizes subclasses supply. The error header is 2 bytes only when the common header marked an error
 * response, so parseCommonResponseHeader must run before getErrorResponseHeaderSize.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandError;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract public class Command {

    private static final int COMMON_RESPONSE_HEADER_SIZE = 5;
    private static final int ERROR_RESPONSE_HEADER_SIZE = 2;

    abstract public byte[] createRequest();

    abstract public int getRequestHeaderSize();

    /**
     * Set to true by parseCommonResponseHeader when byte 0 is the error response id; nothing here
     * sets it back to false.
     */
    protected boolean isErrorResponse = false;

    public int getCommonResponseHeaderSize() {
        return COMMON_RESPONSE_HEADER_SIZE;
    }

    public ErrorCode parseCommonResponseHeader(byte[] bytes) {
        // Fewer than 5 bytes cannot hold the common header; only byte 0, the command id, is read
        // from it.
        if (bytes == null || bytes.length < COMMON_RESPONSE_HEADER_SIZE) {
            return ErrorCode.UnknownError;
        }

        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        int commandId = BinaryUtils.unsigned(bb.get(0));

        if (commandId == CommandId.ERROR_RESPONSE.getCommandId()) {
            this.isErrorResponse = true;
        }
        return ErrorCode.NoError;
    }

    public int getErrorResponseHeaderSize() {
        if (isErrorResponse) {
            return ERROR_RESPONSE_HEADER_SIZE;
        } else {
            return 0;
        }
    }

    public ErrorCode parseErrorResponseHeader(byte[] bytes) {
        if (bytes == null || bytes.length < ERROR_RESPONSE_HEADER_SIZE) {
            return ErrorCode.UnknownError;
        }

        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // Bytes 0 and 1 form an unsigned little-endian 16-bit code, so 0x01 0x80 gives 0x8001 =
        // 32769, which CommandError maps to an ErrorCode.
        int commandError = BinaryUtils.unsigned(bb.getShort(0));
        return CommandError.fromCommandError(commandError).errorCode;
    }

    /**
     * These defaults mean no command header, no progress notice and no payload; commands whose
     * replies carry data override them.
     */
    public int getCommandResponseHeaderSize() {
        return 0;
    }

    public ErrorCode parseCommandResponseHeader(byte[] bytes) {
        return ErrorCode.NoError;
    }

    public boolean isNotifyProgess() {
        return false;
    }

    public int getCommandResponsePayloadSize() {
        return 0;
    }

    public ErrorCode parseCommandResponsePayload(byte[] bytes) {
        return ErrorCode.NoError;
    }
}
