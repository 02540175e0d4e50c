package com.mivivio.helpers;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers for the ticket barcode.
 */
public class CryptoUtils {

    private static final String TAG = CryptoUtils.class.getSimpleName();

    /**
     * Encrypts data with AES/CBC/PKCS5Padding and returns the ciphertext as Base64 without line
     * breaks. Any failure is logged and gives null.
     */
    public static String encryptAES128BytesToBase64(Context context, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            MyLog.e(TAG, e.toString());
            return null;
        }
    }
}
