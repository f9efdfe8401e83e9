package com.telmerex.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's crypto library, which decrypts configured secrets.
 * A value "encrypted:&lt;data&gt;" is decrypted, any other value is returned unchanged. The data is the base64
 * of a 12-byte IV followed by the AES-GCM cipher text; the key is the SHA-256 of the passphrase in the
 * environment variable CRYPTO_KEY or the system property crypto.key. Without a key, or for data that does
 * not decrypt with it, a GeneralSecurityException is thrown.
 */
public class Crypto {

    private static final String PREFIX = "encrypted:";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String decryptIfNecessary(String value) throws GeneralSecurityException {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        return new Crypto().decrypt(value.substring(PREFIX.length()));
    }

    public String decrypt(String data) throws GeneralSecurityException {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted value is not base64", e);
        }
        if (bytes.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        String passphrase = System.getenv("CRYPTO_KEY");
        if (passphrase == null) {
            passphrase = System.getProperty("crypto.key");
        }
        if (passphrase == null || passphrase.isEmpty()) {
            throw new GeneralSecurityException("No decryption key: set CRYPTO_KEY or -Dcrypto.key");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
