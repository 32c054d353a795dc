package fi.weldevel.aaltospace.room;

import static fi.weldevel.aaltospace.AppTestSupport.servers;
import static fi.weldevel.aaltospace.AppTestSupport.signIn;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.openSpace;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.shown;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

/** The old room screen, reached from the space detail: reservation calendar, low rating → feedback composer, reserve → temperature control. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RoomFragmentTest {

    @Test
    public void calendarAndLowRatingFeedback() {
        Backend backend = servers().state();
        // At noon a reservation made now starts now (on the quarter hour), so it is ongoing.
        AppTestSupport.atNoon(backend);
        MainActivity main = signIn("+358401110002", "Staff");
        openSpace(main, "Shared Space A101").requireView().findViewById(R.id.roomDetailsButton).performClick();
        RoomFragment room = waitFor(() -> shown(main, RoomFragment.class));
        View view = room.requireView();
        waitFor(() -> view.findViewById(R.id.reservation_calendar).isShown());
        waitFor(() -> AppTestSupport.hasText(view, "Shared Space A101"));
        assertTrue(view.findViewById(R.id.calendar_title).isShown());

        View stars = view.findViewById(R.id.rating_bar);
        float x = stars.getPaddingLeft() + (stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight()) * 0.15f;
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, stars.getHeight() / 2f, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, stars.getHeight() / 2f, 0));
        android.app.Dialog prompt = waitFor(ShadowDialog::getLatestDialog);
        assertTrue(AppTestSupport.hasText(prompt.getWindow().getDecorView(), main.getString(R.string.feedback_dialog_text)));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(Intercom.client().getComposedMessages()
                .contains(main.getString(R.string.initial_intercom_feedback, "Shared Space A101", "A101", "R038")));
        waitFor(() -> Integer.valueOf(1).equals(backend.rating("R038", "A101", "staff-tero")));

        // Back to find space; the adjustable project room, reserved from this screen, shows the temperature control.
        main.onBackPressed();
        main.onBackPressed();
        openSpace(main, "Project Room A301").requireView().findViewById(R.id.roomDetailsButton).performClick();
        View adjustable = waitFor(() -> shown(main, RoomFragment.class)).requireView();
        waitFor(() -> adjustable.findViewById(R.id.make_future_reservation_button).isShown());
        // As a user, once the screen shows the space it loaded (the button's reservation is for that space).
        waitFor(() -> AppTestSupport.hasText(adjustable, "Project Room A301"));
        adjustable.findViewById(R.id.make_future_reservation_button).performClick();
        MakeReservationActivity reservation = Robolectric.buildActivity(MakeReservationActivity.class,
                AppTestSupport.awaitStarted(MakeReservationActivity.class)).setup().get();
        waitFor(() -> reservation.findViewById(R.id.make_reservation_button).isEnabled());
        AppTestSupport.settle();
        reservation.findViewById(R.id.make_reservation_button).performClick();
        waitFor(reservation::isFinishing);
        waitFor(() -> adjustable.findViewById(R.id.radio_temp_warmer) != null && adjustable.findViewById(R.id.radio_temp_warmer).isShown());
        adjustable.findViewById(R.id.radio_temp_warmer).performClick();
        Backend.TemperatureRequest request = waitFor(() -> backend.temperatureRequests().stream().findFirst().orElse(null));
        assertEquals("A301", request.spaceId());
        assertEquals(1, request.temperature());
    }
}
