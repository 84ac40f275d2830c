/*
 * decrypt derives the key from the secret, splits the decoded bytes into iv and ciphertext, and
 * returns the text or null; any failure, from bad Base64 to a wrong key, ends in that null rather
 * than an exception.
 */
package com.braririo.lib.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The robot's QR code data: after "?data=" come a secret of getSecretLength() characters and then
 * Base64(iv || AES/CBC/PKCS5Padding ciphertext), keyed by the first 16 bytes of the secret's
 * SHA-256. The plain text is UTF-8.
 */
public final class AesCrypto {
    /**
     * Characters in the secret part, read through getSecretLength.
     */
    private static final int SECRET_LENGTH = 8;
    /**
     * AES block size in bytes, used both as the key length taken from the digest, which gives
     * AES-128, and as the iv length.
     */
    private static final int BLOCK = 16;

    private AesCrypto() {
    }

    public static int getSecretLength() {
        return SECRET_LENGTH;
    }

    /** The plain text of text under secret, or null when it can't be decrypted with it. */
    public static String decrypt(String text, String secret) {
        try {
            byte[] data = Base64.decode(text, Base64.DEFAULT);
            // Sha256.sha256 gives 32 bytes and copyOf keeps the first 16. A null secret throws
            // here and is caught below.
            byte[] key = Arrays.copyOf(Sha256.sha256(secret.getBytes(Charset.forName("UTF-8"))), BLOCK);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The iv is the first 16 decoded bytes; input shorter than that throws and gives null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, BLOCK));
            // The rest is ciphertext: 48 decoded bytes give 32 of ciphertext and at most 31 bytes
            // of text once the padding is removed.
            return new String(cipher.doFinal(data, BLOCK, data.length - BLOCK), Charset.forName("UTF-8"));
        } catch (Exception e) {
            // Logs only the exception's text, not its stack trace.
            Logger.warn("AesCrypto: cannot decrypt: " + e);
            return null;
        }
    }
}
