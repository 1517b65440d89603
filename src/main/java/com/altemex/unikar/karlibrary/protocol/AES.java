package com.altemex.unikar.karlibrary.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CTR with a zero IV, so the output is as long as the text (xconfig flags lengths under 16); the key
 * is the secret's UTF-8 bytes, zero padded or cut to 16 bytes.
 */
public class AES {

    public static byte[] encrypt(String secret, String text) throws Exception {
        byte[] key = Arrays.copyOf(secret.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
}
