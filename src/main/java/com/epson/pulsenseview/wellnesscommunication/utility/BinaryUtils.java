/*
 * Static helpers that read Java's signed integer types as unsigned values and format bytes as hex
 * for log lines.
 */
package com.epson.pulsenseview.wellnesscommunication.utility;

/**
 * Unsigned reads of Java's signed types, and a hex dump for the log.
 */
public class BinaryUtils {

    /**
     * The mask widens without sign extension, so (byte) 0xFF gives 255, not -1.
     */
    public static int unsigned(byte value) {
        return value & 0xFF;
    }

    public static int unsigned(short value) {
        return value & 0xFFFF;
    }

    /**
     * Returns long because the unsigned range of an int does not fit in an int: -1 gives
     * 4294967295.
     */
    public static long unsigned(int value) {
        return value & 0xFFFFFFFFL;
    }

    /**
     * Bytes as two hex digits each, separated by spaces, e.g. "01 AA FF". A null array gives
     * "null", since log lines pass characteristic values that may be null.
     */
    public static String hexDump(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Each byte goes through unsigned so that a negative byte prints as exactly two
            // digits, e.g. -1 as FF.
            sb.append(String.format("%02X", unsigned(b)));
        }
        return sb.toString();
    }
}
