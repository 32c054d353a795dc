package fi.weldevel.aaltospace.room.facility.reservations;

import static fi.weldevel.aaltospace.AppTestSupport.atNoon;
import static fi.weldevel.aaltospace.AppTestSupport.hasText;
import static fi.weldevel.aaltospace.AppTestSupport.servers;
import static fi.weldevel.aaltospace.AppTestSupport.signIn;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.openSpace;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.shown;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.utils.DateTimeHelpers;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.backend.Backend;

/** From the space detail, the space's reservations under their dates. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FacilityReservationsFragmentTest {

    @Test
    public void reservationsOfTheSpaceUnderTheirDate() {
        Backend backend = servers().state();
        atNoon(backend);
        MainActivity main = signIn("+358401110002", "Staff");
        openSpace(main, "Shared Space A101").requireView().findViewById(R.id.availabilityItem).performClick();
        View list = waitFor(() -> shown(main, FacilityReservationsFragment.class)).requireView();

        Backend.Reservation booked = backend.reservations().stream().filter(r -> r.spaceId.equals("A101")).findFirst().get();
        assertTrue(waitFor(() -> hasText(list, booked.title)));
        assertTrue(hasText(list, DateTimeHelpers.DATE_FORMATTER.format(Date.from(booked.start))));
        assertTrue(list.findViewById(R.id.reservationsHeader).isShown());
    }
}
