/*
 * AES-encrypts a password with a key taken from the bytes of a second string and returns the
 * result as Base64. Any failure to get the cipher, init it or encrypt makes encrypt return null
 * instead of throwing.
 */
package gal.xunta.siscom.comandroid.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptActivo {
    /**
     * Declared but never read; encrypt builds its key from the activo argument.
     */
    private static final byte[] keyValue = new byte[]{
            'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'W', 'I', 'T', 'H', '_', 'K', 'E', 'Y'
    };

    public static String encrypt(String password, String activo) {
        SecretKeySpec key;
        Cipher cipher;
        byte[] salida = null;

        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException nsae) {
            return null;
        }

        // The key is the raw bytes of activo, so init succeeds only when that byte length is a
        // valid AES size (16, 24 or 32); otherwise it returns null.
        key = new SecretKeySpec(activo.getBytes(), "AES");

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException ike) {
            return null;
        }

        try {
            salida = cipher.doFinal(password.getBytes());
        } catch (IllegalBlockSizeException | BadPaddingException bpe) {
            return null;
        }

        // Base64.DEFAULT wraps long output and ends it with a newline.
        byte[] enc64 = Base64.encode(salida, Base64.DEFAULT);
        return new String(enc64);
    }

    public static void main(String[] args) {
        System.out.println(encrypt("1234", "1234"));
    }
}
