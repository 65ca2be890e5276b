/*
 * Keeps per-feature on/off flags in a private shared-preferences file, keyed by the enum
 * constant's name and read as false when never set. Every read and write goes through the
 * application context held by ZDetectionInternal.
 */
package com.prinevia.zdetection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import com.prinevia.zdetection.internal.ZDetectionInternal;

public class SupportedFeatures {

    public enum FEATURE{
        VULNERABLE_OS, COMBINED_WHITE_BLACKLIST, VULNERABLE_BLUEBORNE,
    }

    private static SharedPreferences getFeaturePreferences(){
        return ZDetectionInternal.getAppContext().getSharedPreferences("ziap_features", Activity.MODE_PRIVATE);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void applyEdits(SharedPreferences.Editor editor){
        try{
            editor.apply();
        }catch(Exception e){
            // fall back to a synchronous write if apply() is unavailable
            editor.commit();
        }
    }

    public static boolean isSupported(FEATURE feature){
        // The key is the constant's name, so renaming an enum constant orphans its stored flag and
        // reads fall back to false.
        return getFeaturePreferences().getBoolean(feature.toString(), false);
    }

    public static void setAllFeatures(boolean supported){
        for(FEATURE feature : FEATURE.values()){
            // Each constant gets its own editor and apply, not one batched write.
            setSupported(feature, supported);
        }
    }

    public static void setSupported(FEATURE feature, boolean supported){
        SharedPreferences.Editor editor = getFeaturePreferences().edit();
        editor.putBoolean(feature.toString(), supported);
        applyEdits(editor);
    }

}
