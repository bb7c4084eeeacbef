/*
 * Encrypts and decrypts byte arrays with AES in CBC mode. Both public methods pass their mode to
 * doAES, which builds a new Cipher on each call, so calls share no state. A 16, 24 or 32 byte key
 * selects AES-128, 192 or 256, and the IV must be 16 bytes.
 */
package com.dornetor.sdk.pgbase.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding. A cipher failure (wrong key size, or text that does not decrypt with
 * these keys) is thrown as IllegalArgumentException.
 */
public class AES {

    public static byte[] EncryptAES(byte[] iv, byte[] key, byte[] text) {
        return doAES(Cipher.ENCRYPT_MODE, iv, key, text);
    }

    public static byte[] DecryptAES(byte[] iv, byte[] key, byte[] text) {
        return doAES(Cipher.DECRYPT_MODE, iv, key, text);
    }

    private static byte[] doAES(int mode, byte[] iv, byte[] key, byte[] text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(text);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
