// Stand-in for Fabric's SDK entry point, which no registry here serves: it takes the kits it is
// started with and sends no crash report anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
