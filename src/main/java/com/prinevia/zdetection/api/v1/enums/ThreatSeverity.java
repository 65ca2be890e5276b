package com.prinevia.zdetection.api.v1.enums;

/**
 * Threat severities, ordered from least to most severe (a severity filter accepts its own ordinal
 * and higher).
 */
public enum ThreatSeverity {
    HIDDEN,
    LOW,
    IMPORTANT,
    CRITICAL
}
