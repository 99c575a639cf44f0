/*
 * Names the part of a data class record that a command reads or writes; the byte is the one sent
 * to the device and echoed back.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant;

/**
 * Element of a data class that a GET_DATA or SET_DATA command addresses. Every value stays below
 * 0x80, because the parsers compare the unsigned echoed byte with it.
 */
public enum DataClassElementId {
    /**
     * Values run from 0x01 to 0x06 with no gaps; any new element must also stay below 0x80.
     */
    COUNT((byte) 0x01),
    INDEX_TABLE((byte) 0x02),
    BODY_SIZE((byte) 0x03),
    BODY((byte) 0x04),
    UPLOAD_FLAG((byte) 0x05),
    META_DATA((byte) 0x06);

    private final byte value;

    private DataClassElementId(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
