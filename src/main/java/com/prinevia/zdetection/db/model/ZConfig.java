package com.prinevia.zdetection.db.model;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.utils.ZLog;

/**
 * Model class for holding ZDetection configuration values.
 */
public class ZConfig {
    public Long _id;
    public String key;
    public String value;

    public ZConfig() {

    }

    /** Create a config based on a ZConfigs key and an int value. */
    public ZConfig(ZConfigs cfgKey, int value) {
        key = cfgKey.getTextKey();
        // Stored as a decimal string, which getValueAsInt parses back.
        this.value = Integer.toString(value);
    }

    /** Create a config based on a ZConfigs key and a string value. */
    public ZConfig(ZConfigs cfgKey, String value) {
        key = cfgKey.getTextKey();
        this.value = value;
    }

    /** Return the value for this config as an int. If an int value cannot be returned, 0 will be returned instead. */
    public int getValueAsInt() {
        // A stored 0 and a failed parse both return 0, so callers cannot tell them apart. Null, "
        // 5" and "12a" all fail, since parseInt neither trims nor accepts null.
        int res = 0;

        try {
            res = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            ZLog.errorException("Value saved for " + key + " was not an int", ex);
        }

        return res;
    }
}
