// Stand-in for the robot's side of the relay QR code (the robot shows it on its screen): makes the
// text a scan of it gives, in the format com.braririo.lib.util.AesCrypto reads: "...?data=" + secret
// + Base64(iv || AES/CBC/PKCS5Padding(plain)), keyed by the first 16 bytes of SHA-256(secret).
package standin.relay;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class QrCode {
    /** AesCrypto.getSecretLength(). */
    public static final int SECRET_LENGTH = 8;

    private QrCode() {
    }

    /** Base64(iv || ciphertext) of plain under secret. */
    public static String encrypt(String plain, String secret) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A robot's relay QR code: the handlers read the '?'-separated key=value pieces after the first
     * '?' of the plain text (miboId of 11 characters, security_token, user as "a-b-<id>#x", password).
     */
    public static String make(String miboId, String securityToken, String user, String password, String secret) {
        if (secret.length() != SECRET_LENGTH) throw new IllegalArgumentException("secret must have " + SECRET_LENGTH + " characters");
        String plain = "relay?miboId=" + miboId + "?security_token=" + securityToken + "?user=" + user + "?password=" + password;
        return "https://robot-relay.example/connect?data=" + secret + encrypt(plain, secret);
    }
}
