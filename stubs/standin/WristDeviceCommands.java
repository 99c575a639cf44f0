/*
 * Stand-in for the wrist device's records and its answers to the library's commands (see
 * WristDevice for the rest of the device). Each data class is a list of records, oldest first,
 * each with an 11-bit index, a body, meta data and an upload flag, given by a test or an example.
 *
 * A request is the command id, the parameter size (4 bytes, little endian) and the parameters; a
 * reply is the command id, the size of what follows (4 bytes) and the command's answer. CONNECT
 * opens a command session, DISCONNECT, a cancel and the end of the link close it; GET_DATA and
 * SET_DATA outside a session, an unknown command id and a parameter size that does not match get
 * an error response (0xF0, then a 2-byte error code).
 */
package standin;

import com.epson.pulsenseview.wellnesscommunication.constant.IndexTableFilter;
import com.epson.pulsenseview.wellnesscommunication.constant.UploadFlag;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassElementId;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WristDeviceCommands {

    private static final int ERROR_ID = 0x0101;
    private static final int ERROR_DATA_SIZE = 0x0102;
    private static final int ERROR_SEQUENCE = 0x0103;

    private static final byte SUCCESS = 0x00;
    private static final byte INVALID_DATA_CLASS_ID = 0x01;
    private static final byte INVALID_ELEMENT_ID = 0x02;
    private static final byte INVALID_INDEX = 0x03;
    private static final byte INVALID_FILTER = 0x04;
    private static final byte INVALID_OFFSET = 0x06;

    public static class Record {
        public final int index;
        public volatile byte[] body;
        public volatile byte[] metaData = new byte[0];
        public volatile boolean uploaded;

        Record(int index, byte[] body) {
            this.index = index;
            this.body = body;
        }
    }

    private final Map<Integer, List<Record>> dataClasses = new LinkedHashMap<>();
    private boolean session;

    synchronized Record addRecord(int dataClassId, int index, byte[] body) {
        Record record = new Record(index & 0x7FF, body);
        dataClasses.computeIfAbsent(dataClassId, id -> new ArrayList<>()).add(record);
        return record;
    }

    synchronized boolean hasRecordToUpload() {
        for (List<Record> records : dataClasses.values()) {
            for (Record record : records) {
                if (!record.uploaded) {
                    return true;
                }
            }
        }
        return false;
    }

    synchronized void endSession() {
        session = false;
    }

    synchronized byte[] answer(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int commandId = in.get() & 0xFF;
        if (request.length < 5 || in.getInt() != request.length - 5) {
            return errorResponse(ERROR_DATA_SIZE);
        }
        ByteBuffer out = ByteBuffer.allocate(request.length + 32 + bodySizes()).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) commandId).putInt(0);
        if (commandId == CommandId.CONNECT.getCommandId()) {
            session = true;
        } else if (commandId == CommandId.DISCONNECT.getCommandId()) {
            session = false;
        } else if (commandId == CommandId.GET_DATA.getCommandId() || commandId == CommandId.SET_DATA.getCommandId()) {
            if (!session) {
                return errorResponse(ERROR_SEQUENCE);
            }
            try {
                dataClass(commandId == CommandId.SET_DATA.getCommandId(), in, out);
            } catch (BufferUnderflowException e) {
                return errorResponse(ERROR_DATA_SIZE);
            }
        } else if (commandId != CommandId.RESET.getCommandId() && commandId != CommandId.SET_FACTORY_MODE.getCommandId()) {
            return errorResponse(ERROR_ID);
        }
        out.putInt(1, out.position() - 5);
        return Arrays.copyOf(out.array(), out.position());
    }

    private int bodySizes() {
        int size = 0;
        for (List<Record> records : dataClasses.values()) {
            for (Record record : records) {
                size += record.body.length + record.metaData.length + 2;
            }
        }
        return size;
    }

    private static byte[] errorResponse(int error) {
        return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) CommandId.ERROR_RESPONSE.getCommandId()).putInt(2).putShort((short) error).array();
    }

    /** Puts the answer of a GET_DATA or SET_DATA: its result, then the fields it echoes and gives. */
    private void dataClass(boolean set, ByteBuffer in, ByteBuffer out) {
        int resultAt = out.position();
        int dataClassId = in.getShort() & 0xFFFF;
        byte element = in.get();
        List<Record> records = dataClasses.get(dataClassId);
        if (records == null) {
            out.put(INVALID_DATA_CLASS_ID);
            return;
        }
        out.put(SUCCESS).putShort((short) dataClassId).put(element);
        byte result;
        if (!set && element == DataClassElementId.COUNT.getValue()) {
            out.putShort((short) records.size());
            result = SUCCESS;
        } else if (!set && element == DataClassElementId.INDEX_TABLE.getValue()) {
            result = indexTable(records, in.get(), out);
        } else if (!set && element == DataClassElementId.BODY_SIZE.getValue()
                || !set && element == DataClassElementId.META_DATA.getValue()
                || element == DataClassElementId.BODY.getValue()
                || set && element == DataClassElementId.UPLOAD_FLAG.getValue()) {
            result = record(set, element, records, in, out);
        } else {
            result = INVALID_ELEMENT_ID;
        }
        if (result != SUCCESS) {
            out.position(resultAt);
            out.put(result);
        }
    }

    private static byte indexTable(List<Record> records, byte filter, ByteBuffer out) {
        if (filter != IndexTableFilter.ALL.getValue() && filter != IndexTableFilter.NOT_UPLOADED.getValue()
                && filter != IndexTableFilter.UPLOADED.getValue()) {
            return INVALID_FILTER;
        }
        List<Record> listed = new ArrayList<>();
        for (Record record : records) {
            if (filter == IndexTableFilter.ALL.getValue()
                    || record.uploaded == (filter == IndexTableFilter.UPLOADED.getValue())) {
                listed.add(record);
            }
        }
        out.put(filter).putInt(listed.size() * 2);
        for (Record record : listed) {
            out.putShort((short) record.index);
        }
        return SUCCESS;
    }

    private static byte record(boolean set, byte element, List<Record> records, ByteBuffer in, ByteBuffer out) {
        int index = in.getShort() & 0xFFFF;
        Record record = null;
        for (Record r : records) {
            if (r.index == index) {
                record = r;
            }
        }
        if (record == null) {
            return INVALID_INDEX;
        }
        out.putShort((short) index);
        if (element == DataClassElementId.BODY_SIZE.getValue()) {
            out.putInt(record.body.length);
        } else if (element == DataClassElementId.META_DATA.getValue()) {
            out.putInt(record.metaData.length).put(record.metaData);
        } else if (element == DataClassElementId.UPLOAD_FLAG.getValue()) {
            record.uploaded = in.get() == UploadFlag.UPLOADED.getValue();
        } else {
            int offset = in.getInt();
            int size = in.getInt();
            if (offset < 0 || offset > record.body.length) {
                return INVALID_OFFSET;
            }
            if (set) {
                byte[] body = Arrays.copyOf(record.body, Math.max(record.body.length, offset + size));
                in.get(body, offset, size);
                record.body = body;
                out.putInt(offset).putInt(size);
            } else {
                size = Math.min(size, record.body.length - offset);
                out.putInt(offset).putInt(size).put(record.body, offset, size);
            }
        }
        return SUCCESS;
    }
}
