package fi.weldevel.aaltospace;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Sends warnings and errors to Crashlytics: the message to its log, the throwable as a non-fatal.
 * Debug and info lines are dropped. Crashlytics is looked up per line, so planting this before
 * Firebase is initialised is fine.
 */
public class CrashTree extends Timber.Tree {
    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.WARN;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(tag == null ? message : tag + ": " + message);
        if (t != null) {
            crashlytics.recordException(t);
        }
    }
}
