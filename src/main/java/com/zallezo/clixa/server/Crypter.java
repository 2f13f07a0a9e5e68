/*
 * Encrypts strings with a DES key built once in the static initializer from AppUtil.getXor7Text,
 * returning the ciphertext as single-line Base64.
 */
package com.zallezo.clixa.server;

import android.util.Base64;

import com.zallezo.clixa.AppUtil;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Crypter {

    private static SecretKey key;

    static {
        // If key setup fails, the error is only printed and key stays null; each encrypt call then
        // fails inside its own catch and returns null.
        try {
            DESKeySpec keySpec = new DESKeySpec(AppUtil.getXor7Text().getBytes("UTF-8"));
            key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        } catch (Exception e) {
            System.out.println("Crypter.static error!");
            e.printStackTrace();
        }
    }

    public static String encrypt(String param) {
        String result = null;
        // Null input returns null without touching the cipher.
        if (param != null) {
            try {
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] data = cipher.doFinal(param.getBytes("UTF-8"));
                // NO_WRAP keeps the Base64 output free of line breaks.
                byte[] encData = Base64.encode(data, Base64.NO_WRAP);
                result = new String(encData, "UTF-8");
            } catch (Exception e) {
                System.out.println("Crypter.encrypt error!");
                e.printStackTrace();
            }
        }
        return result;
    }
}
