// Stand-in for the Batch SDK, whose server redeems offer codes: it reaches no server, so no code
// or offer is ever redeemed through it; the registered listeners are never called by it.
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public class Batch {

    /**
     * Empty here, whereas the real Batch SDK starts its session for the activity.
     */
    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static class Unlock {

        public static void setUnlockListener(BatchUnlockListener listener) {
        }

        public static void setURLListener(BatchURLListener listener) {
        }
    }
}
