/*
 * Builds a whitelist entry for an installed app from its package name, holding the app's uid and a
 * hex fingerprint of its signing key. The context constructor asks the package manager for the
 * package with its signatures, parses the first signature as an X.509 certificate and derives the
 * fingerprint from that certificate's public key. RSA and DSA keys give a lowercase hex MD5
 * digest, and any other key algorithm gives hex of the key encoding. The no-argument constructor
 * leaves every field unset so the caller can fill them. A missing package, a bad certificate or a
 * missing digest algorithm is rethrown as a RuntimeException, so the constructor either fills
 * every field or throws.
 */
package com.prinevia.zdetection.db.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * Model class for holding app whitelist entries.
 */
public class AppWhitelist {
    public Long _id;
    public String packagename = null;
    /**
     * Holds the hex key fingerprint built in the constructor, not the raw signature bytes.
     */
    public String signature = null;
    public int uid;

    public AppWhitelist(){

    }

    /** Create and fill in all internal fields of the whitelist. */
    public AppWhitelist(Context context, String packagename) {
        this.packagename = packagename;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);

            uid = packageInfo.applicationInfo.uid;
            // Only the first signer is used, so an app signed by several certificates is matched
            // on that one alone.
            byte[] byteSignature = packageInfo.signatures[0].toByteArray();
            final ByteArrayInputStream input = new ByteArrayInputStream(byteSignature);

            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) certFactory.generateCertificate(input);

            // The hash is taken over the RSA modulus or the DSA public value, without a leading zero byte.
            PublicKey pk = c.getPublicKey();
            String algo = pk.getAlgorithm();
            byte[] pkbytes;
            if (algo.equalsIgnoreCase("RSA")) {
                RSAPublicKey rsaPublicKey = (RSAPublicKey) pk;
                pkbytes = rsaPublicKey.getModulus().toByteArray();
                // BigInteger.toByteArray prepends a zero sign byte when the top bit is set, so a
                // 2048-bit modulus comes out as 257 bytes and the copy hashes only the 256
                // magnitude bytes.
                if (pkbytes[0] == (byte) 0) {
                    this.signature = convertToHex(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(pkbytes, 1, pkbytes.length)));
                    ZLog.i("RSA public key extraction", "hash", this.signature);
                } else {
                    this.signature = convertToHex(MessageDigest.getInstance("MD5").digest(pkbytes));
                    ZLog.i("RSA public key extraction", "hash", this.signature);
                }
            } else if (algo.equalsIgnoreCase("DSA")) {
                DSAPublicKey dsaPublicKey = (DSAPublicKey) pk;
                pkbytes = dsaPublicKey.getY().toByteArray();
                if (pkbytes[0] == (byte) 0) {
                    this.signature = convertToHex(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(pkbytes, 1, pkbytes.length)));
                    ZLog.i("DSA public key extraction", "hash", this.signature);
                } else {
                    this.signature = convertToHex(MessageDigest.getInstance("MD5").digest(pkbytes));
                    ZLog.i("DSA public key extraction", "hash", this.signature);
                }
            } else {
                ZLog.i("Unsupported algo on public key extraction", "algo", algo);
                pkbytes = pk.getEncoded();
                // Other algorithms use the whole encoded key, unhashed.
                this.signature = convertToHex(pkbytes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

    }

    /** Handy method that returns the HEX value for the passed byte array */
    private static String convertToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<bytes.length; i++) {
            // Masking with 0xff reads the byte as unsigned, so -1 becomes "ff" rather than a
            // sign-extended value; the zero pad then makes 0x0a read "0a", giving exactly two
            // characters per byte.
            String hex=Integer.toHexString(0xff & bytes[i]);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
