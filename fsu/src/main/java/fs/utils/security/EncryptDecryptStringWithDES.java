package fs.utils.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import magno.utils.Log;

/**
 * Encoding of the messages to and from the update server: DES (ECB, PKCS5 padding) with the key
 * shared with the server, in Base64 text. A failure is logged and gives an empty string.
 */
public class EncryptDecryptStringWithDES {

    private static final String TAG = "EncryptDecryptStringWithDES";

    // Clave compartida con el servidor de actualizaciones (8 bytes)
    private static final byte[] KEY = "fsu-sync".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String text) {
        try {
            // PKCS5 pads to whole 8-byte blocks. For example, 14 bytes of text give 16 bytes of
            // ciphertext and 24 Base64 characters. A null text throws, as only
            // GeneralSecurityException is caught.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException ex) {
            Log.e(TAG, "Encrypt error: " + ex.toString());
            return "";
        }
    }

    public static String decrypt(String text) {
        try {
            // Malformed Base64 throws IllegalArgumentException, and a wrong key or bad padding
            // throws a GeneralSecurityException. Both end as "".
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            Log.e(TAG, "Decrypt error: " + ex.toString());
            return "";
        }
    }

    /**
     * A new Cipher is made on every call, so calls from Timer threads and the JavaFX thread never
     * share one.
     */
    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "DES"));
        return cipher;
    }

}
