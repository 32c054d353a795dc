package fi.weldevel.aaltospace.find_space;

import static fi.weldevel.aaltospace.AppTestSupport.servers;
import static fi.weldevel.aaltospace.AppTestSupport.signIn;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.clickable;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.shown;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.facilities.FindSpaceCardAdapter;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.backend.Backend;

/** A8: find a space (tab 0): filters, search, result cards per building, card → space detail → reserve. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FindSpaceFragmentTest {

    private static final ZoneId ZONE = ZoneId.systemDefault();
    /** The seed's holidays (MM-dd) on which some building is closed. */
    private static final Set<MonthDay> HOLIDAYS = Set.of(MonthDay.of(12, 24), MonthDay.of(12, 25), MonthDay.of(12, 26), MonthDay.of(1, 1));

    private Backend backend;

    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Noon today for the app (Joda) and the backend; the staff member on find space with the filters loaded. */
    private View findSpace(String identity) {
        backend = servers().state();
        Instant noon = LocalDate.now().atTime(12, 0).atZone(ZONE).toInstant();
        DateTimeUtils.setCurrentMillisFixed(noon.toEpochMilli());
        backend.clock = Clock.fixed(noon, ZONE);
        MainActivity main = signIn("+358401110002", identity);
        View find = waitFor(() -> shown(main, FindSpaceFragment.class)).requireView();
        waitFor(() -> find.findViewById(R.id.makeSearchButton).hasOnClickListeners());
        return find;
    }

    @Test
    public void filtersSearchCardsPerBuildingAndCardToDetailAndReserve() {
        View find = findSpace("Staff");
        MainActivity main = (MainActivity) find.getContext();
        // A weekday two or more days ahead (every building open, no seeded reservation then), at noon.
        LocalDate day = LocalDate.now().plusDays(2);
        while (day.getDayOfWeek().getValue() > 5 || HOLIDAYS.contains(MonthDay.from(day))) day = day.plusDays(1);
        find.findViewById(R.id.startsCalendar).performClick();
        DatePickerDialog picker = waitFor(() -> (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag("date-picker-dialog"));
        waitFor(() -> picker.getDialog() != null);
        picker.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        String date = day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        waitFor(() -> date.equals(text(find, R.id.startsCalendar)));

        // 8 people, a group room with a board.
        find.findViewById(R.id.people).performClick();
        for (int i = 1; i < 8; i++) {
            find.findViewById(R.id.peopleSpinner).findViewById(R.id.incrementValue).performClick();
            AppTestSupport.idle();
        }
        find.findViewById(R.id.room_type).performClick();
        AppTestSupport.idle();
        find.findViewById(R.id.typeGroup).performClick();
        AppTestSupport.idle();
        find.findViewById(R.id.featureBoard).performClick();
        AppTestSupport.idle();
        assertEquals("8", text(find, R.id.peopleValue));
        assertEquals("2", text(find, R.id.roomTypeValue));
        assertEquals("12:00 " + date, text(find, R.id.startsValue));
        find.findViewById(R.id.makeSearchButton).performClick();
        waitFor(() -> find.findViewById(R.id.resultsCount).isShown());
        // The seed's group rooms with a board and 8 seats or more (U101, A102, L110 are smaller; L210, K201 have no board).
        assertEquals(Map.of("Learning Centre", List.of("A301"), "Main Building", List.of("U201")), results(find));
        assertEquals(main.getString(R.string.n_spaces_found, 2), text(find, R.id.resultsCount));

        clickable(find, "Meeting Room U201").performClick();
        FacilityFragment detail = waitFor(() -> shown(main, FacilityFragment.class));
        waitFor(() -> detail.getView() != null && detail.requireView().findViewById(R.id.reserveButton).hasOnClickListeners());
        assertTrue(AppTestSupport.hasText(detail.requireView(), "Meeting Room U201"));
        detail.requireView().findViewById(R.id.reserveButton).performClick();
        MakeReservationActivity reservation = Robolectric.buildActivity(MakeReservationActivity.class,
                AppTestSupport.awaitStarted(MakeReservationActivity.class)).setup().get();
        waitFor(() -> reservation.findViewById(R.id.make_reservation_button).isEnabled());
        reservation.findViewById(R.id.make_reservation_button).performClick();
        waitFor(reservation::isFinishing);
        // Reserved on the day and at the time searched, for the search's 60 minutes.
        Backend.Reservation made = backend.reservations().stream().filter(r -> r.identityId.equals("staff-tero")).findFirst().orElseThrow();
        assertEquals("R001/U201", made.buildingCode + "/" + made.spaceId);
        assertEquals(day.atTime(12, 0).atZone(ZONE).toInstant(), made.start);
        assertEquals(day.atTime(13, 0).atZone(ZONE).toInstant(), made.end);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The result rows on screen: building name → the spaces of its cards. */
    private static Map<String, List<String>> results(View find) {
        Map<String, List<String>> rows = new TreeMap<>();
        ViewGroup wrapper = find.findViewById(R.id.wrapper);
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            if (!(wrapper.getChildAt(i) instanceof FindSpaceResultList) || !wrapper.getChildAt(i).isShown()) continue;
            FindSpaceResultList row = (FindSpaceResultList) wrapper.getChildAt(i);
            FindSpaceCardAdapter cards = (FindSpaceCardAdapter) row.list.getAdapter();
            List<String> spaces = new ArrayList<>();
            for (int c = 0; c < cards.getItemCount(); c++) spaces.add(cards.findByPosition(c).getSpaceId());
            rows.put(row.name.getText().toString(), spaces);
        }
        return rows;
    }
}
