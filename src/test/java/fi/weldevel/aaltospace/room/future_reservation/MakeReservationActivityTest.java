package fi.weldevel.aaltospace.room.future_reservation;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.views.ReservationSheet;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;
import standin.backend.BackendServer;

/** Making a reservation, from a find-a-space result card, and the rules the screen checks. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MakeReservationActivityTest {

    private BackendServer backend;

    @Before
    public void servers() {
        backend = AppTestSupport.servers();
        AppTestSupport.atNoon(backend.state());
    }

    /** The reservation screen for a space, from the reserve button of its card in the find-a-space results (tab 0). */
    public static ActivityController<MakeReservationActivity> openFromFindSpace(MainActivity main, String spaceId) {
        View search = main.findViewById(R.id.makeSearchButton);
        View reserve = await(() -> {
            // Searches once the screen has its filters (the button is disabled while it loads) and until results show.
            if (search.isEnabled() && !main.findViewById(R.id.resultsCount).isShown()) search.performClick();
            View card = find(main.getWindow().getDecorView(), v -> v instanceof TextView && v.getId() == R.id.facility_code
                    && spaceId.contentEquals(((TextView) v).getText()));
            while (card != null && card.findViewById(R.id.makeReservationButton) == null) card = (View) card.getParent();
            return card == null ? null : card.findViewById(R.id.makeReservationButton);
        });
        reserve.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        ActivityController<MakeReservationActivity> screen = Robolectric.buildActivity(MakeReservationActivity.class, started.intent).setup();
        MakeReservationViewModel model = viewModel(screen.get());
        await(() -> screen.get().findViewById(R.id.make_reservation_button).isEnabled()
                && model.getStateOutput().getValue().getFullFacility() != null);
        AppTestSupport.settle();
        return screen;
    }

    public static MakeReservationViewModel viewModel(MakeReservationActivity screen) {
        return new androidx.lifecycle.ViewModelProvider(screen).get(MakeReservationViewModel.class);
    }

    /** The first view, depth first, that the test accepts; the screen is laid out wide enough to hold every card. */
    public static View find(View root, java.util.function.Predicate<View> test) {
        root.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 8000, 8000);
        return findIn(root, test);
    }

    private static View findIn(View view, java.util.function.Predicate<View> test) {
        if (view.isShown() && test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findIn(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<Backend.Reservation> reservationsOf(String identity) {
        return backend.state().reservations().stream().filter(r -> r.identityId.equals(identity)).collect(Collectors.toList());
    }

    @Test
    public void reservingAFreeSpaceStoresItAndShowsItInTheSheet() {
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        ActivityController<MakeReservationActivity> screen = openFromFindSpace(main, "A201");
        assertEquals(View.GONE, screen.get().findViewById(R.id.reservation_price).getVisibility());

        screen.get().findViewById(R.id.make_reservation_button).performClick();
        await(() -> screen.get().isFinishing());

        List<Backend.Reservation> made = reservationsOf("student-sanna");
        assertEquals(1, made.size());
        assertEquals("A201", made.get(0).spaceId);
        assertNull(made.get(0).paymentStatus);
        Reservation result = shadowOf(screen.get()).getResultIntent().getParcelableExtra(MakeReservationActivityKt.RESERVATION);
        assertEquals(made.get(0).id, result.getId());
        ReservationSheet sheet = main.findViewById(R.id.reservation_sheet);
        assertEquals("A201", await(() -> "A201".equals(sheet.getFacilityId()) ? sheet.getFacilityId() : null));
        assertEquals(View.VISIBLE, sheet.getVisibility());
    }

    /**
     * The checks made before asking the backend: a clash with the user's own reservation, and the
     * quota of ongoing reservations (a student has one); a refused selection is cleared and sends nothing.
     */
    @Test
    public void ownOverlapAndQuotaAreRefusedOnTheScreen() {
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        ActivityController<MakeReservationActivity> first = openFromFindSpace(main, "A201");
        first.get().findViewById(R.id.make_reservation_button).performClick();
        await(() -> first.get().isFinishing());

        // The same space again: the selection overlaps the user's own reservation.
        ActivityController<MakeReservationActivity> again = openFromFindSpace(main, "A201");
        String overlap = again.get().getString(R.string.cannot_overlap_your_reservations);
        assertEquals(overlap, await(() -> overlap.equals(ShadowToast.getTextOfLatestToast()) ? overlap : null));
        assertEquals("", ((TextView) again.get().findViewById(R.id.reservation_time)).getText().toString());

        // Another space at the same time: one ongoing reservation is all a student may hold.
        ActivityController<MakeReservationActivity> other = openFromFindSpace(main, "A101");
        String quota = other.get().getString(R.string.cannot_reserve_too_many_adhoc_reservations);
        assertEquals(quota, await(() -> quota.equals(ShadowToast.getTextOfLatestToast()) ? quota : null));
        other.get().findViewById(R.id.make_reservation_button).performClick();
        AppTestSupport.idle();
        assertFalse(other.get().isFinishing());
        assertEquals(1, reservationsOf("student-sanna").size());
        assertNull(viewModel(other.get()).getStateOutput().getValue().getStart());
    }
}
