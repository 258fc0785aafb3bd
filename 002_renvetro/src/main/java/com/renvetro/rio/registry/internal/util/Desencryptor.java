package com.renvetro.rio.registry.internal.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Decrypts credentials held encrypted in a transport configuration: Base64 text of DES
 * (ECB, PKCS5 padding) cipher bytes, under the key given by the system property
 * {@value #PROPERTY_KEY} (at least 8 characters).
 */
public class Desencryptor {

    public static final String PROPERTY_KEY = "rio.umb.des.key";

    /**
     * A null text gives null. Any failure, a missing key included, is thrown unchecked.
     */
    public String decrypt(final String encrypted) {
        if (encrypted == null) {
            return null;
        }
        final String key = System.getProperty(PROPERTY_KEY);
        if (key == null) {
            throw new IllegalStateException("No DES key is set in the system property " + PROPERTY_KEY);
        }
        try {
            final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decrypt the value.", e);
        }
    }
}
