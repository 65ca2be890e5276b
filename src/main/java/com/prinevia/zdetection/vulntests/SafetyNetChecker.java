package com.prinevia.zdetection.vulntests;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * This class communicates with Google's SafetyNet API to check the SafetyNet statuses of the device, and report these
 * alerts to the zIPS cloud.
 */
public class SafetyNetChecker {

    /**
     * Generates a random nonce for the attestation request.
     * @return 32 bytes of random data.
     */
    private static byte[] generateNonce() {
        SecureRandom rng = new SecureRandom();

        byte[] n = new byte[32];

        rng.nextBytes(n);

        return n;
    }

    /**
     * Gets the preferences for this class.
     * @param c An android context.
     * @return The {@link SharedPreferences} for this class.
     */
    private static SharedPreferences getPreferences(Context c) {
        return c.getSharedPreferences("safety_net", Context.MODE_PRIVATE);
    }


    /**
     * This method kicks off the attestation request with the SafetyNetApi.
     * @param context The Android context.
     */
    public static void doCheck(final Context context) {

        /* Get the api key from the preferences. */
        String apiKey = getPreferences(context).getString("apikey", null);

        if (apiKey == null) {
            ZLog.e("Error running SafetNetChecker, no apikey set");
            return;
        }

        /* Get a nonce. */
        byte[] nonce = generateNonce();

        SafetyNet.getClient(context).attest(nonce, apiKey)
                .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse response) {
                        handleAttestationResponse(context, response);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                ZLog.errorException("Error receiving SafetyNet response", e);
            }
        });
    }

    /**
     * This is called when the {@link com.google.android.gms.safetynet.SafetyNet} client receives a response from the
     * Google services.
     * @param context The Android context.
     * @param response The response that Google sent back.
     */
    private static void handleAttestationResponse(Context context, SafetyNetApi.AttestationResponse response) {

        String rawResp = response.getJwsResult();

        try {
            /* Parse the json payload of the JWS (its middle, base64url part) and read the integrity results. */
            JSONObject resp = new JSONObject(new String(Base64.decode(rawResp.split("\\.")[1], Base64.URL_SAFE)));
            boolean ctsProfileMatch = resp.getBoolean("ctsProfileMatch");
            boolean basicIntegrity  = resp.getBoolean("basicIntegrity");

            /* Get the last sent values, and determine if these values need to be sent to
             zcloud. Before the first check the device counts as passing, so a first failure is sent. */
            SharedPreferences preferences = getPreferences(context);
            boolean lastMatch= preferences.getBoolean("ctsProfileMatch", true);
            boolean lastBasic= preferences.getBoolean("basicIntegrity", true);

            if (ctsProfileMatch != lastMatch) {
                if (!ctsProfileMatch) {

                    ZipsZcloud.zEventThreatDetected detected = ZipsZcloud.zEventThreatDetected.newBuilder()
                            .setType(ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING)
                            .setAndroidCompatibilityCheckResponse(rawResp).build();

                    ZipsZcloud.zIPSEvent ev = ZipsZcloud.zIPSEvent.newBuilder()
                            .setThreatDetected(detected).build();

                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
                } else {

                    ZipsZcloud.zEventAndroidCompatibilityTestingMitigated detected = ZipsZcloud.zEventAndroidCompatibilityTestingMitigated.newBuilder()
                            .build();

                    ZipsZcloud.zIPSEvent ev = ZipsZcloud.zIPSEvent.newBuilder()
                            .setAndroidCtsMitigated(detected).build();

                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_ANDROID_COMPATIBILITY_TESTING_MITIGATED, ev);
                }
            }

            if (basicIntegrity != lastBasic) {
                if (!basicIntegrity) {

                    ZipsZcloud.zEventThreatDetected detected = ZipsZcloud.zEventThreatDetected.newBuilder()
                            .setType(ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY)
                            .setAndroidCompatibilityCheckResponse(rawResp).build();

                    ZipsZcloud.zIPSEvent ev = ZipsZcloud.zIPSEvent.newBuilder()
                            .setThreatDetected(detected).build();

                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
                } else {

                    ZipsZcloud.zEventAndroidBasicIntegrityMitigated detected = ZipsZcloud.zEventAndroidBasicIntegrityMitigated.newBuilder()
                            .build();

                    ZipsZcloud.zIPSEvent ev = ZipsZcloud.zIPSEvent.newBuilder()
                            .setAndroidIntegrityMitigated(detected).build();

                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_ANDROID_BASIC_INTEGRITY_MITIGATED, ev);
                }
            }
            /* Save the current settings. */
            preferences.edit().putBoolean("ctsProfileMatch", ctsProfileMatch).putBoolean("basicIntegrity", basicIntegrity).apply();

        } catch (Exception ex) {
            ZLog.errorException("SafetyNet response error", ex);
        }
    }

    /**
     * Get the last basicIntegrity status that google has sent.
     * @param c An android context.
     * @return The last basic integrity status, false if that test hasn't run.
     */
    public static boolean getLastBasicIntegrity(Context c) {
        return getPreferences(c).getBoolean("basicIntegrity", false);
    }

    /**
     * Get the last ctsProfileMatch status that google has sent.
     * @param c An android context.
     * @return The last CTS profile match status, false if that test hasn't run.
     */
    public static boolean getLastCtsProfileMatch(Context c) {
        return getPreferences(c).getBoolean("ctsProfileMatch", false);
    }

    /**
     * Sets the SafetyNet apikey and runs an immediate check.
     * @param c An android context.
     * @param apiKey The apikey to use.
     */
    public static void setApiKey(Context c, String apiKey) {

        if (apiKey == null || apiKey.isEmpty()) {
            ZLog.e("SafetyNet - Error, attempting to set blank apikey from TRM");
            return;
        }

        /* Set the apikey. */
        getPreferences(c).edit().putString("apikey", apiKey).apply();
        /* Run a check right away. */
        doCheck(c);
    }
}
