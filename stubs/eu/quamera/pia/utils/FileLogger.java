// Stand-in for the payment SDK's file logger (the SDK is not in the tree): writes to the log.
package eu.quamera.pia.utils;

import android.util.Log;

public final class FileLogger {
    public static void log(String tag, String method, String... messages) {
        Log.d(tag, method + ": " + String.join(" ", messages));
    }
}
