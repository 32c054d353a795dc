/*
 * Builds and posts the ongoing notification shown while the asset gateway service runs. Its text
 * and actions depend on whether the required permissions are granted. Every call to
 * getNotification or showNotification rebuilds the notification. Its pending intent opens
 * PermissionActivity with the list of missing permissions from PermissionUtils. On Android O and
 * later the notification uses the "asset_gateway" channel, which is created on each build; older
 * versions use NotificationCompat with a priority instead.
 */
package com.fenrelio.sdk.assettracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.utils.PermissionActivity;
import com.fenrelio.sdk.utils.internal.PermissionUtils;

class ServiceNotifier {
    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Holds only the most recent build; both public methods overwrite it before use.
     */
    private Notification notification;

    ServiceNotifier(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void buildNotification(boolean havePermissions) {
        PendingIntent pendingIntent;
        boolean requestPermission = !havePermissions;

        // The pending intent is built even when permissions are granted. FLAG_IMMUTABLE exists
        // only from Android M, so older versions use FLAG_ONE_SHOT, which lets the intent be sent
        // just once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, -1863641916,
                    permissionIntent(PermissionUtils.getMissingRequiredPermissions(context)),
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, -1863641916,
                    permissionIntent(PermissionUtils.getMissingRequiredPermissions(context)),
                    PendingIntent.FLAG_ONE_SHOT);
        }

        String contentText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentText = requestPermission ? "Needs permission to use device's location." : "Service running.";

            // On O and later, importance comes from the channel; IMPORTANCE_MAX is passed in as
            // the channel importance.
            Notification.Builder builder = new Notification.Builder(context, createNotificationChannel(NotificationManager.IMPORTANCE_MAX))
                    .setContentTitle("Fenrelio Asset Gateway")
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(context.getColor(R.color.notification_icon))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setOngoing(true);

            // The permission action is added only when permissions are missing; in that case the
            // notification body itself has no tap intent on this path.
            if (requestPermission) {
                builder.addAction(R.drawable.location_pointer, "GIVE PERMISSION", pendingIntent);
            }

            notification = builder.build();
        } else {
            // This text is applied only in the missing-permission branch below; otherwise "Service
            // running." replaces it.
            contentText = "Needs permission to use device's location.";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle("Fenrelio Asset Gateway")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(context.getResources().getColor(R.color.notification_icon))
                    .setOngoing(true);

            // Before O, a missing permission makes both a tap on the notification and its action
            // button open PermissionActivity, at high priority.
            if (requestPermission) {
                builder.setContentIntent(pendingIntent);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setContentText(contentText);
                builder.addAction(R.drawable.location_pointer, "GIVE PERMISSIONS", pendingIntent);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setContentText("Service running.");
            }

            notification = builder.build();
        }
    }

    Notification getNotification(boolean havePermissions) {
        buildNotification(havePermissions);
        return notification;
    }

    void showNotification(boolean havePermissions) {
        buildNotification(havePermissions);
        // A fixed id means repeated calls replace the same notification instead of stacking new
        // ones.
        notificationManager.notify(2, notification);
    }

    /**
     * Carries the missing permission names as a string array extra. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from outside any activity.
     */
    private Intent permissionIntent(String[] permissions) {
        return new Intent(context, PermissionActivity.class)
                .putExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS", permissions)
                .setAction("request_permissions")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Called only on O and later, where NotificationChannel exists. Re-creating an existing
     * channel id does not change its importance, so the argument matters only the first time. The
     * id is returned even if the manager lookup gives null.
     */
    private String createNotificationChannel(int priority) {
        String channelId = "asset_gateway";
        CharSequence channelName = "Fenrelio Asset Gateway";
        String channelDescription = "Asset Gateway Service. Scans asset beacons and sends data to server.";

        NotificationChannel channel = new NotificationChannel(channelId, channelName, priority);
        channel.setDescription(channelDescription);

        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        return channelId;
    }
}
