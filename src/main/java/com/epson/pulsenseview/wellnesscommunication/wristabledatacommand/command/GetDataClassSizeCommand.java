/*
 * Asks for one element of a data-class record, named by class id and record index, and reads back
 * its unsigned 32-bit size. The element comes from getElementId, BODY_SIZE here, and is used both
 * to build the request and to check the reply. The reply header must echo class, element and index
 * before getDataClassSize gives the new value. Fields and constructor are package-private, so a
 * subclass in this package can reuse the layout.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassCommandResponseResult;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassElementId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetDataClassSizeCommand extends Command {
    /**
     * 10 = 1 command id byte + 4-byte parameter size + 5 parameter bytes (2 class id, 1 element, 2
     * index).
     */
    private static final int REQUEST_SIZE = 10;
    /**
     * Reply header: 1 result + 2 class id + 1 element + 2 index + 4 size = 10.
     */
    private static final int RESPONSE_SIZE = 10;

    private static final int COMMAND_SIZE = 5;

    int dataClassId;
    int index;

    /**
     * Held as a long so that an unsigned 32-bit size above Integer.MAX_VALUE stays positive; 0
     * until a header parses.
     */
    private long dataClassSize;

    public static GetDataClassSizeCommand create(int dataClassId, int index) {
        GetDataClassSizeCommand command = new GetDataClassSizeCommand();
        if (command != null) {
            command.dataClassId = dataClassId;
            command.index = index;
        }
        return command;
    }

    GetDataClassSizeCommand() {
    }

    @Override
    public byte[] createRequest() {
        ByteBuffer bb = ByteBuffer.allocate(REQUEST_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.GET_DATA.getCommandId());//Command Id
        bb.putInt(COMMAND_SIZE);//parameter size
        bb.putShort((short) this.dataClassId);//Data Class Id
        // Request and reply check both call getElementId, so an override changes both together.
        bb.put(getElementId().getValue());//Element Id
        bb.putShort((short) this.index);//Index
        return bb.array();
    }

    /**
     * The element asked for. GetDataClassMetaDataCommand asks for the meta data with the same
     * request and reply header.
     */
    DataClassElementId getElementId() {
        return DataClassElementId.BODY_SIZE;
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
        if (bytes == null || bytes.length == 0) {
            return ErrorCode.CommandParseResponseError;
        }

        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // The result byte is checked before the length, so a one-byte reply still reports the
        // device's result error.
        int resultCode = BinaryUtils.unsigned(bb.get());//Result code

        ErrorCode result = DataClassCommandResponseResult.fromResult(resultCode).getErrorCode();
        if (result != ErrorCode.NoError) {
            return result;
        }

        // Only after a success result must all 10 header bytes be present.
        if (bytes.length < this.getCommandResponseHeaderSize()) {
            return ErrorCode.CommandParseResponseError;
        }

        int dataClassId = BinaryUtils.unsigned(bb.getShort());//Data Class Id
        if (dataClassId != this.dataClassId) {
            return ErrorCode.CommandParseResponseError;
        }

        int elementId = BinaryUtils.unsigned(bb.get());//Element Id
        if (elementId != getElementId().getValue()) {
            return ErrorCode.CommandParseResponseError;
        }

        int index = BinaryUtils.unsigned(bb.getShort());//Index
        if (index != this.index) {
            return ErrorCode.CommandParseResponseError;
        }

        // For example, bytes FF FF FF FF read as 4294967295, not -1.
        this.dataClassSize = BinaryUtils.unsigned(bb.getInt());//Data Class Size

        return ErrorCode.NoError;
    }

    public long getDataClassSize() {
        return this.dataClassSize;
    }
}
