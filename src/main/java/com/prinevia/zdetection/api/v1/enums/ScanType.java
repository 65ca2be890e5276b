package com.prinevia.zdetection.api.v1.enums;

/**
 * Engine choice of a manual malware scan: LOCAL scans on the device, SERVER asks the malware server.
 */
public enum ScanType {
    LOCAL,
    SERVER
}
