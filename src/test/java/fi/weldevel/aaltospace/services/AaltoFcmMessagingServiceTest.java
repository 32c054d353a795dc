package fi.weldevel.aaltospace.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.db.RoomReservation;
import fi.weldevel.aaltospace.models.Facility;
import standin.backend.BackendServer;

/** The push branches of AaltoFcmMessagingService, each message delivered as FCM delivers it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AaltoFcmMessagingServiceTest {

    private AaltoFcmMessagingService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        BackendServer.start();
        service = Robolectric.buildService(AaltoFcmMessagingService.class).create().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("aircon-confirmation");
        filter.addAction("reservation-confirmation");
        filter.addAction("aircon-controls-hide");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** A new FCM token of a signed-in user is kept and registered with the backend. */
    @Test
    public void newTokenIsRegisteredWithTheBackend() {
        BackendServer backend = AppTestSupport.servers();
        AppTestSupport.signIn("+358401110001", "Student");
        service = Robolectric.buildService(AaltoFcmMessagingService.class).create().get();

        service.onNewToken("fcm-token-2");

        AppTestSupport.await(() -> backend.state().pushRegistrations().stream()
                .anyMatch(p -> p.userId().equals("u1") && p.fcmId().equals("fcm-token-2")));
        assertEquals("fcm-token-2", service.sessionStore.getFcmToken());
        assertTrue(service.sessionStore.hasSentFcmToken());
    }

    @Test
    public void facilityUpdatePatchesTheCachedFacility() {
        service.provider.update("R001", new ArrayList<>(Collections.singletonList(Facility.Companion.mock())));
        List<String> refreshed = new ArrayList<>();
        service.provider.refreshSubject().subscribe(refreshed::add);

        push("updated_facility", "{\"updated_facility\":{\"buildingCode\":\"R001\",\"spaceType\":\"Test Space 1\",\"spaceId\":\"U599\","
                + "\"free_seats\":0,\"reservation_status\":{\"now\":\"booked\"}}}");

        Facility facility = service.provider.getFloorsHashMap("R001").toBlocking().first().get(0);
        assertEquals(0, (int) facility.getFreeSeats());
        assertEquals(Facility.BOOKED, facility.getStatus());
        assertEquals(Collections.singletonList("U599"), refreshed);
    }

    @Test
    public void airConAcknowledgementTellsSuccessUnlessFail() {
        push("type", "facility_temperature_notification", "facility_temperatures", "{\"status\":\"FAIL\"}");
        push("type", "facility_temperature_notification", "facility_temperatures", "{\"status\":\"ok\"}");
        push("type", "facility_temperature_notification", "facility_temperatures", "{}");

        assertEquals(2, broadcasts.size());
        assertFalse(broadcasts.get(0).getBooleanExtra("success", true));
        assertTrue(broadcasts.get(1).getBooleanExtra("success", false));
    }

    @Test
    public void failedReservationIsRemovedAndReported() {
        service.sessionStore.setIdentityId("student-sanna");
        service.sessionStore.addRoomReservation(new RoomReservation(null, 7, DateTime.now(), DateTime.now().plusHours(1),
                "U101", "R001", false, "adhoc", false, false, ""));

        push("status", "success", "reservation_id", "7");
        assertTrue(broadcasts.isEmpty());
        assertEquals(7, service.sessionStore.findReservationById(7).getReservationId());

        push("status", "failure", "reservation_id", "7");
        assertNull(service.sessionStore.findReservationById(7));
        assertEquals("reservation-confirmation", broadcasts.get(0).getAction());
        assertEquals("aircon-controls-hide", broadcasts.get(1).getAction());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(AaltoFcmMessagingService.RESERVATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("Reservation failed", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
