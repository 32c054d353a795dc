package fi.weldevel.aaltospace.room.facility;

import static fi.weldevel.aaltospace.AppTestSupport.servers;
import static fi.weldevel.aaltospace.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.BuildConfig;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;

import java.time.Duration;
import java.util.function.Supplier;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

/** The space detail, reached from find space; favourite (on and off again), rating and air-con reach the backend. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FacilityFragmentTest {

    @Test
    public void favouriteRateAndAirConReachTheBackend() {
        Backend backend = servers().state();
        AppTestSupport.atNoon(backend);
        MainActivity main = signIn("+358401110002", "Staff");
        View detail = openSpace(main, "Project Room A301").requireView();

        detail.findViewById(R.id.favoriteButton).performClick();
        waitFor(() -> backend.favourites("staff-tero").contains("R038/A301"));
        assertEquals(main.getString(R.string.remove_from_favorites), ((TextView) detail.findViewById(R.id.favoriteFacilityLabel)).getText().toString());
        waitFor(() -> detail.findViewById(R.id.favoriteButton).isSelected());
        detail.findViewById(R.id.favoriteButton).performClick();
        waitFor(() -> !backend.favourites("staff-tero").contains("R038/A301"));
        assertEquals(main.getString(R.string.add_to_favorites), ((TextView) detail.findViewById(R.id.favoriteFacilityLabel)).getText().toString());

        detail.findViewById(R.id.rateButton).performClick();
        RatingDialog rating = waitFor(() -> (RatingDialog) main.getSupportFragmentManager().findFragmentByTag("rating_fragment"));
        ((MaterialRatingBar) waitFor(rating::getDialog).findViewById(R.id.ratingStars)).setRating(4f);
        waitFor(() -> Integer.valueOf(4).equals(backend.rating("R038", "A301", "staff-tero")));
        waitFor(() -> AppTestSupport.shows(main, main.getString(R.string.rating_success)));

        detail.findViewById(R.id.reserveButton).performClick();
        Intent reserve = shadowOf(main).getNextStartedActivityForResult().intent;
        MakeReservationActivity reservation = Robolectric.buildActivity(MakeReservationActivity.class, reserve).setup().get();
        waitFor(() -> reservation.findViewById(R.id.make_reservation_button).isEnabled());
        reservation.findViewById(R.id.make_reservation_button).performClick();
        waitFor(reservation::isFinishing);
        waitFor(() -> detail.findViewById(R.id.temperatureItem).isShown());
        detail.findViewById(R.id.incrementTemperature).performClick();
        Backend.TemperatureRequest request = waitFor(() -> backend.temperatureRequests().stream().findFirst().orElse(null));
        assertEquals("A301", request.spaceId());
        assertEquals(1, request.temperature());
    }

    /** A chargeable space (the project room for the coworking identity): its prices in euros, VAT and the pricing info. */
    @Test
    public void chargeableSpaceShowsItsPricesAndPricingInfo() {
        AppTestSupport.atNoon(servers().state());
        MainActivity main = signIn("+358401110002", "Coworking");
        View detail = openSpace(main, "Project Room A301").requireView();
        waitFor(() -> detail.findViewById(R.id.facilityPricingWrapper).isShown());
        assertEquals("20,00 €", text(detail, R.id.hourlyPrice));
        assertEquals("100,00 €", text(detail, R.id.dailyPrice));
        assertEquals("+ VAT 24%*", text(detail, R.id.vatIndication));

        detail.findViewById(R.id.pricingItemHeader).performClick();
        AlertDialog info = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(main.getString(R.string.pricing_info_message, BuildConfig.REFUND_WINDOW_HOURS),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        assertTrue(!detail.findViewById(R.id.pricingItemHeader).isEnabled());
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent page = waitFor(() -> {
            Intent next;
            while ((next = shadowOf(main).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(next.getAction())) { }
            return next;
        });
        assertEquals(BuildConfig.PAYMENT_INFO_PAGE, page.getDataString());
        waitFor(() -> detail.findViewById(R.id.pricingItemHeader).isEnabled());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    /** Find space (the first tab): search with the filters as they are (once they have loaded), then tap the named space's card. */
    public static FacilityFragment openSpace(MainActivity main, String name) {
        View search = main.findViewById(R.id.makeSearchButton);
        waitFor(() -> {
            // the button is disabled while the filters load
            if (search.isEnabled() && !main.findViewById(R.id.resultsCount).isShown()) search.performClick();
            View card = clickable(main.getWindow().getDecorView(), name);
            if (card == null) swipe(main.getWindow().getDecorView());
            return card;
        }).performClick();
        FacilityFragment detail = waitFor(() -> shown(main, FacilityFragment.class));
        waitFor(() -> detail.getView() != null && detail.requireView().findViewById(R.id.rateButton).hasOnClickListeners());
        assertTrue(AppTestSupport.hasText(detail.requireView(), name));
        return detail;
    }

    /** Swipes the result rows on screen along, as a user looking for a card does. */
    private static void swipe(View view) {
        if (view instanceof RecyclerView && view.isShown()) ((RecyclerView) view).scrollBy(200, 0);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) swipe(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The fragment of this type on screen, else null. */
    public static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        }
        return null;
    }

    /** The view a tap on the shown text reaches (the text's nearest ancestor with a click listener), else null. */
    public static View clickable(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the main looper and its frames run (layout included) until the value is there. */
    public static <T> T waitFor(Supplier<T> value) {
        return AppTestSupport.await(value, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)));
    }
}
