package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash reporting service's entry point, which is not served: it sends nothing
 * anywhere and only notes in the log which kits the app turned on.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "stand-in: " + kit.getClass().getSimpleName() + " on");
        }
    }
}
