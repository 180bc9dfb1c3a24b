/*
 * Turns Base64 AES text into plain text and collapses every failure to null, so callers only need
 * to test the return value.
 */
package com.selrarel.speech_eval_sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class EncryptUtils {

    /**
     * AES/ECB/PKCS5Padding decryption of Base64 text. The key is the UTF-8 bytes of {@code key}
     * (16 characters gives AES-128). Returns the plain text, or null when anything fails (bad
     * Base64, wrong key length, bad padding).
     */
    static String decrypt(String key, String data) {
        try {
            // trim drops surrounding whitespace such as a trailing newline; a null data throws
            // inside the try and so also yields null.
            byte[] cipherBytes = Base64.decode(data.trim(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // The failure is printed and not rethrown.
            e.printStackTrace();
            return null;
        }
    }
}
