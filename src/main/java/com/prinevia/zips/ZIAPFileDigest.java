package com.prinevia.zips;

/**
 * Size, SHA-256, MD5 and CRC16 of a file, filled by ZIAPAndroidInterface.getFileHashChars.
 */
public class ZIAPFileDigest {
    public int _size;
    public byte[] _digest;
    public byte[] _md5Digest;
    public int _crc16;
}
