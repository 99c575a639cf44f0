/*
 * Value written to the device when a record's upload flag is set.
 */
package com.epson.pulsenseview.wellnesscommunication.constant;

/**
 * Whether a record has been uploaded. The value is the byte sent to the device.
 */
public enum UploadFlag {
    /**
     * NOT_UPLOADED is 0x00 here, while 0x01 in IndexTableFilter means the opposite.
     */
    NOT_UPLOADED((byte) 0x00),
    UPLOADED((byte) 0x01);

    private final byte value;

    private UploadFlag(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
