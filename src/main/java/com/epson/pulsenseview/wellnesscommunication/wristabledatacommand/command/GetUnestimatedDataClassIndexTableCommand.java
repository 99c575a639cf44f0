/*
 * Fetches the INDEX_TABLE element of a data class under a filter, with the same request and reply
 * layout as GetDataClassIndexTableCommand. The reply header confirms class, element and filter and
 * gives the table length in bytes; a payload of exactly that length is decoded into 16-bit record
 * indexes. It has no record count and no way to build the table from the oldest index, so the list
 * comes only from the payload.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.IndexTableFilter;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassCommandResponseResult;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassElementId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class GetUnestimatedDataClassIndexTableCommand extends Command {
    /**
     * 9 = 1 command id byte + 4-byte parameter size + 4 parameter bytes (2 class id, 1 element, 1
     * filter).
     */
    private static final int REQUEST_SIZE = 9;
    /**
     * Reply header: 1 result + 2 class id + 1 element + 1 filter + 4 table size = 9.
     */
    private static final int RESPONSE_SIZE = 9;

    private static final int COMMAND_SIZE = 4;

    private int dataClassId;
    private IndexTableFilter filter;

    /**
     * Payload length in bytes, 2 per index; 0 until a header parses, so no payload is asked for
     * before then.
     */
    private int indexTableSize;

    private List<Integer> indexTable = null;

    public static GetUnestimatedDataClassIndexTableCommand create(int dataClassId, IndexTableFilter filter) {
        GetUnestimatedDataClassIndexTableCommand command = new GetUnestimatedDataClassIndexTableCommand();
        if (command != null) {
            command.dataClassId = dataClassId;
            command.filter = filter;
            command.indexTableSize = 0;
        }
        return command;
    }

    private GetUnestimatedDataClassIndexTableCommand() {
        this.indexTable = new ArrayList<Integer>();
    }

    @Override
    public byte[] createRequest() {
        ByteBuffer bb = ByteBuffer.allocate(REQUEST_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.GET_DATA.getCommandId());//Command Id
        bb.putInt(COMMAND_SIZE);//parameter size
        bb.putShort((short) this.dataClassId);//Data Class Id
        bb.put(DataClassElementId.INDEX_TABLE.getValue());//Element Id
        // filter must be non-null here, since getValue is called on it.
        bb.put(this.filter.getValue());//Filter		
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

        if (bytes.length < this.getCommandResponseHeaderSize()) {
            return ErrorCode.CommandParseResponseError;
        }

        int dataClassId = BinaryUtils.unsigned(bb.getShort());//Data Class Id
        if (dataClassId != this.dataClassId) {
            return ErrorCode.CommandParseResponseError;
        }

        int elementId = BinaryUtils.unsigned(bb.get());//Element Id
        if (elementId != DataClassElementId.INDEX_TABLE.getValue()) {
            return ErrorCode.CommandParseResponseError;
        }

        int filter = BinaryUtils.unsigned(bb.get());//Filter
        // The filter must match the one requested, or the reply is taken to answer a different
        // query.
        if (filter != this.filter.getValue()) {
            return ErrorCode.CommandParseResponseError;
        }

        // The unsigned 32-bit length is cast to int for getCommandResponsePayloadSize.
        this.indexTableSize = (int) BinaryUtils.unsigned(bb.getInt());//Index Table Size

        return ErrorCode.NoError;
    }

    @Override
    public int getCommandResponsePayloadSize() {
        return this.indexTableSize;
    }

    @Override
    public ErrorCode parseCommandResponsePayload(byte[] bytes) {
        // Any length other than indexTableSize returns an error and keeps the previous table.
        if (bytes == null || bytes.length != this.getCommandResponsePayloadSize()) {
            return ErrorCode.CommandParseResponseError;
        }

        if (bytes.length != 0) {
            this.indexTable.clear();

            ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

            // Two bytes per index, so the payload 05 00 00 01 yields [5, 256].
            while (bb.hasRemaining()) {
                this.indexTable.add(BinaryUtils.unsigned(bb.getShort()));//Index
            }
        } else {
            // An empty payload still succeeds and leaves an empty table.
            this.indexTable.clear();
        }

        return ErrorCode.NoError;
    }

    /**
     * Returns the internal list itself, so it reflects later parses and any change a caller makes.
     */
    public List<Integer> getIndexTable() {
        return this.indexTable;
    }
}
