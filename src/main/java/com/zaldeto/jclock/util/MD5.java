/*
 * Converts hex text to a byte array of fixed length. An odd last digit is ignored, and a pair that
 * is not hex makes parseInt throw NumberFormatException.
 */
package com.zaldeto.jclock.util;

public class MD5 {

    /**
     * Turns a hex string into len bytes, two hex digits a byte: ("0A1B", 2) gives {0x0A, 0x1B}.
     * Bytes the string does not reach stay 0.
     */
    public static byte[] HexString2Bytes(String hex, int len) {
        byte[] ret = new byte[len];
        for (int i = 0; i < len && i * 2 + 2 <= hex.length(); i++) {
            ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }
}
