package fi.weldevel.aaltospace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.models.ReservationPayload;
import standin.backend.Backend;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReservationNotificationsTest {

    /**
     * An ongoing reservation shows its notification; five minutes before the end the alarm
     * posts the ending notification, whose Extend lengthens the reservation on the backend; the
     * ongoing notification's Cancel cancels it there and the
     * ending alarm with it.
     */
    @Test
    public void ongoingReservationNotificationsExtendAndCancel() throws Exception {
        BackendServer backend = AppTestSupport.servers();
        // At noon R038 is open and the hour fits the day.
        AppTestSupport.atNoon(backend.state());
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        Reservation reservation = reserveNow(main, "R038", "A101", 30);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification ongoing = shadowOf(notifications).getNotification(MainActivity.RESERVATION_NOTIFICATION_ID);
        assertEquals("Reservation A101", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cancel", ongoing.actions[0].title.toString());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (SystemClock.elapsedRealtime() + 25 * 60_000)) < 5_000);

        alarm.operation.send();
        AppTestSupport.idle();
        Notification ending = shadowOf(notifications).getNotification(MainActivity.RESERVATION_NOTIFICATION_ID);
        assertEquals("Your reservation ends in 5 minutes.", ending.extras.getString(Notification.EXTRA_TEXT));
        Instant end = backend.state().reservation(reservation.getId()).end;
        ending.actions[0].actionIntent.send();
        AppTestSupport.await(() -> backend.state().reservation(reservation.getId()).end.isAfter(end));
        assertEquals(end.plus(30, ChronoUnit.MINUTES), backend.state().reservation(reservation.getId()).end);
        AppTestSupport.await(() -> "Reservation extended by 30 minutes".equals(ShadowToast.getTextOfLatestToast()));
        // what the extension sets going (a reply still coming may store the reservations again) ends first
        AppTestSupport.settle();

        ongoing.actions[0].actionIntent.send();
        // The app's answer to the cancel: its reservation gone (the extended one too), then the checks.
        AppTestSupport.await(() -> !main.dataStore.hasReservations());
        assertTrue(backend.state().reservation(reservation.getId()).cancelled);
        assertNull(shadowOf(notifications).getNotification(MainActivity.RESERVATION_NOTIFICATION_ID));
        assertNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    /** Reserves a space from now on as the reservation screen does: the server's answer goes to the data store. */
    static Reservation reserveNow(MainActivity main, String building, String spaceId, int minutes) {
        DataProvider provider = ReflectionHelpers.getField(main.presenter, "provider");
        AtomicReference<List<Facility>> facilities = new AtomicReference<>();
        provider.getFloorsHashMap(building).subscribe(facilities::set);
        Facility facility = AppTestSupport.await(facilities::get).stream().filter(f -> f.getSpaceId().equals(spaceId)).findFirst().get();
        AtomicReference<Reservation> made = new AtomicReference<>();
        provider.makeReservation(new ReservationPayload(facility, minutes, 1, false, false)).subscribe(made::set);
        Reservation reservation = AppTestSupport.await(made::get);
        main.dataStore.addReservation(reservation);
        AppTestSupport.idle();
        return reservation;
    }
}
