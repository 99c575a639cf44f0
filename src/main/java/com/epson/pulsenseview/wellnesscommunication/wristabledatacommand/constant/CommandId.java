/*
 * Wire values of the first byte of every request, as written by the command classes through
 * getCommandId and a byte cast.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant;

/**
 * CommandId.
 */
public enum CommandId {
    CONNECT(0x00),
    DISCONNECT(0x01),
    GET_DATA(0x20),
    SET_DATA(0x21),
    DELETE_DATA(0x22),
    RESET(0x30),
    SET_FACTORY_MODE(0x32),
    /**
     * 0xF0 does not fit a signed byte. The (byte) casts in the commands write it as the bit
     * pattern 0xF0.
     */
    ERROR_RESPONSE(0xF0);

    /**
     * CommandId.
     */
    private int commandId = 0x00;

    /**
     * Constructor.
     *
     * @param commandId command id
     */
    private CommandId(int commandId) {
        this.commandId = commandId;
    }

    /**
     * Getter commandId.
     *
     * @return command id
     */
    public int getCommandId() {
        return commandId;
    }
}
