/*
 * Writes a chunk of bytes into the body element of one data-class entry and checks the device's
 * reply. create copies the caller's array, and createRequest frames it behind an 18-byte header.
 * parseCommandResponseHeader accepts the reply only if its result byte maps to NoError and the
 * echoed data-class id, element id and index match what was sent. Both methods read the state that
 * create sets, so the instance that built the request must also parse its reply.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassCommandResponseResult;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassElementId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Set data class body command.
 */
public class SetDataClassBodyCommand extends Command {
    /**
     * Header bytes before the body: 1 id + 4 size + 2 class id + 1 element id + 2 index + 4 offset
     * + 4 length = 18.
     */
    private static final int REQUEST_SIZE = 18;
    /**
     * Minimum reply length, enforced only after the result byte reports success. Only the first
     * six bytes are compared.
     */
    private static final int RESPONSE_SIZE = 14;
    /**
     * Value of the size field when the body is empty: 18 minus the 5-byte common id and size
     * prefix = 13. For example, a 100-byte body writes 113.
     */
    private static final int COMMAND_SIZE = 13;

    public static SetDataClassBodyCommand create(int dataClassId, int index, int offset, byte[] body) {
        SetDataClassBodyCommand command = new SetDataClassBodyCommand();
        if (command != null) {
            command.dataClassId = dataClassId;
            command.index = index;
            command.writeOffset = offset;
            // The array is cloned, so later changes to the caller's array do not change the
            // request. A null body throws here.
            command.body = body.clone();
        }
        return command;
    }

    private int dataClassId;
    private int index;
    private int writeOffset;
    private byte[] body;

    private SetDataClassBodyCommand() {
    }

    @Override
    public byte[] createRequest() {
        ByteBuffer bb = ByteBuffer.allocate(REQUEST_SIZE + body.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.SET_DATA.getCommandId());
        bb.putInt(COMMAND_SIZE + body.length);
        // Class id and index are narrowed to 16 bits on the wire. The reply check compares
        // unsigned 16-bit values against the full int fields, so a value outside 0..0xFFFF can
        // never match.
        bb.putShort((short) dataClassId);
        bb.put(DataClassElementId.BODY.getValue());
        bb.putShort((short) index);
        // writeOffset and body.length are written as signed little-endian 32-bit ints, just before
        // the raw body bytes.
        bb.putInt(writeOffset);
        bb.putInt(body.length);
        bb.put(body);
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
        // Null or empty input is rejected before the result byte is read.
        if (bytes == null || bytes.length == 0) {
            return ErrorCode.CommandParseResponseError;
        }

        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        int result = BinaryUtils.unsigned(bb.get());
        ErrorCode errorCode = DataClassCommandResponseResult.fromResult(result).getErrorCode();
        if (errorCode != ErrorCode.NoError) {
            return errorCode;
        }

        // Length is checked only after the result byte. A short reply whose result is an error
        // therefore reports that device error, not a parse error.
        if (bytes.length < getCommandResponseHeaderSize()) {
            return ErrorCode.CommandParseResponseError;
        }

        // Fields are read in the order the request wrote them: class id, element id, index.
        int dataClassId = BinaryUtils.unsigned(bb.getShort());
        if (dataClassId != this.dataClassId) {
            return ErrorCode.CommandParseResponseError;
        }

        int elementId = BinaryUtils.unsigned(bb.get());
        if (elementId != DataClassElementId.BODY.getValue()) {
            return ErrorCode.CommandParseResponseError;
        }

        int index = BinaryUtils.unsigned(bb.getShort());
        if (index != this.index) {
            return ErrorCode.CommandParseResponseError;
        }

        return ErrorCode.NoError;
    }
}
