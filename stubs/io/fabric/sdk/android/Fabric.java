package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric crash reporting service, which is not served: it only logs the kits it
 * is started with and reports nothing.
 */
public class Fabric {

    /**
     * Starts no kit, unlike Fabric, which initializes each one.
     */
    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "stand-in started " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
