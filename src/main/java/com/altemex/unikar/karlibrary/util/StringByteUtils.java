/*
 * Turns hex text into bytes, two characters per byte, in upper or lower case.
 */
package com.altemex.unikar.karlibrary.util;

public class StringByteUtils {

    /**
     * "0aFF" -> {0x0a, (byte) 0xff}; throws IllegalArgumentException on odd length or a non-hex
     * character.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit gives -1 for a character that is not hex, which the check below
            // catches.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex.substring(2 * i, 2 * i + 2));
            }
            // The high nibble is shifted left four bits and OR'd with the low one: "F" and "F"
            // give 15<<4|15 = 255, stored as the byte -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
