package com.prinevia.zips;

/**
 * Public key bytes and subject name of a certificate, filled by ZIAPSignatureParser for the
 * native layer.
 */
public class ZIAPSignature {
    public byte[] publicKey;
    public String subjectName;
}
