package fi.weldevel.aaltospace.buildings;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static fi.weldevel.aaltospace.floors.FloorsFragmentTest.shown;
import static fi.weldevel.aaltospace.floors.FloorsFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import door.DoorTestSupport;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.login.B2CLoginActivity;
import fi.weldevel.aaltospace.login.LoginActivity;
import fi.weldevel.aaltospace.login.LoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import standin.door.DoorServer;
import standin.lock.DoorLock;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BuildingsFragmentTest {

    /** Campus sign-in from the login screen (the doors take its identity token), the identity chosen: the main screen's intent. */
    public static Intent campusSignIn(String identityLabel) throws Exception {
        AppTestSupport.onboarded();
        ActivityController<LoginActivity> login = AppTestSupport.startApp();
        login.get().findViewById(R.id.campus_user_login_button).performClick();
        ShadowActivity.IntentForResult b2cStart = shadowOf(login.get()).getNextStartedActivityForResult();
        shadowOf(login.get()).getNextStartedActivity();
        login.pause().stop();
        ActivityController<B2CLoginActivity> b2c = Robolectric.buildActivity(B2CLoginActivity.class, b2cStart.intent).setup();
        Intent management = await(() -> shadowOf(b2c.get()).getNextStartedActivity());
        b2c.pause().stop();
        LoginActivityTest.authorize(management, null);
        b2c.newIntent(await(() -> shadowOf(b2c.get()).getNextStartedActivity()));
        b2c.restart().resume();
        await(() -> b2c.get().isFinishing());
        AppTestSupport.result(login.get(), b2cStart.requestCode, b2c.get());
        login.restart().resume();
        Intent selection = await(() -> shadowOf(login.get()).getNextStartedActivity());
        return AppTestSupport.chooseIdentity(selection, identityLabel);
    }

    /** The spaces tab lists the buildings with today's and tomorrow's hours and the doors nearby; a door opens. */
    @Test
    public void buildingsShowHoursAndANearbyDoorOpens() throws Exception {
        AppTestSupport.servers();
        Intent signedIn = campusSignIn("Coworking");
        DoorServer doors = DoorTestSupport.server();
        DoorTestSupport.freshLibrary();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(true);
        DoorLock lock = DoorLock.fromSeed("0a1b2c3d00000007").install();
        lock.startAdvertising(200);

        MainActivity main = AppTestSupport.startMain(signedIn);
        main.findViewById(R.id.bottom_bar_spaces).performClick();
        // The Learning Centre is open round the clock every day.
        View card = await(() -> shown(main, R.id.building_name, "Learning Centre"));
        while (card.getId() != R.id.building_container_view) card = (View) card.getParent();
        assertEquals("Today 00:00–23:59", ((TextView) card.findViewById(R.id.today_hours)).getText().toString());
        assertEquals("Tomorrow 00:00–23:59", ((TextView) card.findViewById(R.id.tomorrow_hours)).getText().toString());

        // The door the user may open is in range (the lock advertises): it shows under its building, ready to open.
        // (The lock advertises on the main looper's clock: these waits let it run.)
        DoorTestSupport.await(() -> shown(main, R.id.door_state_text, main.getString(R.string.door_click_to_open)) != null);
        assertNotNull(shown(main, R.id.door_name, "Learning Centre entrance"));
        // The building with a door nearby now comes first (else by name: Innovation House).
        RecyclerView list = main.findViewById(R.id.buildings_list);
        assertEquals("Learning Centre", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.building_header_address)).getText().toString());
        tap(main, R.id.door_state_text, main.getString(R.string.door_click_to_open));
        // Opened through the door library: the lock let the user in and its report reached the door server; the screen says so.
        DoorTestSupport.await(() -> lock.openings() == 1);
        DoorTestSupport.await(() -> !doors.records("deviceInfo").isEmpty());
        DoorTestSupport.await(() -> shown(main, R.id.door_state_text, main.getString(R.string.door_unlocked)) != null);
    }

    /** Signed in by phone as this identity, the spaces tab once its buildings and door state have come. */
    private static MainActivity spacesTab(String phone, String identityLabel) {
        AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn(phone, identityLabel);
        main.findViewById(R.id.bottom_bar_spaces).performClick();
        await(() -> shown(main, R.id.building_name, "Learning Centre"));
        AppTestSupport.settle();
        return main;
    }

    /** A user with no door access at all sees the buildings with no door error (as the map shows none). */
    @Test
    public void noDoorAccessIsNoDoorError() {
        MainActivity main = spacesTab("+358401110005", "Partner Ltd");
        assertNull(main.findViewById(R.id.buildings_error_title));
    }

    /** A user whose door access wants the campus sign-in is offered it. */
    @Test
    public void doorAccessWantingTheCampusSignInOffersIt() {
        MainActivity main = spacesTab("+358401110002", "Coworking");
        assertNotNull(await(() -> shown(main, R.id.buildings_error_title, main.getString(R.string.doors_error_unauthorized))));
        assertNotNull(shown(main, R.id.buildings_error_description, main.getString(R.string.doors_error_unauthorized_resolve)));
    }
}
