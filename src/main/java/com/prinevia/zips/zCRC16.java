package com.prinevia.zips;

/**
 * CRC-16 (polynomial 0x8005, reflected), computed in chunks: each call continues from crc.
 */
public class zCRC16 {
    public static int crc16(byte[] data, int len, int crc) {
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xffff;
    }
}
