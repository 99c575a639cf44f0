/*
 * Chooses which records an index table request lists; the byte is what the request carries.
 */
package com.epson.pulsenseview.wellnesscommunication.constant;

/**
 * Which records an index table lists, by upload flag. The value is the byte sent to the device.
 */
public enum IndexTableFilter {
    /**
     * ALL ignores the flag. These bytes differ from UploadFlag's: UPLOADED is 0x02 here but 0x01
     * there, so the two enums cannot be swapped.
     */
    ALL((byte) 0x00),
    NOT_UPLOADED((byte) 0x01),
    UPLOADED((byte) 0x02);

    private final byte value;

    private IndexTableFilter(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
