/*
 * Static helpers for hashing, key derivation, AES encryption and Base64, working on byte arrays,
 * strings and files. Two AES schemes sit side by side. aes_encrypt and aes_decrypt derive a
 * 32-byte key and a 16-byte IV from a password and an 8-byte salt through EVP_BytesToKey. encrypt
 * and decrypt instead use a 16-byte key from sha256 and carry a random IV in front of the
 * ciphertext, wrapped in the class's own Base64 codec. The file methods return either a lowercase
 * hex SHA-256 string or a ZIAPFileDigest holding SHA-256, MD5, CRC16 and size gathered in one
 * streaming pass. Apart from EVP_BytesToKey, the public methods catch every exception, log it, and
 * return null, an empty string or a digest object they did not fill.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ZIAPAndroidInterface
{
    public static final String   LOG_TAG = ZIAPAndroidInterface.class.getSimpleName();
    /**
     * Chunk size in bytes for the streaming reads in getFileHashChars.
     */
    static  final int   bufLen = 8192;

    /**
     * Byte length of a SHA-256 digest; the hex loops format exactly this many bytes into 64
     * characters.
     */
    private static int SHA256_DIGEST_LENGTH = 32;
    /**
     * AES block and IV size: decrypt reads this many leading bytes as the IV, prependIv writes
     * this many, and sha256 keeps this many hex characters as the key.
     */
    private static int IV_LENGTH            = 16;
    /**
     * Together with EVP_IV_LENGTH, sizes the key and IV that EVP_BytesToKey fills for aes_encrypt
     * and aes_decrypt; a 32-byte key selects AES-256.
     */
    private static int EVP_KEY_LENGTH       = 32;
    private static int EVP_IV_LENGTH        = 16;
    /**
     * EVP_BytesToKey feeds exactly this many salt bytes into each round, so any non-null salt must
     * hold at least 8 bytes.
     */
    public static final int ZSALT_LEN       = 8;
    /**
     * Each constant carries the JCA algorithm name passed to MessageDigest.getInstance; "SHA" is
     * the standard alias for SHA-1, which gives a 20-byte digest, and MD5 gives 16 bytes.
     */
    public enum EVP_TYPE {
        EVP_MD5("MD5"),
        EVP_SHA("SHA");

        private final String _name;

        private EVP_TYPE(String name) {
            _name = name;
        }

        String getName() {
            return _name;
        }
    }

    public static ZIAPAndroidInterface local;
    //=======================================================================================
    private static final int CC_SHA1_BLOCK_BYTES    = 64;
    private static final int CC_MD5_BLOCK_BYTES     = 64;
    /**
     * Both supported types map to 64. EVP_BytesToKey uses the result only to size its first mdBuf,
     * and the first digest replaces that buffer before it is ever read.
     */
    private static int getMDBlockSize(EVP_TYPE type)
    {
        int retVal = -1;

        switch(type)
        {
            case EVP_SHA:
                retVal = CC_SHA1_BLOCK_BYTES;
                break;
            case EVP_MD5:
                retVal = CC_MD5_BLOCK_BYTES;
                break;
            default:
                ZLog.e(LOG_TAG, "Unknow type: " + type);
                retVal = 0;
                break;
        }
        return retVal;
    }
    //=======================================================================================
    public static byte[] getSHA256Chars(byte[] contents, int contentLen)
    {
        // Returns the raw 32-byte SHA-256 of the first contentLen bytes, or null if the digest
        // cannot be created or contentLen exceeds the array.
        byte []         shaDigest = null;
        try
        {
            ZLog.d(LOG_TAG, "getSHA256Chars=" + contentLen);
            MessageDigest 	digest 	= MessageDigest.getInstance("SHA256");

            digest.update(contents, 0, contentLen);
            shaDigest = digest.digest();
        }
        catch (Exception ex){
            ZLog.e(LOG_TAG, "getSHA256Chars: Exception occurred: " + ex);
            ex.printStackTrace();
        }
        return shaDigest;
    }
    //=======================================================================================
    public static String 	getSHA256Hash(byte[] contents, int contentLen)
    {
        // Stays empty if hashing fails, which callers can tell apart from any real 64-character
        // hash.
        String hash = "";
        try{
            ZLog.d(LOG_TAG, "getSHA256Hash=" + contentLen);
            MessageDigest 	digest 	= MessageDigest.getInstance("SHA256");

            digest.update(contents, 0, contentLen);
            byte[] 			shaDigest = digest.digest();
            StringBuilder 	sBuffer = new StringBuilder();

            // Formatter renders a negative byte as its unsigned value, so 0xFF prints as "ff" and
            // every byte yields exactly two lowercase digits.
            for (int i=0;i < SHA256_DIGEST_LENGTH;i++) {
                sBuffer.append(String.format("%02x", shaDigest[i]));
            }
            hash = sBuffer.toString();
        }
        catch (Exception ex){
            ZLog.e(LOG_TAG, "Exception occurred: " + ex);
            ex.printStackTrace();
        }
        return hash;
    }
    //=======================================================================================
    public static int EVP_BytesToKey(EVP_TYPE type, int keyLength, int ivLength, byte[] salt, byte[] data, int dataLength, int count, byte[] key, byte[] iv) throws NoSuchAlgorithmException {
        // Follows the OpenSSL EVP_BytesToKey scheme. Each round digests the previous round's
        // output (from the second round on), then the data and the salt. It rehashes that result
        // count-1 more times and deals the bytes first into key, then into iv, until both are
        // full. With SHA-1, a 32-byte key and a 16-byte IV, round one fills key[0..19], round two
        // fills key[20..31] and iv[0..7], and round three fills iv[8..15]. The method returns
        // keyLength in every case.
        int rval = keyLength;
        MessageDigest md = null;
        int nkey = keyLength;
        int niv = ivLength;
        int i = 0, digestSize = 0;
        byte []mdBuf = new byte[getMDBlockSize(type)];
        int nextKeyIndex = 0;
        int nextIVIndex = 0;

        // Empty data returns before any hashing, leaving key and iv exactly as the caller passed
        // them.
        if (data.length == 0)
            return rval;

        md = MessageDigest.getInstance(type.getName());
        int addmd = 0;

        while(true) {
            // addmd is zero only on the first pass, so only later rounds chain the previous
            // digest; digest() has already reset md, so each round starts from a clean state.
            if (addmd++ > 0)
                md.update(mdBuf, 0, digestSize);
            md.update(data, 0, dataLength);
            if (salt != null)
                md.update(salt, 0, ZSALT_LEN);
            mdBuf = md.digest();
            digestSize = md.getDigestLength();

            // With count 5, as both AES helpers pass it, each round's digest is hashed four more
            // times before its bytes are used.
            for (i = 1; i < count; i++) {
                md.reset();
                md.update(mdBuf, 0, digestSize);
                mdBuf = md.digest();
                digestSize = md.getDigestLength();
            }

            // i carries over into the IV loop, so when a round fills the key partway through a
            // digest, its remaining bytes go to the IV instead of being dropped.
            for (i = 0; nkey > 0 && i != digestSize; i++) {
                // An empty key or iv array still consumes digest bytes and counts down, but stores
                // nothing.
                if (key.length > 0)
                    key[nextKeyIndex++] = mdBuf[i];
                nkey--;
            }

            for ( ;niv > 0 && i != digestSize; i++) {
                if (iv.length > 0)
                    iv[nextIVIndex++] = mdBuf[i];
                niv--;
            }
            if ((nkey == 0) && (niv == 0))
                break;
        }
        return rval;
    }
    //=======================================================================================
    public static byte[] aes_decrypt(byte[] passwd, int passwd_len, byte[] passwd_salt, byte[] ciphertext, int ciphertext_len)
    {
        // Derives the key and IV from passwd and passwd_salt with SHA-1 and 5 iterations, then
        // runs AES-CBC with PKCS5 padding over the first ciphertext_len bytes; returns null if
        // derivation or decryption throws.
        byte[] data = null;

        SecretKeySpec key_spec;
        byte[] key = new byte[EVP_KEY_LENGTH];
        byte[] iv = new byte[EVP_IV_LENGTH];

        ZLog.d(LOG_TAG, "aes_decrypt=" + passwd_len);
        try {
            int count = 5;

            EVP_BytesToKey(EVP_TYPE.EVP_SHA, EVP_KEY_LENGTH, EVP_IV_LENGTH, passwd_salt, passwd, passwd_len, count, key, iv);

            key_spec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ips = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, key_spec, ips);
            byte[] decryptedBytes = cipher.doFinal(ciphertext, 0, ciphertext_len);

            data = decryptedBytes;
        } catch (Exception ex) {
            ZLog.e(LOG_TAG, "Exception occurred: " + ex);
            ex.printStackTrace();
        }
        ZLog.d(LOG_TAG, "aes_decrypt: decryptedBytes="+data + ", len=" +((data != null) ? data.length : 0));
        return data;
    }

    public static byte[] aes_encrypt(byte[] passwd, int passwd_len, byte[] passwd_salt, byte[] plaintext, int plaintext_len)
    {
        // Uses the same derivation as aes_decrypt, so the same passwd, length and salt will
        // decrypt what this produces. Because the IV comes from the password, equal inputs always
        // give equal output. Returns null on failure.
        byte[] data = null;

        SecretKeySpec key_spec;
        byte[] key = new byte[EVP_KEY_LENGTH];
        byte[] iv = new byte[EVP_IV_LENGTH];

        ZLog.d(LOG_TAG, "aes_encrypt=" + passwd_len);
        try {
            int count = 5;

            EVP_BytesToKey(EVP_TYPE.EVP_SHA, EVP_KEY_LENGTH, EVP_IV_LENGTH, passwd_salt, passwd, passwd_len, count, key, iv);

            key_spec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ips = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, key_spec, ips);
            byte[] encryptedBytes = cipher.doFinal(plaintext, 0, plaintext_len);

            data = encryptedBytes;
        } catch (Exception ex) {
            ZLog.e(LOG_TAG, "Exception occurred: " + ex);
            ex.printStackTrace();
        }
        ZLog.d(LOG_TAG, "aes_encrypt: encryptedBytes="+data + ", len=" +((data != null) ? data.length : 0));
        return data;
    }
    //=======================================================================================
    static String base64_chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * True for digits, letters, '+' and '/', which for ASCII input are exactly the non-padding
     * characters of base64_chars.
     */
    static boolean is_base64(byte c)
    {
        if (Character.isDigit(c) || Character.isLetter(c) || (c == '+') || (c == '/'))
            return true;
        else
            return false;
    }
    //=======================================================================================
    static byte[] base64_decode(String encodedString) throws IOException
    {
        // Decodes only up to the first '=' or the first character outside the alphabet, so a
        // newline or space ends decoding and everything after it is ignored.
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();

        byte []char_array_4 = new byte[4];
        byte []char_array_3 = new byte[3];

        int in_len = encodedString.length();
        int i = 0,j = 0;

        while (in_len-- > 0 && (encodedString.charAt(j) != '=') && is_base64((byte)encodedString.charAt(j))) {
            char_array_4[i++] = (byte)encodedString.charAt(j++);
            // Every four sextets become three bytes; for "TWFu" the values 19, 22, 5, 46 give 77,
            // 97, 110, which is "Man".
            if (i == 4) {
                for (i = 0; i < 4; i++)
                    char_array_4[i] = (byte)base64_chars.indexOf(char_array_4[i]);
                char_array_3[0] = (byte) ((char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
                char_array_3[1] = (byte) (((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
                char_array_3[2] = (byte) (((char_array_4[2] & 0x3) << 6) + char_array_4[3]);
                for (i = 0; (i < 3); i++)
                    decoded.write(char_array_3[i]);
                i = 0;
            }
        }

        // A tail of i characters (2 or 3) carries i-1 whole bytes. "TWE=" stops at '=' with i=3
        // and yields 77, 97 ("Ma"). Only those bytes are written, so the padded slots never reach
        // the output.
        if (i > 0) {
            for (j = i; j < 4; j++)
                char_array_4[j]=0;
            for (j = 0; j < 4; j++)
                char_array_4[j]  = (byte)base64_chars.indexOf(char_array_4[j]);

            char_array_3[0] = (byte) ((char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
            char_array_3[1] = (byte) (((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
            char_array_3[2] = (byte) (((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

            for (j = 0; (j < i - 1); j++)
                decoded.write(char_array_3[j]);
        }
        decoded.close();
        return decoded.toByteArray();
    }
    //=======================================================================================
    static String base64_encode(byte[] bytes_to_encode, int in_len)
    {
        // Reads exactly the first in_len bytes of bytes_to_encode; every three bytes become four
        // characters.
        String encodedString = "";

        byte []char_array_3= new byte[3];
        byte []char_array_4 = new byte[4];
        int i = 0,j = 0;

        int inBufIndex = 0;
        while (in_len-- > 0) {
            char_array_3[i++] = bytes_to_encode[inBufIndex++];
            if (i == 3) {
                // Masking after sign extension keeps each sextet in 0..63, so negative bytes still
                // index the alphabet correctly.
                char_array_4[0] = (byte) ((char_array_3[0] & 0xfc) >> 2);
                char_array_4[1] = (byte) (((char_array_3[0] & 0x03) << 4) + ((char_array_3[1] & 0xf0) >> 4));
                char_array_4[2] = (byte) (((char_array_3[1] & 0x0f) << 2) + ((char_array_3[2] & 0xc0) >> 6));
                char_array_4[3] = (byte) (char_array_3[2] & 0x3f);

                for (i = 0; (i < 4); i++)
                    encodedString += base64_chars.charAt(char_array_4[i]);
                i = 0;
            }
        }

        // A tail of one or two bytes is zero-filled, emits i+1 characters, then pads with '=' up
        // to four; "Ma" (77, 97) gives sextets 19, 22, 4 and so "TWE=".
        if (i > 0) {
            for (j = i; j < 3; j++)
                char_array_3[j] = 0;

            char_array_4[0] = (byte) ((char_array_3[0] & 0xfc) >> 2);
            char_array_4[1] = (byte) (((char_array_3[0] & 0x03) << 4) + ((char_array_3[1] & 0xf0) >> 4));
            char_array_4[2] = (byte) (((char_array_3[1] & 0x0f) << 2) + ((char_array_3[2] & 0xc0) >> 6));
            char_array_4[3] = (byte) (char_array_3[2] & 0x3f);

            for (j = 0; (j < i + 1); j++)
                encodedString += base64_chars.charAt(char_array_4[j]);

            while((i++ < 3))
                encodedString += '=';
        }
        return encodedString;
    }
    //=======================================================================================
    public static byte[] decrypt(byte[] data, String key) {
        // Expects Base64 text of an IV followed by ciphertext, as encrypt produces it, and
        // decrypts with the 16-byte key from sha256 (AES-128). Returns null if decoding, key
        // derivation or decryption fails.
        ZLog.d(LOG_TAG, "decrypt: data=" + data);
        byte[] decryptedBytes = null;

        try
        {
            // The bytes are read as text in the platform default charset; encrypt's output is pure
            // ASCII, so that choice does not change the result for it.
            String encodedText = new String(data, 0, data.length);
            byte[] ivAndCiphertext = base64_decode(encodedText);

            byte[] keyBytes = sha256(key);
            SecretKeySpec key_spec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first IV_LENGTH decoded bytes are the IV; input that decodes to fewer than 16
            // bytes makes this throw, and the method then returns null.
            IvParameterSpec ips = new IvParameterSpec(ivAndCiphertext, 0, IV_LENGTH);
            cipher.init(Cipher.DECRYPT_MODE, key_spec, ips);

            byte[] bytesToDecrypt = Arrays.copyOfRange(ivAndCiphertext, IV_LENGTH, ivAndCiphertext.length);
            decryptedBytes = cipher.doFinal(bytesToDecrypt);

        } catch (Exception ex) {
            ZLog.e(LOG_TAG, "Exception occurred: " + ex);
            ex.printStackTrace();
        }
        return decryptedBytes;
    }
    //=======================================================================================
    public static String encrypt(byte[] data, String key) {
        // Returns an empty string if key derivation or encryption fails.
        String encoded = "";
        ZLog.d(LOG_TAG, "crypt");
        try {

            byte[] keyBytes = sha256(key);
            SecretKeySpec key_spec = new SecretKeySpec(keyBytes, "AES");

            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A fresh random 16-byte IV on every call means equal plaintexts encrypt to different
            // strings; prependIv stores it ahead of the ciphertext so decrypt can recover it.
            byte[] iv = new byte[cipher.getBlockSize()];
            new SecureRandom().nextBytes(iv);
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, key_spec, ivParams);
            byte[] encryptedBytes = cipher.doFinal(data);
            byte[] ivAndCiphertext = prependIv(ivParams.getIV(), encryptedBytes);
            encoded = base64_encode(ivAndCiphertext, ivAndCiphertext.length); //encode it back.
        } catch (Exception ex) {
            ZLog.e(LOG_TAG, "Exception occurred: " + ex);
            ex.printStackTrace();
        }
        return encoded;
    }
    //=======================================================================================
    // Key bytes are the first IV_LENGTH characters of the hex SHA-256 of the password.
    private static byte[] sha256(String password) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password.getBytes());
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < SHA256_DIGEST_LENGTH; i++)
        {
            sb.append(String.format("%02x", bytes[i]));
        }
        String hex = sb.toString();
        byte [] hexBytes = hex.getBytes();
        // For the password "abc" the digest hex begins "baf8c0fe30fb3ea1", and those 16 ASCII
        // bytes form the key, so the key is always 16 bytes long.
        return Arrays.copyOfRange(hexBytes, 0, IV_LENGTH);
    }
    private static byte[] prependIv(byte[] iv, byte[] encryptedBytes) {
        // Writes exactly IV_LENGTH bytes of iv, so the IV must be at least 16 bytes; the AES IV
        // from encrypt is exactly that size.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(iv, 0, IV_LENGTH);
        baos.write(encryptedBytes, 0, encryptedBytes.length);
        return baos.toByteArray();
    }
    //=======================================================================================
    public static String getFileHash(String filePath)
    {
        // Reads the whole file into one array sized from file.length(), then returns the
        // 64-character lowercase hex SHA-256. Returns an empty string if the file is missing or if
        // reading or hashing fails, for instance when the file shrinks before readFully completes.
        String hash = "";
        try {
            File file = new File(filePath);
            if (file.exists()) {
                int fileLen = (int)file.length();
                FileInputStream fis = new FileInputStream(file);
                byte[] content = new byte[fileLen];

                try {
                    new DataInputStream(fis).readFully(content, 0, fileLen);
                } finally {
                    fis.close();
                }

                MessageDigest 	digest 	= MessageDigest.getInstance("SHA256");

                digest.update(content, 0, fileLen);
                byte[] 			shaDigest = digest.digest();
                StringBuilder 	sBuffer = new StringBuilder();

                for (int i=0;i < SHA256_DIGEST_LENGTH;i++) {
                    sBuffer.append(String.format("%02x", shaDigest[i]));
                }
                hash = sBuffer.toString();
            } else {
                ZLog.e(LOG_TAG, "getFileHash: file does not exist." + filePath);
            }
        }catch(Exception ex){
            ZLog.e(LOG_TAG, "Exception occurred: "+ex);
            ex.printStackTrace();
        }
        return hash;
    }
    //=======================================================================================
    public static ZIAPFileDigest getFileHashChars(String filePath)
    {
        // The fields are filled only after the whole file has been read, so a missing file or any
        // exception returns this object with none of them set here.
        ZIAPFileDigest fileDigest = new ZIAPFileDigest();
        try {
            File file = new File(filePath);
            if (file.exists()) {
                int fileLen = (int)file.length();
                FileInputStream fis = new FileInputStream(file);

                int readLen;
                byte[] content = new byte[bufLen];

                MessageDigest digestSHA256 = MessageDigest.getInstance("SHA256");
                MessageDigest digestMD5 = MessageDigest.getInstance("MD5");
                int crc16ValUShort = 0;

                try {
                    // Each chunk updates SHA-256, MD5 and the running CRC16 together, the CRC
                    // starting from 0 and chaining its previous value. All three therefore cover
                    // the same bytes without holding the whole file in memory.
                    while ((readLen = fis.read(content, 0, bufLen)) > 0) {
                        digestSHA256.update(content, 0, readLen);
                        digestMD5.update(content, 0, readLen);
                        crc16ValUShort = zCRC16.crc16(content, readLen, crc16ValUShort);
                    }
                } finally {
                    fis.close();
                }

                byte[] shaDigest = digestSHA256.digest();

                // _size is the length reported before reading, not a count of the bytes actually
                // read.
                fileDigest._size = fileLen;
                fileDigest._digest = shaDigest;
                fileDigest._md5Digest = digestMD5.digest();
                fileDigest._crc16 = crc16ValUShort;
                ZLog.d(LOG_TAG, "getFileHashChars: fileName=" + filePath + ", crc=" + fileDigest._crc16);
            } else {
                ZLog.e(LOG_TAG, "getFileHashChars: file doex not exist." + filePath);
            }
        } catch (Exception ex) {
            ZLog.e(LOG_TAG, "getFileHashChars: Exception occurred: " + ex);
            ex.printStackTrace();
        }
        return fileDigest;
    }
    //=======================================================================================

}
