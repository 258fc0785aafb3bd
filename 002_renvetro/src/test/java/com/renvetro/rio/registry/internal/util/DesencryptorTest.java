package com.renvetro.rio.registry.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.jupiter.api.Test;

class DesencryptorTest {

    @Test
    void decryptsWhatWasEncryptedWithTheConfiguredKey() throws Exception {
        System.setProperty(Desencryptor.PROPERTY_KEY, "test-key-1");
        final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("test-key-1".getBytes(StandardCharsets.UTF_8))));
        final String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));

        assertEquals("s3cret", new Desencryptor().decrypt(encrypted));
        assertNull(new Desencryptor().decrypt(null));
    }
}
