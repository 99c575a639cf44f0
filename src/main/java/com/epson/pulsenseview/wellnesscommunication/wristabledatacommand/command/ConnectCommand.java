/*
 * Builds the 5-byte connect request: the CONNECT command id byte, then a 32-bit parameter size of
 * 0 because no parameters follow. Its reply uses only the base class's common and error headers.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.CommandId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConnectCommand extends Command {
    private static final int REQUEST_SIZE = 5;

    public static ConnectCommand create() {
        return new ConnectCommand();
    }

    private ConnectCommand() {
    }

    @Override
    public byte[] createRequest() {
        ByteBuffer bb = ByteBuffer.allocate(REQUEST_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) CommandId.CONNECT.getCommandId());
        bb.putInt(0);
        return bb.array();
    }

    @Override
    public int getRequestHeaderSize() {
        return REQUEST_SIZE;
    }
}
