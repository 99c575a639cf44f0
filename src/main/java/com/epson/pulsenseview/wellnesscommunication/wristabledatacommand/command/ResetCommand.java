/*
 * Builds the reset request, which is five bytes: one command-id byte and then a little-endian
 * 32-bit body size of zero, because the command has no payload. getRequestHeaderSize returns the
 * same five bytes, so the whole request counts as header when send progress is measured.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reset command.
 * <p/>
 * Request:+--Common--+-------------Sequence--------------+
 * | commandId | requestBodySize |
 * +-----------+-----------------+
 * <p/>
 * 0.commandId:
 * 0x30
 * 1.requestBodySize:
 * Size of Command payload in bytes.
 */
public class ResetCommand extends Command {
    public static ResetCommand create() {
        return new ResetCommand();
    }

    private ResetCommand() {
    }

    @Override
    public byte[] createRequest() {
        final int commandSize = 1;
        final int dataSizeSize = 4;
        final int dataOffset = commandSize + dataSizeSize;
        ByteBuffer bb = ByteBuffer.allocate(dataOffset).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.RESET.getCommandId());
        // The body size is zero. Together with the one id byte this fills the buffer exactly, so
        // array() returns all five bytes.
        bb.putInt(0);

        return bb.array();
    }

    @Override
    public int getRequestHeaderSize() {
        final int commandSize = 1;
        final int dataSizeSize = 4;
        return commandSize + dataSizeSize;
    }
}
