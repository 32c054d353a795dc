/*
 * Sets a persistent flag in private shared preferences whenever the broadcast is received, so
 * other code can later read through shouldUninstallOfflineBundle whether the offline bundle should
 * be uninstalled. A static switch lets this marking be turned off.
 */
package com.fenrelio.sdk.common.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenrelio.sdk.utils.internal.Monitor;

public class OnUpgradeReceiver extends BroadcastReceiver {
    /**
     * Static, so setEnabled(false) affects every receiver instance in the process until it is set
     * back.
     */
    private static boolean IS_ENABLED = true;

    public static final String PREFS_NAME = "prefs.onupgrade.receiver";
    public static final String KEY_SHOULD_UNINSTALL_OFFLINE_BUNDLE = "should.uninstall.offline.bundle";

    public static void setEnabled(boolean enabled) {
        IS_ENABLED = enabled;
    }

    public static void setShouldUninstallOfflineBundle(Context context, boolean shouldUninstall) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Saving the state to shared preferences
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(KEY_SHOULD_UNINSTALL_OFFLINE_BUNDLE, shouldUninstall);
        // apply writes to disk asynchronously, while the in-memory value is visible to readers at
        // once.
        editor.apply();
    }

    public static boolean shouldUninstallOfflineBundle(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns false when the flag was never written.
        return settings.getBoolean(KEY_SHOULD_UNINSTALL_OFFLINE_BUNDLE, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Started after an upgrade.
        if (IS_ENABLED) {
            Monitor.add("[  APP  ]", "Upgraded");
            setShouldUninstallOfflineBundle(context, true);
        }
    }
}
