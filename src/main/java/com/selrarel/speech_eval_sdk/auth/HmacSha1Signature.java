/*
 * Computes an HMAC-SHA1 over a string with a string key through the standard Mac API, encoding
 * both as UTF-8 bytes.
 */
package com.selrarel.speech_eval_sdk.auth;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Signature {
    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * HMAC-SHA1 (RFC 2104) of data (UTF-8) keyed with key (UTF-8); 20 bytes.
     */
    public static byte[] calculateRFC2104HMAC(String data, String key) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Wraps the checked exceptions as unchecked so callers need no throws clause; an empty
            // key fails earlier, in the SecretKeySpec constructor, with IllegalArgumentException.
            throw new IllegalStateException(e);
        }
    }
}
