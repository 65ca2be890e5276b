/*
 * Reads an X.509 certificate from bytes and returns its subject name together with the public-key
 * number as unsigned big-endian bytes. That number is the modulus for RSA keys and Y for DSA keys.
 * removeZeros strips the sign byte and any other leading zero bytes that BigInteger.toByteArray
 * produces.
 */
package com.prinevia.zips;

import android.os.Build;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ZIAPSignatureParser {
    private static String LOG_TAG = ZIAPSignatureParser.class.getSimpleName();

    /**
     * Returns null when parsing fails. A key that is neither RSA nor DSA still yields a signature
     * with the subject name, but with a null publicKey.
     */
    public static ZIAPSignature getPublicKey(byte[] buffer) {
        ZLog.d(LOG_TAG, "getPublicKey=" + buffer.length);
        ZIAPSignature signature = null;

        try {
            CertificateFactory cf = null;

            // Build.VERSION_CODES.JELLY_BEAN_MR2=18
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ZLog.d(LOG_TAG, "getPublicKey: using BC instance.");
                // Older platforms take the certificate factory from the provider named "BC".
                cf = CertificateFactory.getInstance("X.509","BC");
            } else {
                cf = CertificateFactory.getInstance("X.509");
            }

            X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer));

            PublicKey pk = certificate.getPublicKey();

            // The key is rebuilt through a KeyFactory of its own algorithm so the result can be
            // cast to RSAPublicKey or DSAPublicKey.
            X509EncodedKeySpec ks = new X509EncodedKeySpec(pk.getEncoded());
            KeyFactory kf = KeyFactory.getInstance(pk.getAlgorithm());

            BigInteger modulus = null;
            byte[] key_buffer = null;
            byte[] modulus_buffer = null;

            if (pk.getAlgorithm().compareTo("RSA") == 0) {
                RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(ks);
                modulus = pubKey.getModulus();
                // toByteArray uses two's complement, so a value whose top bit is set gets a 0x00
                // prefix: a 2048-bit modulus gives 257 bytes, and 256 after removeZeros.
                modulus_buffer = modulus.toByteArray();
                key_buffer = removeZeros(modulus_buffer);
            } else if (pk.getAlgorithm().compareTo("DSA") == 0) {
                DSAPublicKey pubKey = (DSAPublicKey) kf.generatePublic(ks);
                modulus = pubKey.getY();
                modulus_buffer = modulus.toByteArray();
                key_buffer = removeZeros(modulus_buffer);
            }

            signature = new ZIAPSignature();

            signature.publicKey = key_buffer;
            signature.subjectName = certificate.getSubjectDN().toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            ZLog.e(LOG_TAG, "getPublicKey: exception occurred: " + ex);
        }

        return signature;
    }

    /**
     * Returns the same array when nothing is stripped, null for null, and an empty array when
     * every byte is zero. For example, {0, 0, 5, 0} becomes {5, 0}.
     */
    private static byte[] removeZeros(byte[] buffer) {
        if (null != buffer) {
            int offset = 0;
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] != 0) {
                    break;
                }
                offset++;
            }

            if (offset > 0) {
                return Arrays.copyOfRange(buffer, offset, buffer.length);
            }

        }
        // No leading zeros to strip
        return buffer;
    }
}
