/*
 * Reports a handled error to Crashlytics, storing the message as a custom key under the tag and
 * recording the exception itself.
 */
package fi.weldevel.aaltospace.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorLogger {
    public static void log(String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey(tag, message);
        crashlytics.recordException(t);
    }
}
