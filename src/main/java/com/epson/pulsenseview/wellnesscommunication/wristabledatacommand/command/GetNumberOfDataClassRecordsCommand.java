/*
 * Asks how many records a data class holds. The request names the class with the COUNT element,
 * and the 6-byte reply header carries the count once its result, class id and element check out;
 * getNumberOfRecords then returns it. No payload follows, as the base payload size of 0 is kept.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassCommandResponseResult;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassElementId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetNumberOfDataClassRecordsCommand extends Command {
    /**
     * 8 = 1 command id byte + 4-byte parameter size + 3 parameter bytes (2 class id, 1 element).
     */
    private static final int REQUEST_SIZE = 8;
    /**
     * Reply header: 1 result + 2 class id + 1 element + 2 count = 6; unlike the other data
     * commands it carries no record index.
     */
    private static final int RESPONSE_SIZE = 6;

    private static final int COMMAND_SIZE = 3;

    private int dataClassId;

    /**
     * 0 until a header parses; a failed parse leaves the earlier value in place.
     */
    private long numberOfRecords;

    public static GetNumberOfDataClassRecordsCommand create(int dataClassId) {
        GetNumberOfDataClassRecordsCommand command = new GetNumberOfDataClassRecordsCommand();
        if (command != null) {
            command.dataClassId = dataClassId;
        }
        return command;
    }

    private GetNumberOfDataClassRecordsCommand() {

    }

    @Override
    public byte[] createRequest() {
        ByteBuffer bb = ByteBuffer.allocate(REQUEST_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.GET_DATA.getCommandId());//Command Id
        bb.putInt(COMMAND_SIZE);//parameter size
        bb.putShort((short) this.dataClassId);//Data Class Id
        bb.put(DataClassElementId.COUNT.getValue());//Element Id		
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
        // device's result error.
        int resultCode = BinaryUtils.unsigned(bb.get());//Result code

        ErrorCode result = DataClassCommandResponseResult.fromResult(resultCode).getErrorCode();
        if (result != ErrorCode.NoError) {
            return result;
        }

        // Only after a success result must all 6 header bytes be present.
        if (bytes.length < this.getCommandResponseHeaderSize()) {
            return ErrorCode.CommandParseResponseError;
        }

        int dataClassId = BinaryUtils.unsigned(bb.getShort());//Data Class Id
        // The class id must echo the one requested; the cast to short in the request means ids
        // above 65535 can never match.
        if (dataClassId != this.dataClassId) {
            return ErrorCode.CommandParseResponseError;
        }

        int elementId = BinaryUtils.unsigned(bb.get());//Element Id
        if (elementId != DataClassElementId.COUNT.getValue()) {
            return ErrorCode.CommandParseResponseError;
        }

        // Read as unsigned 16-bit, so the count lies in 0 to 65535; bytes 10 27 give 0x2710 =
        // 10000.
        this.numberOfRecords = BinaryUtils.unsigned(bb.getShort());//Number Of Records

        return ErrorCode.NoError;
    }

    public long getNumberOfRecords() {
        return this.numberOfRecords;
    }
}
