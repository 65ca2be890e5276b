/*
 * Holds one danger-zone Wi-Fi record from the server. Its counters grow as addGroupDetail folds in
 * threat details, ranked by severity through TRMHelper. isDangerous() is true when the point is
 * flagged or any elevated or critical count is positive, and the latest attack date is tracked
 * only once the point is dangerous.
 */
package com.prinevia.dangerzone;

import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.utils.ZLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DangerZoneWifiPoint implements DangerZonePoint {
    private String ssid;
    private String bssid;

    private int totalCount = 0;
    private int elevatedCount = 0;
    private int criticalCount = 0;
    private Date lastAttackDate = null;
    private String capabilities;
    private String id;
    private boolean open;
    private String latitudeText;
    private String longitudeText;
    private boolean flagged = false;

    static void logMessage(String message) {
        ZLog.i("DangerZoneWifiPoint: " + message);
    }

    private boolean isCriticalThreat(int threatId) {
        return TRMHelper.INSTANCE.getSeverityForThreat(threatId) == ThreatSeverity.CRITICAL;
    }

    private boolean isImportantThreat(int threatId) {
        return TRMHelper.INSTANCE.getSeverityForThreat(threatId) == ThreatSeverity.IMPORTANT;
    }

    /**
     * Adds count to the total and to the elevated or critical bucket by severity; other severities
     * raise only the total. For example, (3, IMPORTANT) then (2, another severity) gives elevated
     * 3 and total 5.
     */
    void addGroupDetail(int count, String dateText, String threatName, int threatId) {
        // The pattern has no zone, so times are parsed in the device's default time zone; a new
        // formatter is made on each call.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        totalCount += count;
        if (isImportantThreat(threatId)) {
            elevatedCount += count;
        } else if (isCriticalThreat(threatId)) {
            criticalCount += count;
        }

        // Last attack date is only relevant on items marked as dangerous.
        if (!isDangerous()){
            return;
        }

        // A parse failure is logged and leaves lastAttackDate as it was; only a strictly later
        // date replaces it.
        try {
            Date attackDate = sdf.parse(dateText);
            if (lastAttackDate == null) {
                lastAttackDate = attackDate;
                return;
            } else if (attackDate.after(lastAttackDate)) {
                lastAttackDate = attackDate;
                return;
            }
        } catch (Exception e) {
            logMessage("\tException: " + e);
        }
    }

    DangerZoneWifiPoint(String ssid, String bssid, String capabilities, String id, String latitude, String longitude, boolean isOpen) {
        this.ssid = ssid;
        this.bssid = bssid;

        this.capabilities = capabilities;
        this.id = id;
        this.latitudeText = latitude;
        this.longitudeText = longitude;
        this.open = isOpen;
    }

    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public int getCriticalCount() {
        return criticalCount;
    }

    @Override
    public int getElevatedCount() {
        return elevatedCount;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getLastAttackDate() {
        return lastAttackDate;
    }

    @Override
    public double getLat() {
        // Parses the text stored by the constructor, which runRequest fills through
        // Double.toString.
        return Double.valueOf(latitudeText);
    }

    @Override
    public double getLng() {
        return Double.valueOf(longitudeText);
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public boolean isDangerous() {
        return (flagged || (elevatedCount > 0) || (criticalCount > 0));
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return "DangerZoneWifiPoint: [" + ssid + "," + bssid + "," + capabilities + "," + id + ",elevated=" + elevatedCount+",critical=" + criticalCount + "]";
    }
}
