package com.prinevia.config;

/**
 * Build constants of the SDK: this is a non-release build, so ZLog writes and the native layer logs
 * at debug level.
 */
public class Version {
    public static final boolean IS_RELEASE_VER = false;
    public static final int LOG_LEVEL = 3;
}
