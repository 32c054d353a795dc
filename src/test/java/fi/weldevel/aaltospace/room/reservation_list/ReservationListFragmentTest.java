package fi.weldevel.aaltospace.room.reservation_list;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;
import standin.backend.BackendServer;

/** My reservations, opened from the drawer: every identity's reservations, cancelling and the card actions. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReservationListFragmentTest {

    private BackendServer backend;
    private MainActivity main;

    @Before
    public void servers() {
        backend = AppTestSupport.servers();
    }

    /** What the user did earlier (in the app, as that identity): a request to the backend with the session's token. */
    private JsonObject call(String method, String path, String identity, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.HTTP_PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", AppTestSupport.session(main).getTokenHeaderValue());
        c.setRequestProperty("Identity-id", identity);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(method + " " + path + " " + c.getResponseCode(), c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A reservation in the 24-hour Learning Centre, starting `start` (null: now); payable ones are paid. */
    private int reserve(String identity, String spaceId, ZonedDateTime start, boolean payable) throws Exception {
        String startTime = start == null ? "" : ", \"startTime\": \"" + start.toOffsetDateTime() + "\"";
        JsonObject made = call("POST", "/api/reservations", identity, "{\"reservation\": {\"facility\": {\"buildingCode\": \"R038\", \"spaceId\": \""
                + spaceId + "\"}, \"duration\": 60, \"persons\": 1, \"payable\": " + payable + startTime + "}}");
        int id = made.getAsJsonObject("reservation").get("id").getAsInt();
        if (payable) {
            String tx = call("POST", "/api/payments", identity, "{\"reservation_id\": \"" + id + "\", \"amount\": \"2480\", \"customer_email\": \"t@campus.example\"}")
                    .get("transactionId").getAsString();
            call("PUT", "/api/payments/" + tx + "/process", identity, null);
        }
        return id;
    }

    private static ZonedDateTime tomorrowAt(int hour) {
        return LocalDate.now().plusDays(1).atTime(hour, 0).atZone(ZoneId.systemDefault());
    }

    /** Opens the drawer and its "Reservations" item and waits for the cards. */
    private void openReservations(int cards) {
        ((androidx.drawerlayout.widget.DrawerLayout) find(main.getWindow().getDecorView(),
                v -> v instanceof androidx.drawerlayout.widget.DrawerLayout)).openDrawer(androidx.core.view.GravityCompat.END, false);
        View item = await(() -> find(main.getWindow().getDecorView(), v -> v instanceof TextView
                && main.getString(R.string.reservations).contentEquals(((TextView) v).getText())));
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        await(() -> cards(main) == cards);
    }

    private static int cards(MainActivity main) {
        androidx.recyclerview.widget.RecyclerView list = find(main.getWindow().getDecorView(), v -> v.getId() == R.id.reservation_list) == null
                ? null : main.findViewById(R.id.reservation_list);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The card of the space's reservation on the list. */
    private View card(String spaceId) {
        View code = find(main.getWindow().getDecorView(), v -> v.getId() == R.id.reserved_facility && spaceId.contentEquals(((TextView) v).getText()));
        while (code.findViewById(R.id.cancel_button) == null) code = (View) code.getParent();
        return code;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsEveryIdentitysReservationsAndCancelsOwn() throws Exception {
        main = AppTestSupport.signIn("+358401110002", "Staff");
        int own = reserve("staff-tero", "A101", tomorrowAt(10), false);
        int other = reserve("cowork-tero", "A201", tomorrowAt(12), false);
        openReservations(2);

        // Another identity's reservation: switch accounts to cancel it.
        card("A201").findViewById(R.id.cancel_button).performClick();
        AppTestSupport.idle();
        assertEquals(main.getString(R.string.to_cancel_youll_need_to_switch_accounts),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        card("A101").findViewById(R.id.cancel_button).performClick();
        AppTestSupport.idle();
        assertEquals(main.getString(R.string.reservation_cancel_confirmation_message), dialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> cards(main) == 1);

        assertTrue(backend.state().reservation(own).cancelled);
        assertFalse(backend.state().reservation(other).cancelled);
        assertNull(find(main.getWindow().getDecorView(), v -> v.getId() == R.id.reserved_facility && "A101".contentEquals(((TextView) v).getText())));
    }

    /** Paid reservations: an ongoing one cannot be cancelled; a later one tells whether the payment is refunded (24 h before the start). */
    @Test
    public void cancelRulesOfPaidReservations() throws Exception {
        main = AppTestSupport.signIn("+358401110002", "Coworking");
        int ongoing = reserve("cowork-tero", "A301", null, true);
        reserve("cowork-tero", "A301", LocalDateTime.now().plusHours(3).withMinute(0).atZone(ZoneId.systemDefault()), true);
        reserve("cowork-tero", "A301", tomorrowAt(10).plusDays(2), true);
        openReservations(3);

        String[] expected = {main.getString(R.string.payable_reservation_cannot_cancel),
                main.getString(R.string.payable_reservation_cancel_confirmation_message_no_refunds, 24),
                main.getString(R.string.payable_reservation_cancel_confirmation_message_refundable)};
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.reservation_list);
        for (int i = 0; i < 3; i++) {
            find(main.getWindow().getDecorView(), v -> true);
            list.getChildAt(i).findViewById(R.id.cancel_button).performClick();
            AppTestSupport.idle();
            assertEquals(expected[i], dialogMessage());
            AppTestSupport.clickDialogButton(i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        }
        assertFalse(backend.state().reservation(ongoing).cancelled);
    }

    /** Add to calendar (the calendar app's insert screen, filled in), reserve again (the reservation screen for that space). */
    @Test
    public void cardActions() throws Exception {
        main = AppTestSupport.signIn("+358401110002", "Staff");
        reserve("staff-tero", "A101", tomorrowAt(10), false);
        openReservations(1);

        card("A101").findViewById(R.id.add_to_calendar_button).performClick();
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(tomorrowAt(10).toInstant().toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(tomorrowAt(11).toInstant().toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        card("A101").findViewById(R.id.makeReservationButton).performClick();
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MakeReservationActivity.class.getName(), again.getComponent().getClassName());
        assertNotNull(again.getParcelableExtra("FACILITY"));
    }
}
