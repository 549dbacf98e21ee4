package com.bixolon.labelprinter.utility;

/**
 * Stands in for the label-printer maker's SDK: byte formatting for logs and graphic commands.
 */
public class Utility {
    /**
     * Two upper-case hex digits a byte, with no separator: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
