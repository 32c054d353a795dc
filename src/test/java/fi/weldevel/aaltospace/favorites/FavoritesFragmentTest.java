package fi.weldevel.aaltospace.favorites;

import static fi.weldevel.aaltospace.AppTestSupport.servers;
import static fi.weldevel.aaltospace.AppTestSupport.signIn;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.clickable;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.openSpace;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.shown;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivityKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.backend.Backend;

/** A space favourited in its detail is listed under Favourites (drawer); card → detail, reserve. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FavoritesFragmentTest {

    @Test
    public void favouritesPerBuildingOpenDetailAndReserve() {
        Backend backend = servers().state();
        AppTestSupport.atNoon(backend);
        MainActivity main = signIn("+358401110002", "Staff");
        openSpace(main, "Project Room A301").requireView().findViewById(R.id.favoriteButton).performClick();
        waitFor(() -> backend.favourites("staff-tero").contains("R038/A301"));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        waitFor(() -> clickable(main.getWindow().getDecorView(), main.getString(R.string.favorites))).performClick();
        View favourites = waitFor(() -> shown(main, FavoritesFragment.class)).requireView();
        waitFor(() -> AppTestSupport.hasText(favourites, "Project Room A301"));
        assertTrue(AppTestSupport.hasText(favourites, "Learning Centre"));

        View card = waitFor(() -> clickable(favourites, "Project Room A301"));
        card.findViewById(R.id.makeReservationButton).performClick();
        Intent reserve = AppTestSupport.awaitStarted(MakeReservationActivity.class);
        assertEquals("A301", reserve.<BaseFacility>getParcelableExtra(MakeReservationActivityKt.FACILITY).getSpaceId());

        card.performClick();
        FacilityFragment detail = waitFor(() -> shown(main, FacilityFragment.class));
        waitFor(() -> AppTestSupport.hasText(detail.requireView(), "Project Room A301"));
    }
}
