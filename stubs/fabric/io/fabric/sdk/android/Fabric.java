// Stand-in for Fabric's SDK entry point, which no registry here serves: it keeps the kits it is
// started with and sends no crash report anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric singleton;

    private final Crashlytics[] kits;

    private Fabric(Crashlytics[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        singleton = new Fabric(kits);
        return singleton;
    }
}
