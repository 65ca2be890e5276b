package com.prinevia.zdetection.db.model;

import android.text.TextUtils;

import com.prinevia.zdetection.HardcodedHelper;
import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threats.HumanReadableThreats;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model class for holding a threat.
 */
public class Threat implements com.prinevia.zdetection.api.v1.Threat {
    public Long _id;
    public int threatInternalId;
    public long threatTime;
    public String threatUUID;
    public String threatForensicJSON;


    /**
     * Parsed once and then reused; changing threatForensicJSON after the first read does not
     * refresh this cache.
     */
    private transient JSONObject cachedJSON = null;
    /**
     * Starts false, so isAlertVisible reports false until setAlertVisible is called.
     */
    private transient Boolean _alertVisible = false;

    private JSONObject getCachedJSON() {
        if (cachedJSON == null) {
            try {
                // On failure the cache stays null, so every later call retries the parse and logs
                // the error again.
                cachedJSON = new JSONObject(threatForensicJSON);
            } catch (Exception e) {
                ZLog.errorException("Error parsing json string " + threatForensicJSON, e);

                // Make sure we still return a json object if the string cannot be parsed.
                return new JSONObject();
            }
        }

        return cachedJSON;
    }

    private String[] getStringArrayFromJSON(String key) {
        JSONArray arr = getCachedJSON().optJSONArray(key);

        String[] res = null;

        // A missing array yields an empty array, so callers never get null.
        if (arr == null) {
            res = new String[0];
        } else {
            res = new String[arr.length()];

            for (int i = 0; i < res.length; i++) {
                res[i] = arr.optString(i, "");
            }
        }

        return res;
    }

    private String getStringFromJSON(String key) {
        return getCachedJSON().optString(key, "");
    }

    /** Return the alert text that should be shown for this threat. */
    @Override
    public CharSequence getAlertText() {
        CharSequence res = null;

        // Try to get the message from the TRM first. Then if no message is provided, use the hardcoded message.
        String message = TRMHelper.INSTANCE.getLocalizedMessageForThreat(getThreatInternalID());

        // TextUtils.isEmpty treats null and "" alike, so both fall back to the hardcoded text.
        if (!TextUtils.isEmpty(message)) {
            res = HardcodedHelper.replaceVariables(this, message);
        } else {
            res = HardcodedHelper.getHardcodedAlertText(this);
        }

        return res;
    }

    /**
     * Whether the alert for this threat is visible.
     */
    @Override
    public boolean isAlertVisible() {
        return _alertVisible;
    }

    public void setAlertVisible(boolean alertVisible) {
        _alertVisible = alertVisible;
    }

    /** Unique id for this threat instance. */
    @Override
    public String getThreatUUID() {
        return threatUUID;
    }

    /** Internal Id for this threat. */
    @Override
    public int getThreatInternalID() {
        return threatInternalId;
    }

    /** Return the timestamp of this threat attack */
    @Override
    public long getAttackTime() {
        return threatTime;
    }

    /** Return the enumerated threat type. */
    @Override
    public ThreatType getThreatType() {
        return ThreatType.getThreatType(getThreatInternalID());
    }

    /** Return the ThreatSeverity for this threat. */
    @Override
    public ThreatSeverity getThreatSeverity() {
        return TRMHelper.INSTANCE.getSeverityForThreat(getThreatInternalID());
    }

    /** Return the database id of this threat. */
    @Override
    public Long getThreatId() {
        return _id;
    }

    /** Return the threat forensic JSON */
    public String getThreatForensicJSON() {
        return threatForensicJSON;
    }

    @Override
    public String getHumanThreatName() {
        return HumanReadableThreats.INSTANCE.humanReadableThreatName(getThreatInternalID()).toString();
    }

    @Override
    public String getHumanThreatType() {
        return HumanReadableThreats.INSTANCE.humanReadableThreatType(getThreatInternalID()).toString();
    }

    @Override
    public CharSequence getHumanThreatSummary() {
        CharSequence res = HardcodedHelper.getHardcodedDescription(this);

        // Falls back to the alert text when the hardcoded description is null or empty, so the
        // summary uses the same TRM-then-hardcoded choice as getAlertText.
        if (TextUtils.isEmpty(res)) {
            res = getAlertText();
        }

        return res;
    }

    @Override
    public String getSeverity(){
        return this.getThreatSeverity().name();
    }

    /** Return the SSID name that was detected in a threat. May be an empty string. */
    @Override
    public String getSSID() {
        return getStringFromJSON("Ssid");
    }

    /** Return the BSSID that was detected in a threat. May be an empty string. */
    public String getBSSID() {
        return getStringFromJSON("Bssid");
    }

    public String getMaliciousUrl() {
        return getStringFromJSON("MaliciousUrl");
    }

    public String getTamperedUrl() {
        return getStringFromJSON("TamperedUrl");
    }

    public String getAttackerHost() {
        return getStringFromJSON("AttackerHost");
    }

    public String getAttackerIP() {
        return getStringFromJSON("AttackerIp");
    }

    public String getAttackerMAC() {
        return getStringFromJSON("AttackerMac");
    }

    public String getDeviceIP() {
        return getStringFromJSON("DeviceIp");
    }

    public String getDeviceMAC() {
        return getStringFromJSON("DeviceMac");
    }

    public String getGatewayIP() {
        return getStringFromJSON("GatewayIp");
    }

    public String getGatewayMAC() {
        return getStringFromJSON("GatewayMac");
    }

    public String getInterface() {
        return getStringFromJSON("Interface");
    }

    public String getProcessName() {
        return getStringFromJSON("ProcessName");
    }

    public String getFilePath() {
        return getStringFromJSON("FilePath");
    }

    public String getPackageName() {
        return getStringFromJSON("PackageName");
    }

    public String[] getThreatResponses() {
        return getStringArrayFromJSON("Responses");
    }

    public boolean getDetectedLocally() {
        // Only the text "true" in any letter case counts; "1", "yes" or an absent key all give
        // false.
        return TextUtils.equals(getStringFromJSON("DetectedLocally").toLowerCase(), "true");
    }

    @Override
    public String getMalwareName() {
        return getStringFromJSON("MalwareName");
    }

    public String getMalwareHash() {
        return getStringFromJSON("MalwareHash");
    }

    public String getMalwareSource() {
        return getStringFromJSON("MalwareSource");
    }

    public String getMalwarePath() {
        return getStringFromJSON("MalwarePath");
    }
}
