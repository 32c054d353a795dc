/*
 * Keeps a self-rescheduling alarm that refreshes the auth token and, at most once every four
 * hours, synchronises with the server. enableAlarm and disableAlarm switch this manifest receiver
 * on or off and schedule or cancel the alarm. onReceive answers boot by scheduling a run two
 * minutes later; on the execute action it posts token refresh and sync work to a shared service
 * handler thread and schedules the next alarm. The last sync time is persisted in SettingsStore
 * and drives both the sync decision and the delay, which is also capped by the token expiry. A
 * logged-out user disables the receiver on any broadcast.
 */
package fi.oblenex.service.server.communication;

import app.logic.OblenexLogic;
import app.logic.JsonFailureException;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;

import app.prefs.SettingsStore;

import app.remote.DefaultServerTask;
import app.remote.IdentityStringTransform;

import fi.oblenex.service.common.Util;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * DONT_KILL_APP keeps the running process alive while the component state changes.
     */
    private static void disableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Acts only if the receiver is currently enabled; the cancelled alarm is found by the same
     * action and request code that scheduleAlarm uses.
     */
    public static synchronized void disableAlarm(Context context) {
        if (isReceiverEnabled(context)) {
            Util.log("AlarmReceiver", "Disabling AlarmReceiver...");
            disableReceiver(context);
            cancelAlarm(context);
        } else {
            Util.log("AlarmReceiver", "AlarmReceiver already disabled!");
        }
    }

    private static void enableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Both branches schedule, so calling this again replaces any pending alarm with one using a
     * freshly computed delay.
     */
    public static synchronized void enableAlarm(Context context) {
        if (isReceiverEnabled(context)) {
            Util.log("AlarmReceiver", "AlarmReceiver already enabled!");
            scheduleAlarm(context, getNextAlarmDelay());
        } else {
            Util.log("AlarmReceiver", "Enabling AlarmReceiver...");
            enableReceiver(context);
            scheduleAlarm(context, getNextAlarmDelay());
        }
    }

    private static boolean isReceiverEnabled(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        // A component still in its default state does not equal ENABLED, so it counts as disabled
        // here.
        return pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private static synchronized void cancelAlarm(Context context) {
        Util.log("AlarmReceiver", "Remove alarm");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.class.getName() + ".ACTION_EXECUTE");
        // The intent must match scheduleAlarm's in component, action and request code, or cancel
        // will not find that alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)234324223, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void syncWithServer(Context context) {
        Util.log("AlarmReceiver", "synchronize()");

        // Check reservations

        try {
            // Fetches only when the profile's mobile field reads "ROLE_USER"; the callback just
            // logs the result and returns null.
            if (OblenexLogic.getUserProfile(false).getMobile().equals("ROLE_USER")) {
                new DefaultServerTask().fetchDefaultSettingsWithCallback(new IdentityStringTransform() {
                    @Override
                    public String transform(String result) {
                        Util.log("AlarmReceiver", "Get current reservation list " + result);
                        return null;
                    }
                });
            }
        } catch (JsonFailureException e) {
            Util.log("AlarmReceiver", e.getMessage(), e);
            e.printStackTrace();
        }

        // Runs whether the fetch above ran, was skipped or failed.
        new DefaultServerTask().syncUndelivered(new IdentityStringTransform() {});
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action;
        if (intent == null) {
            action = "UNKNOWN_ACTION" + " (intent was null)";
        } else if (intent.getAction() == null) {
            action = "UNKNOWN_ACTION" + " (action was null)";
        } else {
            action = intent.getAction();
        }
        Util.log("AlarmReceiver", "onReceive() with " + action);
        // Set before anything else, so later Util calls and the posted tasks have a context.
        Util.setContext(context);

        // A logged-out user turns off both the receiver and the alarm, so no further broadcasts
        // arrive until enableAlarm runs.
        if (!OblenexLogic.isLoggedIn()) {
            Util.log("AlarmReceiver", "End user is not logged in, disabling AlarmReceiver...");
            disableAlarm(context);
            return;
        }

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                // Run initial action 2 min after boot
                Util.log("AlarmReceiver", "Setting alarm to execute in 2 minutes...");
                scheduleAlarm(context, 120);
                break;
            // Must equal the action set by scheduleAlarm: this class name plus ".ACTION_EXECUTE".
            case "fi.oblenex.service.server.communication.AlarmReceiver.ACTION_EXECUTE":
                Util.log("AlarmReceiver", "Executing alarm...");
                // Captured once, so the sync check and the stored time use the same instant.
                final long currentTime = System.currentTimeMillis();
                // Token refresh
                Util.getHandler("OblenexServiceHandler").post(new Runnable() {
                    @Override
                    public void run() {
                        Util.log("AlarmReceiver", "Refreshing token with server...");
                        OblenexLogic.refreshAuthToken();
                    }
                });
                // 14400000 ms is four hours; the time is stored before the sync runs, so a failed
                // sync still waits another four hours.
                if (currentTime - getLastSyncTime() > 14400000L) {
                    setLastSyncTime(currentTime);
                    // Actual synchronization
                    Util.getHandler("OblenexServiceHandler").post(new Runnable() {
                        @Override
                        public void run() {
                            Util.log("AlarmReceiver", "Synchronizing with the server...");
                            syncWithServer(Util.getContext());
                        }
                    });
                } else {
                    Util.log("AlarmReceiver", "Not synchronizing, previous sync was less than eight hours ago");
                }
                Util.log("AlarmReceiver", "Alarm execution done!");
                // Set the next alarm now so one exists even if the posted task below never runs.
                scheduleAlarm(context, getNextAlarmDelay());
                // Run agin after delay
                Util.getHandler("OblenexServiceHandler").post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleAlarm(context, getNextAlarmDelay());
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Formats seconds as H:MM:SS, so 3725 gives "1:02:05".
     */
    private static String formatDuration(int duration) {
        String hours = "" + (duration / 3600);
        String minutes = "" + ((duration % 3600) / 60);
        if (minutes.length() == 1) minutes = "0" + minutes;
        String seconds = "" + ((duration % 3600) % 60);
        if (seconds.length() == 1) seconds = "0" + seconds;
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Returns seconds. With the last sync 3 hours ago and the token expiring in 30 minutes,
     * nextSyncDelay is 1 hour and longestSafeDelay 30 minutes, so the alarm is 29 minutes (1740
     * seconds) ahead. A sync older than four hours makes nextSyncDelay negative, and the
     * one-minute floor applies.
     */
    private static int getNextAlarmDelay() {

        long currentTime = System.currentTimeMillis();
        // Default to 8 hours if never synced, otherwise 4 hours after the last sync time
        long nextSyncDelay = getLastSyncTime() == 0L ? 28800000L : (14400000L - (currentTime - getLastSyncTime()));
        // Maximum delay either token expiry date, or default alarm interval
        long longestSafeDelay = OblenexLogic.getTokenExpiry() == null ? 14400000L : OblenexLogic.getTokenExpiry().getTime() - currentTime;

        // Take the smaller of nextSyncDelay and longestSafeDelay to ensure executing the task in time
        long nextAlarmDelay;
        if (longestSafeDelay < nextSyncDelay) {
            nextAlarmDelay = (longestSafeDelay - 60000L);
        } else {
            nextAlarmDelay = nextSyncDelay;
        }

        // Make sure the delay is never less than the safety buffer
        if (nextAlarmDelay < 60000L) nextAlarmDelay = 60000L;

        return (int) (nextAlarmDelay / 1000);
    }

    private static void scheduleAlarm(Context context, int delay) {

        long millis = System.currentTimeMillis();
        // The long multiplier keeps large delays from overflowing int arithmetic.
        long delayMillis = delay * 1000L;

        Util.log("AlarmReceiver", "Setting alarm to trigger " + delay + " seconds (" + formatDuration(delay) + ") from now (around " + new Date(millis + delayMillis) + ")...");

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.class.getName() + ".ACTION_EXECUTE");
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code, so an
        // alarm set before with it no longer fires.
        PendingIntent wakefulIntent = PendingIntent.getBroadcast(context, (int)234324223, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the alarm fires when
        // the device is next awake; setAndAllowWhileIdle lets it run during idle mode.
        AlarmManagerCompat.setAndAllowWhileIdle((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delayMillis, wakefulIntent);
    }

    private static long getLastSyncTime() {
        String val = SettingsStore.getInstance().getProperty("last.sync.time");
        // A missing property means never synced and yields 0; a non-numeric stored value throws
        // NumberFormatException.
        return val == null ? 0L : Long.parseLong(val);
    }

    private static void setLastSyncTime(long timestamp) {
        SettingsStore.getInstance().setProperty("last.sync.time", "" + timestamp);
    }
}
