// Stand-in for Fabric (io.fabric.sdk.android), a crash-report service not served by Maven Central:
// with() starts the given kits once (logging each); nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
            }
        }
        return singleton;
    }
}
