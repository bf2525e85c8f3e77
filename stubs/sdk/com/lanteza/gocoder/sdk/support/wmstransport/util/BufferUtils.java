// Stand-in for the GoCoder streaming SDK's BufferUtils, written for this project: big-endian
// integers of a given byte length inside a byte array.
package com.lanteza.gocoder.sdk.support.wmstransport.util;

public class BufferUtils {

    /** Writes the low len bytes of value at buf[pos], most significant first. */
    public static void intToByteArray(long value, byte[] buf, int pos, int len) {
        for (int i = len - 1; i >= 0; i--) {
            buf[pos + i] = (byte) value;
            value >>= 8;
        }
    }

    /** Reads len bytes at buf[pos] as an unsigned big-endian number. */
    public static long byteArrayToInt(byte[] buf, int pos, int len) {
        long value = 0;
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (buf[pos + i] & 0xff);
        }
        return value;
    }
}
