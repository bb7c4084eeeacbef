/*
 * Encrypts a string to Base64 text with triple DES; encode builds a new cipher on every call, and
 * the class has no fields.
 */
package com.dornetor.sdk.pgbase.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * DESede/ECB/PKCS5Padding keyed with the first 24 bytes of the key text.
 */
public class TripleDes {

    /**
     * Encrypts the UTF-8 bytes of text and returns them as Base64 without line breaks.
     */
    public String encode(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // DESedeKeySpec throws InvalidKeyException for a key shorter than 24 bytes, and any bytes
        // beyond that are ignored.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(key.getBytes("UTF-8"))));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
