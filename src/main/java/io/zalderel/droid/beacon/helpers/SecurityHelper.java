/*
 * Provides HMAC-SHA256 signing and AES-CBC encryption, passing data as Base64 text and keys as hex
 * strings, with one fixed IV shared by encrypt and decrypt. Each method logs and returns null on
 * the crypto or encoding exceptions it catches.
 */
package io.zalderel.droid.beacon.helpers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityHelper {

    /**
     * 32 hex characters decode to 16 bytes, the AES block size that IvParameterSpec needs for CBC.
     */
    private static final byte[] IV = SecurityHelper.hexStringToByteArray("f5c4f911d403eff69716d0c64a686535");

    public static String signHMAC256(String message, String key) {
        try {
            Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            hmacSHA256.init(secretKey);
            byte[] bytes = Base64.encode(hmacSHA256.doFinal(message.getBytes("UTF-8")), Base64.DEFAULT);
            String signature = new String(bytes, "UTF-8");

            // A SHA-256 MAC is 32 bytes, so Base64.DEFAULT yields 44 characters ending in one '='
            // plus a trailing newline; the first branch drops both and returns 43 characters.
            if (!signature.isEmpty()) {
                if (signature.endsWith("=\n")) {
                    signature = signature.replace("=\n", "");
                } else {
                    signature = signature.replace("\n", "");
                }
            }
            return signature;
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String encrypt(String rawData, String keyHex) {
        String base64Body = null;
        // The hex key must decode to 16, 24 or 32 bytes (32, 48 or 64 hex characters); any other
        // length makes init throw, and null is returned.
        SecretKeySpec key = new SecretKeySpec(SecurityHelper.hexStringToByteArray(keyHex), "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
            byte[] body = cipher.doFinal(rawData.getBytes("UTF-8"));
            // Base64.DEFAULT inserts a line break every 76 characters and ends the text with a
            // newline.
            base64Body = Base64.encodeToString(body, Base64.DEFAULT);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return base64Body;
    }

    public static String decrypt(String rawData, String keyHex) {
        byte[] bytesBody = Base64.decode(rawData, Base64.DEFAULT);
        SecretKeySpec key = new SecretKeySpec(SecurityHelper.hexStringToByteArray(keyHex), "AES");
        String builtString = null;

        try {
            // With NoPadding the decoded body must be a whole number of 16-byte blocks, or doFinal
            // throws and null is returned.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
            byte[] builtBytes = cipher.doFinal(bytesBody);
            builtString = new String(builtBytes, "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return builtString;
    }

    /**
     * Packs two hex digits into each byte, high digit first: "1f" gives (1 << 4) + 15 = 31. The
     * input needs an even length, because with an odd one charAt reads past the end and throws.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }
}
