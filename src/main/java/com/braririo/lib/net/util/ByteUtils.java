/*
 * Converts ints to and from four big-endian bytes, and zeroes byte arrays.
 */
package com.braririo.lib.net.util;

import java.util.Arrays;

/**
 * Common utility methods for building binary representations.
 */
public final class ByteUtils {

  /**
   * read a big-endian integer from a byte array
   * @param bytes
   * @param offset
   * @return most significant byte first
   */public static int readInt(final byte[] bytes, final int offset) {
    // Each byte is masked with 0xFF before shifting; otherwise a negative byte such as 0xFF would
    // sign-extend to -1 and set all higher bits. Example: {0x01,0x02,0x03,0x04} gives 0x01020304 =
    // 16909060. It needs offset + 3 < bytes.length.
    return (
        ((bytes[offset] & 0xFF) << 24)    |
            ((bytes[offset + 1] & 0xFF) << 16)  |
            ((bytes[offset + 2] & 0xFF) << 8)   |
            ((bytes[offset + 3] & 0xFF) << 0));
  }

  /**
   * write a big-endian integer to a byte array at a given offset
   * @param bytes
   * @param offset
   * @param value integer
   */
  public static void writeInt(final byte[] bytes, int offset, final int value) {
    // The inverse of readInt: 16909060 written at offset 0 gives 01 02 03 04.
    bytes[offset++] = (byte) (value >> 24 &0xFF);
    bytes[offset++] = (byte) (value >> 16 & 0xFF);
    bytes[offset++] = (byte) (value >> 8 & 0XFF);
    bytes[offset] = (byte) (value & 0xFF);
  }

  public static void clear(final byte[] input) {
    // A null array is ignored.
    if (input != null) Arrays.fill(input, (byte) 0);
  }
}
