// Stand-in for the payment SDK's log helper (the SDK is not in the tree).
package eu.quamera.pia.utils;

import android.util.Log;

public final class LogUtils {
    public static void logI(String message) {
        Log.i("Pia", message);
    }
}
