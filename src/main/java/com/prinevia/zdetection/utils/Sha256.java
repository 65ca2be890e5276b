/*
 * Computes SHA-256 digests of files or streams and renders digests as lowercase hex text. hash
 * opens an installed package's public source file, passes the stream through sha256(InputStream)
 * and convertToHex, and closes it afterwards. The digest methods catch their own failures and
 * return an empty array, which convertToHex turns into an empty string.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Sha256 {
    /**
     * Converts a byte array into a hex string.
     * Simply outputs each byte as a 2-byte hex string.
     * Pads leading zero if needed.
     */
    public static String convertToHex(final byte bytes[]) {
        // Each byte is masked with 0xff so negative bytes print as two digits: byte -1 becomes 255
        // and "ff", while 0x0a becomes "a" and is padded to "0a". A 32-byte digest therefore
        // yields 64 characters.
        final StringBuffer result = new StringBuffer();
        for (int n = 0; n < bytes.length; n++) {
            String hex = Integer.toHexString(bytes[n] & 0xff);
            while (hex.length() < 2) {
                hex = "0" + hex;
            }
            result.append(hex);
        }
        return result.toString();
    }

    public static String convertToHexDropFirst0(final byte bytes[]) {
        final StringBuffer result = new StringBuffer();
        for (int n = 0; n < bytes.length; n++) {
            // Without padding, bytes below 0x10 give a single digit, so {0x0a, 0xff} yields "aff"
            // and the length varies with content.
            result.append( Integer.toHexString(bytes[n] & 0xff) );
        }
        return result.toString();
    }

    /**
     * Returns the hex sha256 of the application's package file.
     */
    public static String hash(final Context context, final ApplicationInfo app) {
        FileInputStream fis = null;
        try {
            // If the file cannot be opened, fis stays null. The stream overload then fails inside
            // its own try and returns an empty digest, so the result is an empty string.
            fis = new FileInputStream(new File(app.publicSourceDir));
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        }
        String result;
        try {
            result = sha256hex(fis);
        } catch (final Exception e) {
            result = "N/A";
        } finally {
            try {
                fis.close();
            } catch (final Exception e) {}
        }
        return result;
    }

    /**
     * Get the sha256 hash from a file.
     */
    public static final byte[] sha256(final File file) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (final InputStream fis = new FileInputStream(file)) {
                final byte[] dataBytes = new byte[8192];
                int nread = 0;
                // Reads 8 KB blocks until read returns -1, so files of any size are hashed without
                // loading them whole into memory.
                while ((nread = fis.read(dataBytes)) >= 0) {
                    md.update(dataBytes, 0, nread);
                }
            }
            return md.digest();

        } catch (final Exception e) {
            e.printStackTrace();
            ZLog.errorException("Error using sha256 on file " + file, e);
        }
        return new byte[0];
    }

    /**
     * Get the sha256 hash from a stream.
     */
    public static final byte[] sha256(InputStream in) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] dataBytes = new byte[8192];

            int nread = 0;
            while ((nread = in.read(dataBytes)) >= 0) {
                md.update(dataBytes, 0, nread);
            }

            in.close();
            return md.digest();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0] ;
    }

    public static final String sha256hex(InputStream in) {
        return convertToHex( sha256(in) );
    }
}
