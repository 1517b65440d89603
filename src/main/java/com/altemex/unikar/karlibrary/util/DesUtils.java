/*
 * Decrypts Base64 text with one lazily built DES decrypt cipher that all callers share.
 * getInstance builds it on first use under the class lock, and decrypt borrows it under the
 * instance lock, because one Cipher must not run doFinal on two threads at once.
 */
package com.altemex.unikar.karlibrary.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Decrypts media URLs: Base64 text of DES/ECB/PKCS5Padding with the fixed key KEY.
 */
public class DesUtils {
    public static final String KEY = "k4rR0b0t";
    private static DesUtils instance;
    private final Cipher decryptCipher;

    private DesUtils() throws Exception {
        DESKeySpec spec = new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8));
        decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // ECB takes no IV, so init needs only the key, and doFinal resets the cipher to this
        // state, so the same cipher can serve the next call.
        decryptCipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
    }

    public static synchronized DesUtils getInstance() throws Exception {
        if (instance == null) {
            instance = new DesUtils();
        }
        return instance;
    }

    public static String decrypt(String text) throws Exception {
        DesUtils des = getInstance();
        byte[] plain;
        synchronized (des) {
            plain = des.decryptCipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        }
        return new String(plain, StandardCharsets.UTF_8);
    }
}
