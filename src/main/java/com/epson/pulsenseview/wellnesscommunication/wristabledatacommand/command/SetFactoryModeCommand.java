/*
 * Builds the set-factory-mode request: the command id byte followed by a little-endian 32-bit body
 * size of zero, five bytes in all, which getRequestHeaderSize also reports.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Set Factory Mode command.
 * <p/>
 * Request:+--Common--+-------------Sequence--------------+
 * | commandId | requestBodySize |
 * +-----------+-----------------+
 * <p/>
 * 0.commandId:
 * 0x32
 * 1.requestBodySize:
 * Size of Command payload in bytes.
 */
public class SetFactoryModeCommand extends Command {
    /**
     * One command-id byte plus a four-byte body size.
     */
    private static final int REQUEST_SIZE = 5;

    public static SetFactoryModeCommand create() {
        return new SetFactoryModeCommand();
    }

    private SetFactoryModeCommand() {
    }

    @Override
    public byte[] createRequest() {
        ByteBuffer bb = ByteBuffer.allocate(REQUEST_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.SET_FACTORY_MODE.getCommandId());
        // A zero body size fills the last four bytes, so the returned array is exactly
        // REQUEST_SIZE long.
        bb.putInt(0);
        return bb.array();
    }

    @Override
    public int getRequestHeaderSize() {
        return REQUEST_SIZE;
    }
}
