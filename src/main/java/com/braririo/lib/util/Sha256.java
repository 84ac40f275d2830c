/*
 * sha256 digests raw bytes and is visible only inside the package, where AesCrypto uses it for its
 * key; sha256Hex digests a string's UTF-8 bytes and turns the result into text through toHex.
 */
package com.braririo.lib.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests as lower-case hex text.
 */
public final class Sha256 {

    private Sha256() {
    }

    /** The SHA-256 of text's UTF-8 bytes, as 64 lower-case hex digits. */
    public static String sha256Hex(String text) {
        return toHex(sha256(text.getBytes(Charset.forName("UTF-8"))));
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits that the shift keeps: byte 0xA3 is -93, -93 >> 4 is -6,
            // and -6 & 0xf is 10, so the byte prints as "a3"; forDigit gives lower-case letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
