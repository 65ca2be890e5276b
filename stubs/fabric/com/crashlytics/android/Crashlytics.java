// Stand-in for Crashlytics (com.crashlytics.android), Fabric's crash-report kit, not served by
// Maven Central; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
