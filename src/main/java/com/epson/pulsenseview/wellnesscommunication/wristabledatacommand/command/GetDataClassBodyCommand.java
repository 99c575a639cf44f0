/*
 * Requests a slice of one record's BODY element by data class id, record index, byte offset and
 * length. The reply header must echo the same class, element and index, and its offset and size
 * then replace the requested ones. The payload size stays at the base default of 0, so this class
 * reads no body bytes itself.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassCommandResponseResult;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassElementId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//ここからBodyクラス共通コマンド定義

public class GetDataClassBodyCommand extends Command {
    /**
     * 18 = 1 command id byte + 4-byte parameter size + 13 parameter bytes (2 class id, 1 element,
     * 2 index, 4 offset, 4 size).
     */
    private static final int REQUEST_SIZE = 18;
    /**
     * Reply header: 1 result byte + 2 class id + 1 element + 2 index + 4 offset + 4 size = 14.
     */
    private static final int RESPONSE_SIZE = 14;

    private static final int COMMAND_SIZE = 13;

    private int dataClassId;
    private int index;
    private int readOffset;
    private int readSize;

    public static GetDataClassBodyCommand create(int dataClassId, int index, int readOffset, int readSize) {
        GetDataClassBodyCommand command = new GetDataClassBodyCommand();
        if (command != null) {
            command.dataClassId = dataClassId;
            command.index = index;
            command.readOffset = readOffset;
            command.readSize = readSize;
        }
        return command;
    }

    private GetDataClassBodyCommand() {
    }

    @Override
    public byte[] createRequest() {
        ByteBuffer bb = ByteBuffer.allocate(REQUEST_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.GET_DATA.getCommandId());//Command Id
        bb.putInt(COMMAND_SIZE);//parameter size
        // The cast keeps only the low 16 bits, and the reply check compares the unsigned echo with
        // the full int, so class ids and indexes must fit in 0 to 65535 for the reply to match.
        bb.putShort((short) this.dataClassId);//Data Class Id
        bb.put(DataClassElementId.BODY.getValue());//Element Id		
        bb.putShort((short) this.index);//Index
        bb.putInt(this.readOffset);//Read Offset
        bb.putInt(this.readSize);//Read Size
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
        if (bytes == null || bytes.length == 0) {
            return ErrorCode.CommandParseResponseError;
        }

        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // The result byte is checked before the length, so a one-byte reply still reports the
        // device's result error rather than a parse error.
        int resultCode = BinaryUtils.unsigned(bb.get());//Result code

        ErrorCode result = DataClassCommandResponseResult.fromResult(resultCode).getErrorCode();
        if (result != ErrorCode.NoError) {
            return result;
        }

        // Only after a success result must all 14 header bytes be present.
        if (bytes.length < this.getCommandResponseHeaderSize()) {
            return ErrorCode.CommandParseResponseError;
        }

        int dataClassId = BinaryUtils.unsigned(bb.getShort());//Data Class Id
        if (dataClassId != this.dataClassId) {
            return ErrorCode.CommandParseResponseError;
        }

        int elementId = BinaryUtils.unsigned(bb.get());//Element Id
        if (elementId != DataClassElementId.BODY.getValue()) {
            return ErrorCode.CommandParseResponseError;
        }

        int index = BinaryUtils.unsigned(bb.getShort());//Index
        if (index != this.index) {
            return ErrorCode.CommandParseResponseError;
        }

        // The echoed offset and size overwrite the requested values, so a later createRequest on
        // this object sends the echoed ones.
        this.readOffset = (int) BinaryUtils.unsigned(bb.getInt());//Read Offset
        this.readSize = (int) BinaryUtils.unsigned(bb.getInt());//Read Size

        return ErrorCode.NoError;
    }

    @Override
    public boolean isNotifyProgess() {
        return true;
    }
}
