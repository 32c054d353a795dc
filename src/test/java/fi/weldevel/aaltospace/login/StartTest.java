package fi.weldevel.aaltospace.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.room.Room;

import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.db.RoomReservationDatabase;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;
import fi.weldevel.aaltospace.models.AuthResponse;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.whats_new.WhatsNewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standin.backend.BackendServer;

/**
 * The app starts as Android starts it, SpaceApplication and then the launcher activity, and the
 * login screen routes a stored session on to onboarding, identity selection or the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {
    private Context context;
    private SessionStore session;

    @Before
    public void setUp() {
        BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        session = new SessionStore(PreferenceManager.getDefaultSharedPreferences(context),
                Room.inMemoryDatabaseBuilder(context, RoomReservationDatabase.class).allowMainThreadQueries().build());
    }

    private Activity launch() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstStartShowsTheLoginScreen() throws Exception {
        Activity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof SpaceApplication);
        assertNotNull(SpaceApplication.getAppComponent());
        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.login_button).isShown());
        assertTrue(activity.findViewById(R.id.campus_user_login_button).isShown());
        assertTrue(activity.findViewById(R.id.email_login).isShown());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSessionGoesToOnboardingFirst() throws Exception {
        session.setCredentials(new AuthResponse("api-token"), true);

        Activity activity = launch();

        assertEquals(WhatsNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSessionAfterOnboardingGoesToIdentitySelectionOrToTheChosenIdentity() throws Exception {
        session.setCredentials(new AuthResponse("api-token"), true);
        session.setHasSeenOnboarding(true);

        assertEquals(IdentitySelectionActivity.class.getName(),
                shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());

        session.setIdentityId("1");
        assertEquals(MainActivity.class.getName(),
                shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }
}
