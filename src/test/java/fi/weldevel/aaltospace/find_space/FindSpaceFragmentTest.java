package fi.weldevel.aaltospace.find_space;

import static fi.weldevel.aaltospace.AppTestSupport.servers;
import static fi.weldevel.aaltospace.AppTestSupport.signIn;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.clickable;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.openSpace;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.shown;
import static fi.weldevel.aaltospace.room.facility.FacilityFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.facilities.FindSpaceCardAdapter;
import fi.weldevel.aaltospace.map.FenrelioMapFragment;
import fi.weldevel.aaltospace.models.FacilityUsageType;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

/** Find a space (tab 0): filters, search, result cards per building, card → space detail → reserve, card → map. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FindSpaceFragmentTest {

    private static final ZoneId ZONE = ZoneId.systemDefault();
    /** The seed's holidays (MM-dd) on which some building is closed. */
    private static final Set<MonthDay> HOLIDAYS = Set.of(MonthDay.of(12, 24), MonthDay.of(12, 25), MonthDay.of(12, 26), MonthDay.of(1, 1));

    private Backend backend;

    /** Noon today for the app (Joda) and the backend; the staff member on find space with the filters loaded. */
    private View findSpace(String identity) {
        backend = servers().state();
        AppTestSupport.atNoon(backend);
        MainActivity main = signIn("+358401110002", identity);
        View find = waitFor(() -> shown(main, FindSpaceFragment.class)).requireView();
        waitFor(() -> find.findViewById(R.id.makeSearchButton).hasOnClickListeners());
        return find;
    }

    @Test
    // At xxhdpi a section's row (56dp) is taller than its label's text, as on a phone.
    @Config(qualifiers = "xxhdpi")
    public void filtersSearchCardsPerBuildingAndCardToDetailAndReserve() {
        View find = findSpace("Staff");
        MainActivity main = (MainActivity) find.getContext();
        // A weekday two or more days ahead (every building open, no seeded reservation then), at noon.
        LocalDate day = LocalDate.now().plusDays(2);
        while (day.getDayOfWeek().getValue() > 5 || HOLIDAYS.contains(MonthDay.from(day))) day = day.plusDays(1);
        DatePickerDialog picker = openCalendar(find);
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sections' transitions
        // Only the open section (space type) shows its content; the closed ones show their label, value and icon only.
        assertTrue(find.findViewById(R.id.room_type_content).getHeight() > 0);
        for (int closed : new int[] {R.id.starts_content, R.id.duration_content, R.id.people_content}) {
            assertEquals(0, find.findViewById(closed).getHeight());
        }
        find.findViewById(R.id.typeGroup).performClick();
        AppTestSupport.idle();
        find.findViewById(R.id.featureBoard).performClick();
        AppTestSupport.idle();
        assertEquals("8", text(find, R.id.peopleValue));
        assertEquals("2", text(find, R.id.roomTypeValue));
        assertEquals("12:00 " + date, text(find, R.id.startsValue));
        // The seed's group rooms with a board and 8 seats or more (U101, A102, L110 are smaller; L210, K201 have no board).
        assertEquals(Map.of("Learning Centre", List.of("A301"), "Main Building", List.of("U201")), search(find));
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

        // Back on the results, the other card's map button shows the map tab.
        main.onBackPressed();
        waitFor(() -> clickable(find, "Project Room A301")).findViewById(R.id.mapButton).performClick();
        waitFor(() -> shown(main, FenrelioMapFragment.class));
    }

    /**
     * Time of day, type and features: at 22:00 only the building open round the clock has rooms; a
     * type replaces the one chosen before (office: the whole day, no duration or people to pick);
     * features add up, each one required.
     */
    @Test
    public void timeOfDayTypeOneAtATimeAndFeaturesAddUp() {
        View find = findSpace("Staff");
        pickTime(find, 22);
        assertEquals("Today 22:00", text(find, R.id.startsValue));
        assertEquals(Map.of("Learning Centre", List.of("A101", "A102", "A201", "A301")), search(find));

        find.findViewById(R.id.typeGroup).performClick();
        AppTestSupport.idle();
        assertEquals(Map.of("Learning Centre", List.of("A102", "A301")), search(find));
        find.findViewById(R.id.typeSilent).performClick();
        AppTestSupport.idle();
        assertTrue(!((CompoundButton) find.findViewById(R.id.typeGroup)).isChecked());
        assertEquals(Map.of("Learning Centre", List.of("A201")), search(find));

        find.findViewById(R.id.typeOffice).performClick();
        AppTestSupport.idle();
        assertTrue(!((CompoundButton) find.findViewById(R.id.typeSilent)).isChecked());
        assertEquals(find.getContext().getString(R.string.office_whole_day), text(find, R.id.durationValue));
        assertTrue(!find.findViewById(R.id.durationSpinner).isEnabled() && !find.findViewById(R.id.peopleSpinner).isEnabled());
        find.findViewById(R.id.typeOffice).performClick();
        AppTestSupport.idle();
        assertEquals(find.getContext().getString(R.string.n_mins, 60), text(find, R.id.durationValue));
        assertTrue(find.findViewById(R.id.durationSpinner).isEnabled() && find.findViewById(R.id.peopleSpinner).isEnabled());

        find.findViewById(R.id.featureBoard).performClick();
        AppTestSupport.idle();
        assertEquals(Map.of("Learning Centre", List.of("A102", "A301")), search(find));
        find.findViewById(R.id.featureSpeakers).performClick();
        AppTestSupport.idle();
        assertEquals("2", text(find, R.id.roomTypeValue));
        assertEquals(Map.of("Learning Centre", List.of("A301")), search(find));
    }

    /**
     * A day ahead: tomorrow keeps the time; the calendar offers today up to the identity's last
     * allowed day, and cancelling it keeps the day. The duration sets the window a room must be
     * free for (the seed's tomorrow 12:00-14:00 booking fills A102).
     */
    @Test
    public void dayAheadAndDurationWindow() {
        View find = findSpace("Staff");
        MainActivity main = (MainActivity) find.getContext();
        find.findViewById(R.id.startsTomorrow).performClick();
        AppTestSupport.idle();
        assertEquals("Tomorrow 12:00", text(find, R.id.startsValue));

        DatePickerDialog picker = openCalendar(find);
        LocalDate last = LocalDate.now();
        for (int weekdays = 20; weekdays > 0; ) {
            last = last.plusDays(1);
            if (last.getDayOfWeek().getValue() <= 5) weekdays--;
        }
        assertEquals(LocalDate.now(), LocalDate.ofInstant(picker.getMinDate().toInstant(), ZONE));
        assertEquals(last, LocalDate.ofInstant(picker.getMaxDate().toInstant(), ZONE));
        picker.getDialog().cancel();
        AppTestSupport.idle();
        assertTrue(((CompoundButton) find.findViewById(R.id.startsTomorrow)).isChecked());

        pickTime(find, 10);
        assertEquals("Tomorrow 10:00", text(find, R.id.startsValue));
        find.findViewById(R.id.duration).performClick();
        for (int i = 0; i < 3; i++) {
            find.findViewById(R.id.durationSpinner).findViewById(R.id.incrementValue).performClick();
            AppTestSupport.idle();
        }
        assertEquals(main.getString(R.string.n_mins, 150), text(find, R.id.durationValue));
        assertEquals(List.of("A101", "A201", "A301"), search(find).get("Learning Centre"));
        find.findViewById(R.id.durationSpinner).findViewById(R.id.decrementValue).performClick();
        AppTestSupport.idle();
        assertEquals(List.of("A101", "A102", "A201", "A301"), search(find).get("Learning Centre"));
    }

    /**
     * The identity sets the limits: a coworking identity starts at 4 people, may pick up to its 12,
     * sees no office type; clearing after a search brings the defaults back and empties the results.
     */
    @Test
    public void identityLimitsAndClearingFilters() {
        View find = findSpace("Coworking");
        assertEquals(View.GONE, find.findViewById(R.id.typeOffice).getVisibility());
        assertEquals("4", text(find, R.id.peopleValue));
        View more = find.findViewById(R.id.peopleSpinner).findViewById(R.id.incrementValue);
        while (more.isEnabled()) {
            more.performClick();
            AppTestSupport.idle();
        }
        assertEquals("12", text(find, R.id.peopleValue));
        find.findViewById(R.id.typeShared).performClick();
        AppTestSupport.idle();
        pickTime(find, 22);
        assertEquals(Map.of("Learning Centre", List.of("A101")), search(find));

        find.findViewById(R.id.clearFiltersButton).performClick();
        AppTestSupport.idle();
        assertEquals("4", text(find, R.id.peopleValue));
        assertEquals(find.getContext().getString(R.string.any), text(find, R.id.roomTypeValue));
        assertEquals(Map.of(), results(find));
        assertEquals(View.GONE, find.findViewById(R.id.resultsCount).getVisibility());
    }

    /**
     * The favourites row: all favourites before a search ("no favourites yet" when none), after a
     * search only the favourites that match it ("none match" when the user has some), all again
     * once the filters are cleared.
     */
    @Test
    public void favouritesRowFollowsTheSearch() {
        View find = findSpace("Staff");
        MainActivity main = (MainActivity) find.getContext();
        waitFor(() -> find.findViewById(R.id.no_favorites_match).isShown());
        assertEquals(main.getString(R.string.no_favorites), text(find, R.id.no_favorites_match));
        assertEquals(main.getString(R.string.all_favorites), text(find, R.id.favorites_title));
        openSpace(main, "Project Room A301").requireView().findViewById(R.id.favoriteButton).performClick();
        waitFor(() -> backend.favourites("staff-tero").contains("R038/A301"));
        main.onBackPressed();

        find.findViewById(R.id.typeSilent).performClick();
        AppTestSupport.idle();
        search(find);
        waitFor(() -> main.getString(R.string.no_favorites_match).equals(text(find, R.id.no_favorites_match)));
        assertEquals(main.getString(R.string.favorites), text(find, R.id.favorites_title));
        find.findViewById(R.id.typeGroup).performClick();
        AppTestSupport.idle();
        search(find);
        waitFor(() -> List.of("A301").equals(favourites(find)));
        assertTrue(!find.findViewById(R.id.no_favorites_match).isShown());

        find.findViewById(R.id.clearFiltersButton).performClick();
        waitFor(() -> main.getString(R.string.all_favorites).equals(text(find, R.id.favorites_title)));
        assertEquals(List.of("A301"), favourites(find));
    }

    /** An office search asks for three hours from its start, also late in the evening (past midnight); other types their duration. */
    @Test
    public void officeSearchSpansThreeHours() {
        SearchQuery office = SearchQuery.Companion.withBuildings(List.of())
                .updateStartTime(new DateTime().withTime(22, 0, 0, 0)).updateTypes(FacilityUsageType.OFFICE, true);
        assertEquals("180", office.toQueryMap().get("session_length"));
        assertEquals("60", office.updateTypes(FacilityUsageType.OFFICE, false).toQueryMap().get("session_length"));
    }

    /** The calendar of the start day, opened by its button. */
    private static DatePickerDialog openCalendar(View find) {
        find.findViewById(R.id.startsCalendar).performClick();
        MainActivity main = (MainActivity) find.getContext();
        DatePickerDialog picker = waitFor(() -> (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag("date-picker-dialog"));
        waitFor(picker::getDialog);
        return picker;
    }

    /** The start time picked in the time dialog (the whole hour). */
    private static void pickTime(View find, int hour) {
        View time = find.findViewById(R.id.startsTime);
        (time.isShown() ? time : find.findViewById(R.id.startsTimeNow)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.hours_picker)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.minutes_picker)).setValue(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /** Searches with the filters set and waits for the results (see results). */
    private static Map<String, List<String>> search(View find) {
        View button = find.findViewById(R.id.makeSearchButton);
        button.performClick();
        waitFor(button::isEnabled);
        return results(find);
    }

    /** The spaces of the favourites row's cards. */
    private static List<String> favourites(View find) {
        ViewGroup wrapper = find.findViewById(R.id.favoritesWrapper);
        return wrapper.getChildCount() == 0 ? List.of() : spaces((FindSpaceResultList) wrapper.getChildAt(0));
    }

    private static List<String> spaces(FindSpaceResultList row) {
        FindSpaceCardAdapter cards = (FindSpaceCardAdapter) row.list.getAdapter();
        List<String> spaces = new ArrayList<>();
        for (int c = 0; c < cards.getItemCount(); c++) spaces.add(cards.findByPosition(c).getSpaceId());
        return spaces;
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
            rows.put(row.name.getText().toString(), spaces(row));
        }
        return rows;
    }
}
