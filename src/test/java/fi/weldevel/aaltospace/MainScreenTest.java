package fi.weldevel.aaltospace;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.weldevel.aaltospace.feedback.GetHelpActivity;
import fi.weldevel.aaltospace.help.AccessibilityActivity;
import fi.weldevel.aaltospace.help.InfoActivity;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;
import fi.weldevel.aaltospace.login.LoginActivity;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.room.facility.FacilityFragmentTest;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivityTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenTest {

    /** Opens the drawer from the bottom bar and taps its item with this text; the screen it started, if any. */
    private static Intent drawerItem(MainActivity main, int text) {
        // The bottom bar ignores taps for half a second after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.bottom_bar_help).performClick();
        RecyclerView list = main.findViewById(R.id.nav_aalto_recycler_view);
        View item = await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppTestSupport.hasText(list.getChildAt(i), main.getString(text))) return list.getChildAt(i);
            }
            return null;
        });
        item.performClick();
        AppTestSupport.idle();
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null
                && String.valueOf(next.getAction()).endsWith("REQUEST_PERMISSIONS")) {
            // the main screen's permission request, not a screen of the app
        }
        return next;
    }

    private static boolean showsView(MainActivity main, int id) {
        return find(main.getWindow().getDecorView(), v -> v.getId() == id) != null;
    }

    /**
     * The main screen of a coworking user with two identities: the drawer header, the spaces
     * tab's badge (doors need a campus sign-in), each drawer item's screen, and sign out, which
     * unregisters the device, clears the session and returns to the login screen.
     */
    @Test
    public void drawerItemsOpenTheirScreensAndSignOutReturnsToLogin() {
        BackendServer backend = AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn("+358401110002", "Coworking");
        assertEquals(1, backend.state().pushRegistrations().size());

        assertTrue(await(() -> AppTestSupport.shows(main, "Startup Oy")));
        assertTrue(AppTestSupport.shows(main, "+358401110002"));
        assertTrue(AppTestSupport.shows(main, main.getString(R.string.version, "2.2.3", 286)));
        BadgeDrawable badge = ((BottomNavigationView) main.findViewById(R.id.bottom_bar)).getBadge(R.id.bottom_bar_spaces);
        assertTrue(badge.isVisible());
        assertEquals(ContextCompat.getColor(main, R.color.red), badge.getBackgroundColor());

        Intent rebirth = drawerItem(main, R.string.nav_item_switch_account);
        assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
        ArrayList<Intent> next = rebirth.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(IdentitySelectionActivity.class.getName(), next.get(0).getComponent().getClassName());

        drawerItem(main, R.string.reservations);
        assertTrue(await(() -> showsView(main, R.id.reservation_list)));
        drawerItem(main, R.string.favorites);
        assertTrue(await(() -> showsView(main, R.id.resultContainer)));
        assertEquals(GetHelpActivity.class.getName(), drawerItem(main, R.string.get_help).getComponent().getClassName());
        assertEquals(InfoActivity.class.getName(), drawerItem(main, R.string.info).getComponent().getClassName());
        assertEquals(main.getString(R.string.terms_and_conditions_url), drawerItem(main, R.string.terms_and_conditions).getDataString());
        assertEquals(AccessibilityActivity.class.getName(), drawerItem(main, R.string.accessibility).getComponent().getClassName());

        Intent login = drawerItem(main, R.string.sign_out);
        if (login == null) login = AppTestSupport.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("unauthorized", true));
        assertTrue(main.isFinishing());
        assertFalse(AppTestSupport.session(main).isValid());
        assertTrue(backend.state().pushRegistrations().isEmpty());
    }

    /** Fresh servers; the app (Joda) and the backend at noon today, so that a reservation made now is ongoing. */
    private static Backend serversAtNoon() {
        Backend backend = AppTestSupport.servers().state();
        AppTestSupport.atNoon(backend);
        return backend;
    }

    /** What the user reserved earlier (in the app, as that identity): an hour from {@code start}, with the session's token. */
    private static void reserve(MainActivity main, String identity, String spaceId, Instant start) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.HTTP_PORT + "/api/reservations").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", AppTestSupport.session(main).getTokenHeaderValue());
        c.setRequestProperty("Identity-id", identity);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"reservation\": {\"facility\": {\"buildingCode\": \"R038\", \"spaceId\": \"" + spaceId
                + "\"}, \"duration\": 60, \"persons\": 1, \"startTime\": \"" + start.atZone(ZoneId.systemDefault()).toOffsetDateTime() + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /**
     * The sheet of the reservation made now (app and backend at noon): its space id opens the
     * space, its cancel button cancels the reservation in the backend and hides the sheet.
     */
    @Test
    public void reservationSheetOpensTheSpaceAndCancelsTheReservation() {
        Backend backend = serversAtNoon();
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        ActivityController<MakeReservationActivity> screen = MakeReservationActivityTest.openFromFindSpace(main, "A201");
        screen.get().findViewById(R.id.make_reservation_button).performClick();
        await(() -> screen.get().isFinishing());
        Backend.Reservation made = backend.reservations().stream().filter(r -> r.identityId.equals("student-sanna")).findFirst().get();

        await(() -> showsView(main, R.id.cancel_reservation) && "A201".contentEquals(((TextView) main.findViewById(R.id.reserved_facility_id)).getText()));
        // the ongoing reservation's time left, from its timer
        await(() -> ((TextView) main.findViewById(R.id.reservation_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        main.findViewById(R.id.reserved_facility_id).performClick();
        FacilityFragment space = await(() -> FacilityFragmentTest.shown(main, FacilityFragment.class));
        assertTrue(await(() -> space.getView() != null && AppTestSupport.hasText(space.requireView(), "A201")));

        main.findViewById(R.id.cancel_reservation).performClick();
        await(() -> backend.reservation(made.id).cancelled);
        assertTrue(await(() -> main.findViewById(R.id.reservation_sheet).getVisibility() == View.GONE));
    }

    /**
     * With a reservation tomorrow (made earlier) and one made now, the sheet counts them; a tap
     * opens my reservations, which lists both.
     */
    @Test
    public void sheetOfSeveralReservationsOpensMyReservations() throws Exception {
        Backend backend = serversAtNoon();
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        reserve(main, "student-sanna", "A101", backend.clock.instant().plus(Duration.ofDays(1)));
        ActivityController<MakeReservationActivity> screen = MakeReservationActivityTest.openFromFindSpace(main, "A201");
        screen.get().findViewById(R.id.make_reservation_button).performClick();

        TextView count = await(() -> (TextView) find(main.getWindow().getDecorView(), v -> v.getId() == R.id.number_of_reservations));
        assertEquals(String.valueOf(backend.reservations().stream().filter(r -> r.identityId.equals("student-sanna")).count()),
                count.getText().toString());
        count.performClick();
        RecyclerView list = await(() -> (RecyclerView) find(main.getWindow().getDecorView(), v -> v.getId() == R.id.reservation_list));
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
    }

    /** A room link (a VIEW intent the manifest routes to the main screen) opens that space. */
    @Test
    public void roomLinkOpensTheSpace() {
        AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://booking.example/space/60.18;24.82;R001;U101"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(main.getPackageName());
        ResolveInfo handler = main.getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);

        MainActivity linked = AppTestSupport.startMain(link.setClassName(main, handler.activityInfo.name));
        FacilityFragment space = await(() -> FacilityFragmentTest.shown(linked, FacilityFragment.class));
        assertTrue(await(() -> space.getView() != null && AppTestSupport.hasText(space.requireView(), "Study Room U101")));
    }

    /**
     * The first main screen after sign-in says which group the user is signed in as; "more
     * info" explains the phone number sign-in and opens the ID card page of the backend. Once only.
     */
    @Test
    public void authenticatedAsDialogOnceWithMoreInfo() throws Exception {
        AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        String signedInAs = main.getString(R.string.you_are_now_authorized_as, "STUDENT");
        AppTestSupport.dialogSaying(signedInAs).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        AppTestSupport.dialogSaying(main.getString(R.string.we_are_using_phone_number_based_auth)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        Intent page = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(page.getAction())) page = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.idcard_url), page.getDataString());
        HttpURLConnection c = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        assertEquals(200, c.getResponseCode());

        MainActivity again = AppTestSupport.startMain(main.getIntent());
        assertTrue(await(() -> AppTestSupport.shows(again, "School of Science")));
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> AppTestSupport.hasText(d.getWindow().getDecorView(), signedInAs)).count());
    }
}
