/*
 * Turns strings into Base64 text, either with AES under a fixed built-in key or as a repeated
 * SHA-256 digest. saltEncrypt picks the AES or digest branch from the "configuracion.ENCRYPT"
 * setting, while encrypt always uses AES once and without a salt. Both AES paths get their key
 * from generateKey.
 */
package gal.xunta.siscom.comandroid.util;

import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class EncriptorUtils {
    private static final String ALGORITHM = "AES";
    /**
     * Used directly as the AES key bytes, so its length must be a valid AES key size.
     */
    private static final byte[] keyValue =
            new byte[]{'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'W', 'I', 'T', 'H', '_', 'K', 'E', 'Y'};


    /**
     * Number of rounds; each round prepends the salt to the previous round's Base64 output.
     */
    private static final int ITERATIONS = 2;

    public static String saltEncrypt(String value, String salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    	
    	// Only the exact string "aes" selects the cipher; any other value, including a missing
    	// one, falls to SHA-256.
    	if("aes".equals(ClienteAndroid.getConfiguracion().get("configuracion.ENCRYPT"))){
    		
	        // 1) generamos la cadena base64 completa (datos cifrados y encodeados a la vez) a partir del salt y el pass
	        Key key = generateKey();
	        
	        Cipher c = Cipher.getInstance(ALGORITHM);
	        c.init(Cipher.ENCRYPT_MODE, key);
	        
	    	for (int i = 0; i < ITERATIONS; i++) {
	    		
	    		// The second round encrypts salt plus the Base64 text of the first, not the raw
	    		// input again.
	    		byte[] encval = c.doFinal((salt + value).getBytes());
	    		
	    	    value = new String(Base64.encodeBase64(encval));
	    	}
    	}else{
    		 // 1) generamos la cadena base64 completa (resumen SHA-256 encodeado) a partir del salt y el pass
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); 
            for (int i = 0; i < ITERATIONS; i++) {
            	// With value "p" and salt "s": round one digests "sp", and round two digests "s"
            	// plus the Base64 of that digest.
            	byte[] digested = digest.digest((salt + value).getBytes());
            	value = new String(Base64.encodeBase64(digested));
            }
    	}


        return value;
    }

    public static String encrypt(String valueToEnc) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Key key = generateKey();
        Cipher c = Cipher.getInstance(ALGORITHM);
        c.init(Cipher.ENCRYPT_MODE, key);

        // getBytes uses the platform default charset, so the output depends on it for non-ASCII
        // input.
        byte[] encval = c.doFinal(valueToEnc.getBytes());
        String encryptedValue = new String(Base64.encodeBase64(encval));
        return encryptedValue;
    }

    private static Key generateKey() {
        Key key = new SecretKeySpec(keyValue, ALGORITHM);
        return key;
    }


}
