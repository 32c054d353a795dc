package fi.weldevel.aaltospace;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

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

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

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
     * A7: the main screen of a coworking user with two identities: the drawer header, the spaces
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
}
