/*
 * Encrypts and authenticates strings. deriveKeys turns a password and salt into an AES key and an
 * HMAC key. encrypt produces a CipherText with a fresh random IV and an HMAC-SHA256 over IV then
 * ciphertext, and decrypt checks that MAC before decrypting. CipherText converts to and from its
 * colon-separated Base64 string form, so callers derive keys once, then encrypt to a string, or
 * parse a string back and decrypt it with the same Keys.
 */
package com.prinevia.zdetection.apisecurity;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC encryption with an HMAC-SHA256 over IV and ciphertext, keys derived from a password
 * and salt with PBKDF2.
 */
public class CryptoHelper {

    private static final int ITERATIONS = 10000;

    /** An AES key and an HMAC key. */
    public static class Keys {
        final SecretKey cipherKey;
        final SecretKey macKey;

        Keys(SecretKey cipherKey, SecretKey macKey) {
            this.cipherKey = cipherKey;
            this.macKey = macKey;
        }
    }

    /** IV, MAC and ciphertext; its string form is "iv:mac:ciphertext" in Base64. */
    public static class CipherText {
        final byte[] iv;
        final byte[] mac;
        final byte[] cipherText;

        CipherText(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        public CipherText(String encoded) throws GeneralSecurityException {
            // A value without exactly three colon-separated parts, or with invalid Base64 in any
            // part, surfaces as GeneralSecurityException; split drops trailing empty parts, so
            // "a:b:" counts as two.
            String[] parts = encoded.split(":");
            try {
                if (parts.length != 3) {
                    throw new IllegalArgumentException("expected iv:mac:ciphertext");
                }
                iv = Base64.decode(parts[0], Base64.NO_WRAP);
                mac = Base64.decode(parts[1], Base64.NO_WRAP);
                cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                throw new GeneralSecurityException("Not an encrypted value", e);
            }
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static Keys deriveKeys(String password, String salt) throws GeneralSecurityException, UnsupportedEncodingException {
        // The 384 bits of PBKDF2 output are 48 bytes: the first 16 become the AES-128 key and the
        // remaining 32 the HMAC-SHA256 key. Changing the iteration count, the length or the salt
        // encoding makes existing ciphertexts undecryptable.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), ITERATIONS, 384);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new Keys(new SecretKeySpec(Arrays.copyOfRange(bytes, 0, 16), "AES"),
                new SecretKeySpec(Arrays.copyOfRange(bytes, 16, 48), "HmacSHA256"));
    }

    public static CipherText encrypt(String plainText, Keys keys) throws GeneralSecurityException, UnsupportedEncodingException {
        // A new 16-byte IV on each call (the AES block size) makes the same plaintext encrypt
        // differently each time; the IV travels inside the CipherText.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.cipherKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherText(iv, mac(iv, cipherText, keys), cipherText);
    }

    public static String decrypt(CipherText text, Keys keys) throws GeneralSecurityException, UnsupportedEncodingException {
        // The MAC is compared first, with MessageDigest.isEqual, so altered input is rejected
        // before any decryption or padding check runs.
        if (!MessageDigest.isEqual(text.mac, mac(text.iv, text.cipherText, keys))) {
            throw new GeneralSecurityException("MAC mismatch");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.cipherKey, new IvParameterSpec(text.iv));
        return new String(cipher.doFinal(text.cipherText), "UTF-8");
    }

    /**
     * The HMAC covers the IV followed by the ciphertext, so changing either one fails the check in
     * decrypt.
     */
    private static byte[] mac(byte[] iv, byte[] cipherText, Keys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.macKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
