/*
 * Keeps one shared, lock-guarded table from threat type number to per-language threat texts and a
 * severity, along with a commands URL and a license key. Each public read goes through
 * ensureLoaded. While the table is empty, that pulls the key and URL from shared preferences and
 * the table from the encrypted file trm.dat. It then gives every enum threat type an entry, with a
 * built-in severity where none was stored, and rebuilds the set of HIDDEN types. updateTRM
 * replaces all of this from a server update, writes it to preferences and disk, then rebuilds the
 * same derived state.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.apisecurity.CryptoHelper;
import com.prinevia.zdetection.converter.SeverityConverter;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TRMHelper {

    /**
     * Immutable text for one threat in one language. The JSON keys in fromJson and toJson must
     * stay identical, because trm.dat is written with toJson and read back with fromJson.
     */
    public static final class LocalizedThreatText {
        public final String buttonLabel;
        public final String langCode;
        public final String moreInfoLink;
        public final String text;

        public LocalizedThreatText(String langCode, String text, String moreInfoLink, String buttonLabel) {
            this.langCode = langCode;
            this.text = text;
            this.moreInfoLink = moreInfoLink;
            this.buttonLabel = buttonLabel;
        }

        /**
         * langCode is required, and a missing one throws JSONException; the other three keys fall
         * back to an empty string when absent.
         */
        static LocalizedThreatText fromJson(JSONObject json) throws JSONException {
            return new LocalizedThreatText(json.getString("langCode"), json.optString("localizedText"), json.optString("moreInfoLink"), json.optString("localizedButtonLabel"));
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("langCode", this.langCode);
            json.put("localizedText", this.text);
            json.put("moreInfoLink", this.moreInfoLink);
            json.put("localizedButtonLabel", this.buttonLabel);
            return json;
        }
    }

    /**
     * Mutable record for one threat type. localizedTexts is keyed by lowercase language code, and
     * a null severity means none is assigned yet; initializeMemoryMap later replaces it with the
     * built-in default.
     */
    static final class ThreatEntry {
        final Map<String, LocalizedThreatText> localizedTexts = new HashMap<>();
        ThreatSeverity severity = null;
        final int threatType;

        ThreatEntry(int threatType) {
            this.threatType = threatType;
        }

        /**
         * A missing threatSeverity key yields null. An unknown severity name makes valueOf throw
         * IllegalArgumentException, and a missing langMap throws JSONException; loadTrmFromDisk
         * catches both. When two items share a langCode, the later one replaces the earlier.
         */
        static ThreatEntry fromJson(JSONObject json) throws JSONException {
            ThreatEntry threatEntry = new ThreatEntry(json.getInt("threatType"));
            threatEntry.severity = json.has("threatSeverity") ? ThreatSeverity.valueOf(json.getString("threatSeverity")) : null;
            JSONArray langMap = json.getJSONArray("langMap");
            for (int i = 0; i < langMap.length(); i++) {
                LocalizedThreatText localizedText = LocalizedThreatText.fromJson(langMap.getJSONObject(i));
                threatEntry.localizedTexts.put(localizedText.langCode, localizedText);
            }
            return threatEntry;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("threatType", this.threatType);
            // In org.json, putting a null value removes the key, so an unassigned severity is
            // simply absent and fromJson reads it back as null.
            json.put("threatSeverity", this.severity == null ? null : this.severity.name());
            JSONArray langMap = new JSONArray();
            for (LocalizedThreatText localizedText : this.localizedTexts.values()) {
                langMap.put(localizedText.toJson());
            }
            json.put("langMap", langMap);
            return json;
        }
    }

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final TRMHelper INSTANCE = new TRMHelper();
    /**
     * Both start empty and stay empty until loadTrmFromDisk reads them from preferences or
     * updateTRM sets them.
     */
    private String commandsUrl = "";
    private String knoxLicenseKey = "";
    /**
     * Guards threatEntries and hiddenThreatTypeIds. synchronized is reentrant, so nested calls
     * made while holding it, such as updateTRM into saveTrmToDisk, do not block.
     */
    private final Object lock = new Object();
    /**
     * Derived from threatEntries by initializeMemoryMap; it holds the number of each threat type
     * whose final severity is HIDDEN.
     */
    private HashSet<Integer> hiddenThreatTypeIds = new HashSet<>();
    private SparseArray<ThreatEntry> threatEntries = new SparseArray<>();

    private TRMHelper() {
    }

    // Returns the input unchanged when decryption fails.
    private String decryptField(String value) {
        // Keys are derived on every call from the same two fixed strings that encryptField uses.
        try {
            value = CryptoHelper.decrypt(new CryptoHelper.CipherText(value),
                    CryptoHelper.deriveKeys("PLACEHOLDER_PASSWORD", "PLACEHOLDER_SALT"));
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            ZLog.errorException("Error encrypting json", e);
        }
        return value;
    }

    // Returns the input unchanged when encryption fails.
    private String encryptField(String value) {
        try {
            // toString gives the text form of the cipher result, which is what gets written to
            // preferences and trm.dat.
            value = CryptoHelper.encrypt(value,
                    CryptoHelper.deriveKeys("PLACEHOLDER_PASSWORD", "PLACEHOLDER_SALT")).toString();
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            ZLog.errorException("Error encrypting json", e);
        }
        return value;
    }

    /**
     * Returns null both when the threat type has no entry and when the entry has no text for the
     * current language; the public getters turn null into an empty string.
     */
    private LocalizedThreatText findLocalizedText(Integer threatType) {
        LocalizedThreatText localizedThreatText;
        synchronized (this.lock) {
            ThreatEntry threatEntry = this.threatEntries.get(threatType.intValue());
            if (threatEntry == null) {
                logMessage("\tgetTRMThreatInfoForThreat() No language map available for threat: "
                        + ZipsZcloud.threat_type.valueOf(threatType.intValue()));
                localizedThreatText = null;
            } else {
                // getISO3Language gives a three-letter code, for example "eng" for an English
                // locale, so stored langCode keys match only if they are three-letter codes.
                // Lowercasing with Locale.US mirrors updateTRM and avoids locale-specific case
                // rules.
                String defaultLang = Locale.getDefault().getISO3Language().toLowerCase(Locale.US);
                logMessage("\tgetTRMThreatInfoForThreat() defaultLang: " + defaultLang);
                localizedThreatText = threatEntry.localizedTexts.get(defaultLang);
                if (localizedThreatText == null) {
                    logMessage("\t\tNo language map available for threat, even though threat exists: "
                            + ZipsZcloud.threat_type.valueOf(threatType.intValue()));
                }
            }
        }
        return localizedThreatText;
    }

    // Built-in severity used when the TRM does not provide one.
    private ThreatSeverity defaultSeverityFor(ZipsZcloud.threat_type type) {
        // For example, ARP_MITM gives CRITICAL and UDP_SCAN gives HIDDEN; any enum value not
        // listed falls to default and is treated as HIDDEN.
        switch (type) {
            case TCP_SCAN:
                return ThreatSeverity.IMPORTANT;
            case UDP_SCAN:
                return ThreatSeverity.HIDDEN;
            case IP_SCAN:
                return ThreatSeverity.LOW;
            case TCP_SCAN6:
                return ThreatSeverity.IMPORTANT;
            case UDP_SCAN6:
                return ThreatSeverity.HIDDEN;
            case IP_SCAN6:
                return ThreatSeverity.LOW;
            case ARP_SCAN:
                return ThreatSeverity.LOW;
            case ARP_MITM:
                return ThreatSeverity.CRITICAL;
            case ICMP_REDIR_MITM:
                return ThreatSeverity.CRITICAL;
            case SYN_SCAN:
                return ThreatSeverity.HIDDEN;
            case ACCESS_POINT_CHANGE:
                return ThreatSeverity.HIDDEN;
            case EMAIL_SUSPECTED:
                return ThreatSeverity.IMPORTANT;
            case FILE_SUSPECTED:
                return ThreatSeverity.IMPORTANT;
            case MALICIOUS_WEBSITE:
                return ThreatSeverity.HIDDEN;
            case ABNORMAL_PROCESS_ACTIVITY:
                return ThreatSeverity.IMPORTANT;
            case RUNNING_AS_ROOT:
                return ThreatSeverity.CRITICAL;
            case APK_SUSPECTED:
                return ThreatSeverity.CRITICAL;
            case SSL_STRIP:
                return ThreatSeverity.CRITICAL;
            case GATEWAY_CHANGE:
                return ThreatSeverity.LOW;
            case PROXY_CHANGE:
                return ThreatSeverity.LOW;
            case DNS_CHANGE:
                return ThreatSeverity.LOW;
            case FILES_SYSTEM_CHANGED:
                return ThreatSeverity.CRITICAL;
            case SUSPICIOUS_PROFILE:
                return ThreatSeverity.HIDDEN;
            case UNTRUSTED_PROFILE:
                return ThreatSeverity.HIDDEN;
            case UNKNOWN_SOURCES_ON:
                return ThreatSeverity.IMPORTANT;
            case SUSPICIOUS_SMS:
                return ThreatSeverity.HIDDEN;
            case SUSPICIOUS_CELLULAR_TOWER_CHANGE:
                return ThreatSeverity.CRITICAL;
            case BENEVOLENT_PENTESTING_APP:
                return ThreatSeverity.HIDDEN;
            case SMS_CONFIG_CHANGED:
                return ThreatSeverity.IMPORTANT;
            case ROGUE_CELLULAR_TOWER_MITM:
                return ThreatSeverity.CRITICAL;
            case APPLICATION_CLOSED_BY_USER:
                return ThreatSeverity.CRITICAL;
            case TRAFFIC_TAMPERING:
                return ThreatSeverity.CRITICAL;
            case SYSTEM_TAMPERING:
                return ThreatSeverity.CRITICAL;
            case SSL_MITM:
                return ThreatSeverity.CRITICAL;
            case NETWORK_HANDOFF:
                return ThreatSeverity.LOW;
            case STAGEFRIGHT_EXPLOIT:
                return ThreatSeverity.CRITICAL;
            case STAGEFRIGHT_ANOMALY:
                return ThreatSeverity.IMPORTANT;
            case ROGUE_ACCESS_POINT:
                return ThreatSeverity.CRITICAL;
            case ROGUE_ACCESS_POINT_NEARBY:
                return ThreatSeverity.IMPORTANT;
            case DEVICE_ROOTED:
                return ThreatSeverity.CRITICAL;
            case STAGEFRIGHT_VULNERABLE:
                return ThreatSeverity.CRITICAL;
            case VULNERABILITY_MITIGATION:
                return ThreatSeverity.HIDDEN;
            case DAEMON_ANOMALY:
                return ThreatSeverity.HIDDEN;
            case USB_DEBUGGING_ON:
                return ThreatSeverity.IMPORTANT;
            case DEVELOPER_OPTIONS_ON:
                return ThreatSeverity.IMPORTANT;
            case INTERNAL_NETWORK_ACCESS:
                return ThreatSeverity.HIDDEN;
            case PASSCODE_NOT_ENABLED:
                return ThreatSeverity.IMPORTANT;
            case ENCRYPTION_NOT_ENABLED:
                return ThreatSeverity.IMPORTANT;
            case KERNEL_ANOMALY:
                return ThreatSeverity.HIDDEN;
            // The four test threat types share one branch and all report CRITICAL.
            case TEST_THREAT_DEVICE_COMPROMISED:
            case TEST_THREAT_MALICIOUS_APP:
            case TEST_THREAT_ROGUE_NETWORK:
            case TEST_THREAT_ROGUE_SSL:
                return ThreatSeverity.CRITICAL;
            case ANDROID_NOT_UPDATED:
                return ThreatSeverity.IMPORTANT;
            case SELINUX_DISABLED:
                return ThreatSeverity.HIDDEN;
            case SUSPICIOUS_ROOT_PROCESS:
                return ThreatSeverity.HIDDEN;
            case SUSPICIOUS_NETWORK_CONNECTION:
                return ThreatSeverity.HIDDEN;
            case FINGERPRINT_MISMATCH:
                return ThreatSeverity.HIDDEN;
            case UNSECURED_WIFI_NETWORK:
                return ThreatSeverity.LOW;
            case CAPTIVE_PORTAL:
                return ThreatSeverity.LOW;
            case BLUEBORNE_VULNERABLE:
                return ThreatSeverity.HIDDEN;
            default:
                return ThreatSeverity.HIDDEN;
        }
    }

    /**
     * Loads only while the table is empty. initializeMemoryMap runs even when loadTrmFromDisk
     * returned early for lack of a Context, and it adds an entry for every enum type. After the
     * first call the table is therefore no longer empty, and later calls do not read disk again.
     */
    private void ensureLoaded() {
        synchronized (this.lock) {
            if (this.threatEntries.size() == 0) {
                logMessage("\tinitializeTRM(): Empty MAP. Loading from FS.");
                loadTrmFromDisk();
                initializeMemoryMap();
            }
        }
    }

    /**
     * When the type has no entry, this creates and stores an empty one with a null severity, so
     * even a read for an unseen type leaves an entry behind.
     */
    private ThreatEntry getOrCreateThreatEntry(Integer threatType) {
        ThreatEntry threatEntry;
        synchronized (this.lock) {
            threatEntry = this.threatEntries.get(threatType.intValue());
            if (threatEntry == null) {
                threatEntry = new ThreatEntry(threatType.intValue());
                this.threatEntries.put(threatType.intValue(), threatEntry);
            }
        }
        return threatEntry;
    }

    /**
     * Must run after the table is loaded or replaced. It adds an entry for every enum threat type
     * lacking one, assigns the built-in severity where none is set, and rebuilds
     * hiddenThreatTypeIds from the result. For example, UDP_SCAN with no severity from disk or
     * server gets HIDDEN, and its number joins the hidden set.
     */
    private void initializeMemoryMap() {
        synchronized (this.lock) {
            logMessage("\tinitializeMemoryMap():");
            if (this.threatEntries.size() == 0) {
                logMessage("\tLoading the whole default TRM...");
            }
            // Cleared first so that a type whose severity moved away from HIDDEN since the last
            // run drops out of the set.
            this.hiddenThreatTypeIds.clear();
            for (ZipsZcloud.threat_type type : ZipsZcloud.threat_type.values()) {
                ThreatEntry threatEntry = this.threatEntries.get(type.getNumber());
                if (threatEntry == null) {
                    threatEntry = new ThreatEntry(type.getNumber());
                    this.threatEntries.put(type.getNumber(), threatEntry);
                }
                if (threatEntry.severity == null) {
                    threatEntry.severity = defaultSeverityFor(type);
                }
                if (threatEntry.severity == ThreatSeverity.HIDDEN) {
                    this.hiddenThreatTypeIds.add(Integer.valueOf(type.getNumber()));
                }
            }
        }
    }

    private static void logMessage(String message) {
        ZLog.i("TRMHelper: " + message);
    }

    /**
     * Also restores the license key and commands URL, which live in preferences rather than in
     * trm.dat.
     */
    private void loadTrmFromDisk() {
        synchronized (this.lock) {
            logMessage("\tloadTRMFromDisk(trm.dat):");
            Context context = ZDetectionInternal.getAppContext();
            if (context == null) {
                logMessage("\t\tcontext is null. Can't attempt a load yet.");
                return;
            }
            String storedKey = context.getSharedPreferences("knox", 0).getString("key", "");
            // An empty preference leaves the current field value unchanged.
            if (!TextUtils.isEmpty(storedKey)) {
                this.knoxLicenseKey = decryptField(storedKey);
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\tLoaded Knox Key:");
            // Only a mask is logged for the key, either empty or four asterisks.
            stringBuilder.append(TextUtils.isEmpty(this.knoxLicenseKey) ? "" : "****");
            logMessage(stringBuilder.toString());
            String storedUrl = context.getSharedPreferences("command", Context.MODE_PRIVATE).getString("url", "");
            if (!TextUtils.isEmpty(storedUrl)) {
                this.commandsUrl = decryptField(storedUrl);
            }
            logMessage("\tLoaded Command Url:" + this.commandsUrl);
            // The table is replaced before the file is checked. A missing file therefore leaves it
            // empty, and a parse failure midway keeps only the entries parsed before the failure.
            this.threatEntries = new SparseArray<>();
            if (!context.getFileStreamPath("trm.dat").exists()) {
                logMessage("\t\tTRM file does not exist -- using blank TRM");
                return;
            }
            FileInputStream inputStream = null;
            try {
                logMessage("\t\tLoading TRM from disk..");
                inputStream = context.openFileInput("trm.dat");
                // The whole file is read, decrypted as one string and parsed as a JSON array of
                // ThreatEntry objects. new String uses the platform default charset, like getBytes
                // in saveTrmToDisk.
                JSONArray entries = new JSONArray(decryptField(new String(readFully(inputStream))));
                for (int i = 0; i < entries.length(); i++) {
                    ThreatEntry threatEntry = ThreatEntry.fromJson(entries.getJSONObject(i));
                    this.threatEntries.put(threatEntry.threatType, threatEntry);
                }
            } catch (Exception e) {
                // Any failure, including a bad severity name or a JSON error, is logged and
                // swallowed, leaving the partial table for initializeMemoryMap to complete.
                ZLog.infoException("\t\tTRMHelper: Could not load TRM language file, may not be downloaded yet", e);
            } finally {
                // If openFileInput failed, inputStream is still null and close throws, which the
                // empty catch absorbs.
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1. A 10000-byte file takes reads of 4096, 4096
     * and 1808 bytes, then a final -1.
     */
    private byte[] readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while (true) {
            int read = inputStream.read(buffer);
            if (read < 0) {
                return outputStream.toByteArray();
            }
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * When called from updateTRM, this runs before initializeMemoryMap fills in defaults. trm.dat
     * thus holds only server-supplied severities, and defaults are reapplied on each load.
     */
    private void saveTrmToDisk() {
        synchronized (this.lock) {
            logMessage("\tsaveTRMToDisk(trm.dat):");
            Context appContext;
            // Preferences are written only for non-empty values, so an update that clears the key
            // or URL leaves the old stored value in place.
            if (!TextUtils.isEmpty(this.knoxLicenseKey)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\tSaving Knox Key: ");
                stringBuilder.append("****");
                logMessage(stringBuilder.toString());
                appContext = ZDetectionInternal.getAppContext();
                appContext.getSharedPreferences("knox", 0).edit().putString("key", encryptField(this.knoxLicenseKey)).apply();
            }
            if (!TextUtils.isEmpty(this.commandsUrl)) {
                logMessage("\tSaving Command Url: " + this.commandsUrl);
                appContext = ZDetectionInternal.getAppContext();
                appContext.getSharedPreferences("command", Context.MODE_PRIVATE).edit().putString("url", encryptField(this.commandsUrl)).apply();
            }
            FileOutputStream outputStream = null;
            try {
                JSONArray entries = new JSONArray();
                for (int i = 0; i < this.threatEntries.size(); i++) {
                    // valueAt walks SparseArray entries in ascending key order, and the resulting
                    // array is encrypted as a single string.
                    entries.put(this.threatEntries.valueAt(i).toJson());
                }
                byte[] bytes = encryptField(entries.toString()).getBytes();
                // Context.MODE_PRIVATE: the file is replaced and stays private to the app.
                outputStream = ZDetectionInternal.getAppContext().openFileOutput("trm.dat", Context.MODE_PRIVATE);
                outputStream.write(bytes);
            } catch (Exception e) {
                ZLog.errorException("\t\tCould not save TRM", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception unused) {
                    }
                }
            }
        }
    }

    /**
     * Does not call ensureLoaded, so this returns an empty string until a public read method or
     * updateTRM has run.
     */
    public String getCommandsUrl() {
        return this.commandsUrl;
    }

    /**
     * Returns a copy of the set, which initializeMemoryMap clears and refills.
     */
    public Collection<Integer> getHiddenThreatTypeIDs() {
        ensureLoaded();
        synchronized (this.lock) {
            return new HashSet<>(this.hiddenThreatTypeIds);
        }
    }

    /**
     * Like getCommandsUrl, this skips ensureLoaded and stays empty until a load or update sets it.
     */
    public String getKnoxLicenseKey() {
        return this.knoxLicenseKey;
    }

    /**
     * All three text getters load the table if needed and return an empty string when
     * findLocalizedText finds nothing.
     */
    public String getLocalizedButtonForThreat(Integer threatType) {
        ensureLoaded();
        LocalizedThreatText localizedText = findLocalizedText(threatType);
        return localizedText != null ? localizedText.buttonLabel : "";
    }

    public String getLocalizedMessageForThreat(Integer threatType) {
        ensureLoaded();
        LocalizedThreatText localizedText = findLocalizedText(threatType);
        return localizedText != null ? localizedText.text : "";
    }

    public String getMoreInfoURLForThreat(Integer threatType) {
        ensureLoaded();
        LocalizedThreatText localizedText = findLocalizedText(threatType);
        return localizedText != null ? localizedText.moreInfoLink : "";
    }

    /**
     * getOrCreateThreatEntry leaves an entry behind for an unseen type; a null severity there
     * falls back to the built-in default without being stored.
     */
    public ThreatSeverity getSeverityForThreat(Integer threatType) {
        ensureLoaded();
        ThreatSeverity threatSeverity = getOrCreateThreatEntry(threatType).severity;
        return threatSeverity == null ? defaultSeverityFor(ZipsZcloud.threat_type.valueOf(threatType.intValue())) : threatSeverity;
    }

    /**
     * Replaces the URL, key and whole table with the update's contents, even empty ones, then
     * persists and rebuilds derived state. All of this happens under the lock, so readers never
     * see a half-applied update.
     */
    public void updateTRM(ZipsZcloud.TRMUpdate update) {
        synchronized (this.lock) {
            logMessage("updateTRM():");
            this.commandsUrl = update.getCommandsUrl();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\tUpdating commands url: ");
            stringBuilder.append(this.commandsUrl);
            logMessage(stringBuilder.toString());
            logMessage("\tInterval: " + update.getCommandsUrlPoolingInterval());
            this.knoxLicenseKey = update.getKnoxLicenseKey();
            stringBuilder = new StringBuilder();
            stringBuilder.append("\tUpdating Knox Key: ");
            stringBuilder.append(TextUtils.isEmpty(this.knoxLicenseKey) ? "" : "****");
            logMessage(stringBuilder.toString());
            // Clearing means a threat absent from the update loses its earlier texts and severity,
            // and initializeMemoryMap gives it the built-in default.
            this.threatEntries.clear();
            List<ZipsZcloud.ThreatMessage> threatMessagesList = update.getThreatMessagesList();
            logMessage("\tMessageList from TRM: " + threatMessagesList.size());
            for (ZipsZcloud.ThreatMessage threatMessage : threatMessagesList) {
                ZipsZcloud.threat_type threat = threatMessage.getThreat();
                // A threat repeated in the message list gets a fresh entry each time, so only its
                // last set of messages survives.
                ThreatEntry threatEntry = new ThreatEntry(threat.getNumber());
                this.threatEntries.put(threat.getNumber(), threatEntry);
                for (ZipsZcloud.LocalizedString localizedString : threatMessage.getMessagesList()) {
                    // Codes are lowercased to match the lowercased locale code in
                    // findLocalizedText.
                    String languageCode = localizedString.getLanguageCode().toLowerCase(Locale.US);
                    LocalizedThreatText localizedThreatText = new LocalizedThreatText(languageCode, localizedString.getLocalizedText(), localizedString.getLocalizedLink(), localizedString.getLocalizedButtonLabel());
                    threatEntry.localizedTexts.put(languageCode, localizedThreatText);
                }
            }
            List<ZipsZcloud.ThreatSeverity> threatSeverityList = update.getThreatSeverityList();
            logMessage("\tSeverityList from TRM: " + threatSeverityList.size());
            for (ZipsZcloud.ThreatSeverity threatSeverity : threatSeverityList) {
                ZipsZcloud.threat_type threat = threatSeverity.getThreat();
                // Severities may name threats that had no messages; those get an entry with no
                // texts.
                ThreatEntry threatEntry = this.threatEntries.get(threat.getNumber());
                if (threatEntry == null) {
                    threatEntry = new ThreatEntry(threat.getNumber());
                    this.threatEntries.put(threat.getNumber(), threatEntry);
                }
                threatEntry.severity = SeverityConverter.toThreatSeverity(threatSeverity.getSeverity());
            }
            saveTrmToDisk();
            // Runs after the save and refreshes default severities and the hidden set for readers.
            initializeMemoryMap();
        }
    }
}
