/*
 * Receives push messages and token updates from Firebase Cloud Messaging and turns them into app
 * actions. onCreate fills the four injected fields from the application component, and the token
 * and message handlers rely on them. A new token is stored in the session store and, when a
 * session token exists, sent to the server, whose success reply marks it as sent. Each incoming
 * data message is routed by the key it carries. It becomes a facility update, a crisis
 * notification, a temperature acknowledgement broadcast or a reservation result, and a failed
 * reservation result shows a notification and sends two local broadcasts.
 */
package fi.weldevel.aaltospace.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.crisis.CrisisActivity;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Device;
import fi.weldevel.aaltospace.models.PushRegistrationPayload;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.RxUtils;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.Map;

import javax.inject.Inject;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class AaltoFcmMessagingService extends FirebaseMessagingService {

    /**
     * Channel ids passed to NotificationCompat.Builder for reservation failures and crisis alerts;
     * on Android 8 and later a notification is shown only if a channel with the matching id has
     * been created.
     */
    public static final String RESERVATION_CHANNEL_ID = "reservation";
    public static final String CRISIS_CHANNEL_ID = "crisis";

    private static final String TAG = AaltoFcmMessagingService.class.getName();

    @Inject
    IRealService service;

    @Inject
    DataProvider provider;

    @Inject
    DataStore dataStore;

    @Inject
    SessionStore sessionStore;

    /**
     * Holds the latest token registration; each new token overwrites the reference.
     */
    private Subscription subscription;

    /**
     * One parser is created in the constructor and reused for every JSON payload the message
     * handlers read.
     */
    private final JsonParser parser;

    public AaltoFcmMessagingService() {
        this.parser = new JsonParser();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection runs here, before any token or message callback, because those callbacks read
        // service, provider, dataStore and sessionStore.
        SpaceApplication.getAppComponent(getApplicationContext()).inject(this);
    }

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        handleToken(token);
    }

    /**
     * The new FCM token is saved in the session store; with a non-empty session token it is also
     * registered at once. getToken() must not be null, or length() throws.
     */
    private void handleToken(String token) {
        sessionStore.setFcmToken(token);
        if (sessionStore.getToken().length() > 0) {
            // The token is marked as sent only from the onSent callback, so a failed request
            // leaves the flag untouched and only logs the error.
            subscription = service.registerDevice(new PushRegistrationPayload(new Device(token))).subscribe(onSent(), onSendFailed());
        }
    }

    private Action1<JsonObject> onSent() {
        return new Action1<JsonObject>() {
            @Override
            public void call(JsonObject jsonObject) {
                sessionStore.setFcmTokenSent(true);
            }
        };
    }

    private Action1<Throwable> onSendFailed() {
        // Failures are recorded through ErrorLogger with this class's name as the tag.
        return e -> ErrorLogger.log(TAG, "Failed to send FCM token to server", e);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Keys are checked in a fixed order and only the first match is handled, so a message with
        // both title and status becomes a crisis notification and its status is ignored.
        Map data = remoteMessage.getData();

        Timber.d("Hello new push " + data.toString());

        if (data.get("updated_facility") != null) {
            handleUpdatedFacility(data);
        } else if (data.get("title") != null) {
            sendCrisisNotification(data);
        } else if (data.get("type") != null && data.get("type").toString().equals("facility_temperature_notification")) {
            handleTemperatureAck(data);
        } else if (data.get("status") != null) {
            handleReservationConfirmation(data);
        }
    }

    private void handleUpdatedFacility(Map<String, String> bundle) {
        // The value under updated_facility is itself a JSON string whose object holds another
        // updated_facility key, and that inner object is what the data provider receives; parsing
        // throws if the string is not a JSON object.
        String json = bundle.get("updated_facility");
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();

        provider.update(jsonObject.get("updated_facility").getAsJsonObject());

    }

    private void handleTemperatureAck(Map<String,String> bundle) {
        // Reads the facility_temperatures JSON; if it has no status field, nothing is broadcast.
        String json = bundle.get("facility_temperatures");
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        if (!jsonObject.has("status"))
            return;

        String status = jsonObject.get("status").getAsString();
        // Only a status of fail, in any case, counts as failure: FAIL gives false, while ok or any
        // other text gives true.
        boolean success = !status.equalsIgnoreCase("fail");
        // Notify the UI about the ACK with a broadcast
        Intent intent = new Intent("aircon-confirmation");
        intent.putExtra("success", success);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * FLAG_ONE_SHOT lets the pending intent be sent only once; from API 23 (VERSION_CODES.M)
     * FLAG_IMMUTABLE is added so the wrapped intent cannot be altered by whoever sends it.
     */
    private static int getPendingIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return PendingIntent.FLAG_ONE_SHOT;
        }
    }

    private void handleReservationConfirmation(Map<String, String> bundle) {
        Timber.d("Confirm reservation: " + bundle.toString());
        String status = bundle.get("status");

        // Refresh the identities
        provider.getIdentities(true).subscribe(RxUtils.noop(), RxUtils.error(TAG));

        // Only a status of failure, in any case, leads to the cleanup, notification and broadcasts
        // below; any other status ends after the refresh.
        if (status != null && status.equalsIgnoreCase("failure")) {
            // Remove the failed reservation from the DataStore
            if (bundle.get("reservation_id") != null) {
                // reservation_id must be a decimal integer, or parseInt throws
                // NumberFormatException and the notification and broadcasts below are skipped.
                int reservationId = Integer.parseInt(bundle.get("reservation_id"));
                dataStore.removeReservation(reservationId);
            }

            // Notify reservation result to the user
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), getPendingIntentFlag());
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, RESERVATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setContentTitle(getString(R.string.reservation_failed))
                    .setContentText(getString(R.string.reservation_couldnt_be_made))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Crisis notifications also use id 0, so whichever is posted later replaces the other
            // if it is still showing.
            notificationManager.notify(0, notificationBuilder.build());

            // Broadcast the reservation failure and hide the aircon controls
            Intent intent = new Intent("reservation-confirmation");
            bundle.containsKey("response_body");
            Intent intent2 = new Intent("aircon-controls-hide");
            // Both local broadcasts carry no extras: one reports the failed reservation, and the
            // other asks listeners to hide the aircon controls.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
        }
    }

    private void sendCrisisNotification(Map map) {
        // The title key selects this path, but message and link must also be present, because
        // toString on a missing value throws.
        String title = map.get("title").toString();
        String message = map.get("message").toString();
        String link = map.get("link").toString();

        // Tapping the notification opens CrisisActivity, built from the same title, message and
        // link.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                CrisisActivity.createCrisisActivityIntent(this, title, message, link), getPendingIntentFlag());
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        // Alarm category and maximum priority mark the alert as urgent; on Android 8 and later the
        // channel's importance applies instead of this priority.
        notificationBuilder = new NotificationCompat.Builder(this, CRISIS_CHANNEL_ID)
                .setSmallIcon(R.mipmap.notification_icon)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is shared with reservation failure notifications, so this replaces one still on
        // screen.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
