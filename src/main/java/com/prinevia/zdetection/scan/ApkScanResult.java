/*
 * Wraps an APK information protobuf message and exposes its malware verdict, malware name, APK
 * hash and risk scale as read-only getters.
 */
package com.prinevia.zdetection.scan;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.internal.ZipsInternal;

public class ApkScanResult {

    private ZipsInternal.ApkInformation apkInfo;
    
    private ApkScanResult(ZipsInternal.ApkInformation apkInfo) {
    	this.apkInfo = apkInfo;
    }

    /**
     * This is the only way to build an instance. Bytes that are not a valid message throw
     * InvalidProtocolBufferException, and no object is created.
     */
    public static ApkScanResult parse(byte[] protobufData) throws InvalidProtocolBufferException
    {
    	ZipsInternal.ApkInformation apkInfo = ZipsInternal.ApkInformation.parseFrom(protobufData);

        return new ApkScanResult(apkInfo);
    }

    public boolean isMalware() {
        return apkInfo.getIsMalware();
    }

    public String getMalwareName() {
        return apkInfo.getMalwareName();
    }

    public String getApkHash() {
        return apkInfo.getApkHash();
    }

    public int getRiskScale() {
        return apkInfo.getApplicationRiskScale();
    }
}
