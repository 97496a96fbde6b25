// Stand-in for Fabric (crash reporting service, not served by any registry here): with() takes
// the kits and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * The real with() takes Kit arguments and returns the Fabric instance; this one accepts any
     * objects and returns nothing.
     */
    public static void with(Context context, Object... kits) {
    }
}
