package com.prinevia.zdetection.internal.internalevent;

/**
 * Cloud service addresses. Each is a setting (a Java system property); the malware lookup URL
 * ends in "samples/query", and an empty danger zone URL makes DangerZoneRequestTask derive it
 * from the malware URL.
 */
public class UpdateCloudUrls {
    public static String malwareUrl = System.getProperty("zdetection.malwareUrl", "");
    public static String dangerZoneUrl = System.getProperty("zdetection.dangerZoneUrl", "");
}
