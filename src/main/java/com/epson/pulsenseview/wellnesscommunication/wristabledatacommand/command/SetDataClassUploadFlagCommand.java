/*
 * Sets the upload flag element of one data-class entry and validates the echoed reply. create
 * stores the class id, index and flag. createRequest writes them after the command id and size,
 * and parseCommandResponseHeader checks that the reply's result byte maps to NoError and that its
 * class id, element id and index match those fields. The same instance must build the request and
 * parse the reply.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.UploadFlag;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassCommandResponseResult;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassElementId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Set data class upload flag command.
 */
public class SetDataClassUploadFlagCommand extends Command {
    /**
     * Request bytes: 1 id + 4 size + 2 class id + 1 element id + 2 index + 1 flag = 11.
     */
    private static final int REQUEST_SIZE = 11;
    /**
     * Reply bytes: result byte, 16-bit class id, element id byte, 16-bit index = 6. All six are
     * checked.
     */
    private static final int RESPONSE_SIZE = 6;
    /**
     * Size field value: 11 minus the 5-byte id and size prefix = 6.
     */
    private static final int COMMAND_SIZE = 6;

    public static SetDataClassUploadFlagCommand create(int dataClassId, int index, UploadFlag uploadFlag) {
        SetDataClassUploadFlagCommand command = new SetDataClassUploadFlagCommand();
        if (command != null) {
            command.dataClassId = dataClassId;
            command.index = index;
            // The flag is stored without a null check; a null flag throws when createRequest calls
            // getValue.
            command.uploadFlag = uploadFlag;
        }
        return command;
    }

    private int dataClassId;
    private int index;
    private UploadFlag uploadFlag;

    private SetDataClassUploadFlagCommand() {
    }

    @Override
    public byte[] createRequest() {
        ByteBuffer bb = ByteBuffer.allocate(REQUEST_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.SET_DATA.getCommandId());
        bb.putInt(COMMAND_SIZE);
        // Class id and index are narrowed to 16 bits here. The reply check compares unsigned
        // shorts against the int fields, so only values in 0..0xFFFF can match.
        bb.putShort((short) dataClassId);
        bb.put(DataClassElementId.UPLOAD_FLAG.getValue());
        bb.putShort((short) index);
        bb.put(uploadFlag.getValue());
        return bb.array();
    }

    @Override
    public int getRequestHeaderSize() {
        return REQUEST_SIZE;
    }

    @Override
    public int getCommandResponseHeaderSize() {
        return RESPONSE_SIZE;
    }

    @Override
    public ErrorCode parseCommandResponseHeader(byte[] bytes) {
        // Null or empty input fails before any byte is read.
        if (bytes == null || bytes.length == 0) {
            return ErrorCode.CommandParseResponseError;
        }

        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        int result = BinaryUtils.unsigned(bb.get());
        ErrorCode errorCode = DataClassCommandResponseResult.fromResult(result).getErrorCode();
        if (errorCode != ErrorCode.NoError) {
            return errorCode;
        }

        // The length check follows the result check, so a short reply carrying an error result
        // still returns the mapped device error.
        if (bytes.length < getCommandResponseHeaderSize()) {
            return ErrorCode.CommandParseResponseError;
        }

        int dataClassId = BinaryUtils.unsigned(bb.getShort());
        if (dataClassId != this.dataClassId) {
            return ErrorCode.CommandParseResponseError;
        }

        int elementId = BinaryUtils.unsigned(bb.get());
        if (elementId != DataClassElementId.UPLOAD_FLAG.getValue()) {
            return ErrorCode.CommandParseResponseError;
        }

        int index = BinaryUtils.unsigned(bb.getShort());
        if (index != this.index) {
            return ErrorCode.CommandParseResponseError;
        }

        return ErrorCode.NoError;
    }
}
