/*
 * Runs location updates inside an Android foreground service that shows an ongoing notification
 * with a stop button. Callers drive it with intents. REQUEST_START creates the channel, reads the
 * test-mode flag, enters the foreground and registers the shared listener with the
 * LocationServices provider. REQUEST_STOP unregisters the listener and stops the service. In test
 * mode each good or rejected fix updates counters, and each good fix rebuilds the notification
 * with those counters and the time of that fix. The stop button broadcasts to the nested receiver,
 * which turns the tap back into a REQUEST_STOP intent for this service.
 */
package com.fenrelio.sdk.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

/**
 * A foreground service that keeps location updates running in the background
 */
public class BackgroundModeService extends Service {

    public static final String REQUEST_START = "com.fenrelio.sdk.location.REQUEST_START";

    public static final String REQUEST_STOP = "com.fenrelio.sdk.location.REQUEST_STOP";

    public static final String REQUEST_UPDATE = "com.fenrelio.sdk.location.REQUEST_UPDATE";

    /**
     * Key of the Bundle extra that carries options; checkTestMode reads it on REQUEST_START.
     */
    public static final String ARGUMENT_EXTRAS = "com.fenrelio.sdk.location.ARGUMENT_EXTRAS";

    /**
     * Boolean key inside the ARGUMENT_EXTRAS bundle that turns on test mode.
     */
    public static final String EXTRAS_TEST_MODE = "com.fenrelio.sdk.location.EXTRAS_TASK";

    /**
     * Used by both startForeground and updateNotifications, so re-posting with this id replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 10001;

    private static final String NOTIFICATION_CHANNEL_ID = "background_mode_service";

    private static final String TAG = "[BCKGRND]";

    /**
     * These values change only in test mode; testTimestamp stays 0 until the first good fix, and
     * createContentTitle shows that case as "Last: NaN".
     */
    private int successfulLocations = 0;
    private int bogusLocations = 0;
    private boolean testModeEnabled = false;
    private long testTimestamp = 0;
    private String debugString = null;

    /**
     * A single listener instance is registered on start and removed on stop and destroy; removal
     * relies on passing this same object.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onBogusLocation() {
            if (testModeEnabled) {
                bogusLocations++;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (testModeEnabled) {
                successfulLocations++;
                // successfulLocations is incremented first, so the ratio's denominator is at least
                // 1. Example: with b=3 and s=1 the text reads "b=3, s=1, r=25.0%".
                debugString = "b=" + bogusLocations + ", s=" + successfulLocations + ", r=" + getSuccessRatioString() + "%";
                Monitor.add(TAG, "heartbeat:" + debugString);
                testTimestamp = System.currentTimeMillis();
                // Re-posts the notification so the new counts and timestamp show up.
                updateNotifications();
            }
        }
    };

    /**
     * Leaves testModeEnabled unchanged when the intent has no extras bundle; a bundle without the
     * key sets it to false.
     */
    private void checkTestMode(Intent intent) {
        if (intent.hasExtra(BackgroundModeService.ARGUMENT_EXTRAS)) {
            Bundle extras = intent.getBundleExtra(BackgroundModeService.ARGUMENT_EXTRAS);
            testModeEnabled = extras.getBoolean(BackgroundModeService.EXTRAS_TEST_MODE, false);
        }
    }

    /**
     * Builds the Stop button, which broadcasts ACTION_STOP to NotificationActionReceiver; only the
     * API 26+ notification path uses it.
     */
    private Notification.Action createAction() {
        Intent intent = new Intent(this, NotificationActionReceiver.class);
        intent.setAction(NotificationActionReceiver.ACTION_STOP);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is only available from API 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return new Notification.Action.Builder(0, getString(R.string.sp_stop), pendingIntent).build();
    }

    /**
     * Stop button for the pre-API 26 NotificationCompat path.
     */
    @Deprecated
    private NotificationCompat.Action createActionCompat() {
        Intent intent = new Intent(this, NotificationActionReceiver.class);
        intent.setAction(NotificationActionReceiver.ACTION_STOP);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(0, getString(R.string.sp_stop), pendingIntent).build();
    }

    /**
     * In test mode shows the last heartbeat string, or "NaN" before any good fix.
     */
    private String createContentText() {
        if (testModeEnabled) {
            return debugString == null ? "NaN" : debugString;
        } else {
            return getText(R.string.sp_notification_content_text).toString();
        }
    }

    private String createContentTitle() {
        if (testModeEnabled) {
            if (testTimestamp == 0) {
                return "Last: NaN";
            } else {
                return "Last: " + Utils.toShortDateTimeString(testTimestamp);
            }
        } else {
            return getText(R.string.sp_notification_content_title).toString();
        }
    }

    /**
     * Notification.Builder with a channel id exists only from API 26, so callers use
     * createNotificationCompat on older versions; the channel must already exist, which
     * REQUEST_START ensures.
     */
    private Notification createNotification() {
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(createContentTitle())
                .setContentText(createContentText())
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(getColor(R.color.notification_icon))
                .setColorized(isColorized())
                .addAction(createAction())
                .setOngoing(true)
                .build();
        return notification;
    }

    /**
     * Runs the Background Mode as a foreground service with an ongoing notification.
     **/
    private void createNotificationAndStartInForeground() {
        Monitor.add(TAG, "Background Mode started");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, createNotification());
        } else {
            startForeground(NOTIFICATION_ID, createNotificationCompat());
        }
    }

    /**
     * Creates a silent channel (sound set to null) at default importance; it runs on every
     * REQUEST_START, and Android treats a repeat with the same id as an update of the existing
     * channel.
     */
    private static void createNotificationChannel(Context context) {
        CharSequence name = "Fenrelio";
        String description = "Indoor Positioning Background Service";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setSound(null, null);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Notification for devices below API 26, which have no channels; PRIORITY_HIGH sets its
     * ranking there.
     */
    @Deprecated
    private Notification createNotificationCompat() {
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(createContentTitle())
                .setContentText(createContentText())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(getResources().getColor(R.color.notification_icon))
                .setColorized(isColorized())
                .addAction(createActionCompat())
                .setOngoing(true)
                .build();
        return notification;
    }

    /**
     * Ratio of good fixes to all classified fixes, from 0 to 1; it is only called after a success
     * has been counted, so the sum is never zero.
     */
    private double getSuccessRatio() {
        return (double) successfulLocations / (double) (successfulLocations + bogusLocations);
    }

    private String getSuccessRatioString() {
        // Percentage with one decimal in the default locale, so some locales print a comma; for
        // example, 2 of 3 gives 66.7.
        return String.format("%.1f", getSuccessRatio() * 100.0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        Monitor.add(TAG, "Shutting down Background Mode");

        LocationServices.getLocationProvider().removeLocationUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Returning START_STICKY from onStartCommand,
        //the service will automatically re-started by Android.
        int result = START_STICKY;

        // A null intent arrives when Android restarts a sticky service; the service then does
        // nothing and keeps START_STICKY.
        if (intent != null) {
            // Starting the service?
            if (intent.getAction() != null && intent.getAction().equals(REQUEST_START)) {
                // The channel must exist before startForeground posts a notification on API 26+.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(this);
                }
                checkTestMode(intent);
                createNotificationAndStartInForeground();
                // Registered after checkTestMode, so the first callbacks already count toward the
                // test-mode counters.
                LocationServices.getLocationProvider().requestLocationUpdates(locationListener);
            } else if (intent.getAction() != null && intent.getAction().equals(REQUEST_UPDATE)) {
                update(intent);
            } else if (intent.getAction() != null && intent.getAction().equals(REQUEST_STOP)) {
                // Stopping the service
                shutdown();
                // Stopped on request, don't restart
                result = START_NOT_STICKY;
            }
        }
        // START_NOT_STICKY only after an explicit stop; every other action, including unknown
        // ones, keeps START_STICKY.
        return result;
    }

    /**
     * Unregisters before stopSelf; onDestroy later removes the same listener again.
     */
    private void shutdown() {
        LocationServices.getLocationProvider().removeLocationUpdates(locationListener);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the app's task is removed from recents.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Both notification builders read this value, so colorization stays off on every version.
     */
    private boolean isColorized() {
        return false;
    }

    private void update(Intent intent) {
        if (intent.hasExtra(BackgroundModeService.ARGUMENT_EXTRAS)) {
            Bundle extras = intent.getBundleExtra(BackgroundModeService.ARGUMENT_EXTRAS);

        }
    }

    /**
     * Uses the same id as startForeground, so the foreground notification is updated in place; it
     * picks the builder by API level in the same way as createNotificationAndStartInForeground.
     */
    private void updateNotifications() {
        NotificationManager notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationService.notify(NOTIFICATION_ID, createNotification());
        } else {
            notificationService.notify(NOTIFICATION_ID, createNotificationCompat());
        }
    }

    /**
     * The purpose of this class is to intercept FOREGROUND notification actions (such as BUTTON CLICKS).
     */
    public static class NotificationActionReceiver extends BroadcastReceiver {
        // Action keys
        private static final String ACTION_STOP = "com.fenrelio.sdk.location.ACTION_STOP";

        /**
         * Converts a stop-button tap into a REQUEST_STOP start command, which onStartCommand
         * handles by calling shutdown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // If we get a ACTION_STOP, we need to stop BackgroundModeService.
            if (intent.getAction().compareTo(ACTION_STOP) == 0) {
                Intent stopService = new Intent(context, BackgroundModeService.class);
                stopService.setAction(BackgroundModeService.REQUEST_STOP);
                context.startService(stopService);
            }
        }
    }
}
