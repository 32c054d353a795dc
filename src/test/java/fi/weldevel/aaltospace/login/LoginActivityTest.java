package fi.weldevel.aaltospace.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;
import fi.weldevel.aaltospace.models.AuthResponse;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.whats_new.WhatsNewActivity;

import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The launcher, after the application's start, shows the sign-in choices and routes nowhere. */
    @Test
    public void start() {
        AppTestSupport.servers();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(AppTestSupport.shows(login, app.getString(R.string.we_are_using_phone_number_based_auth)));
        assertTrue(login.findViewById(R.id.campus_user_login_button).isShown());
        assertTrue(login.findViewById(R.id.email_login).isShown());
        assertNull(shadowOf(login).getNextStartedActivity());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("crisis"));
        assertNotNull(notifications.getNotificationChannel("reservation"));
    }

    /** Phone sign-in stores the backend's token, registers the push token, opens identity selection. */
    @Test
    public void phoneSignIn() {
        BackendServer backend = AppTestSupport.servers();
        AppTestSupport.onboarded();
        ActivityController<LoginActivity> login = AppTestSupport.startApp();

        Intent next = AppTestSupport.phoneSignIn(login, "+358401110002");

        assertEquals(IdentitySelectionActivity.class.getName(), next.getComponent().getClassName());
        String token = login.get().sessionStore.getToken();
        Backend.PushRegistration push = backend.state().pushRegistrations().get(0);
        assertEquals("u2", backend.state().userOfToken(token));
        assertEquals(token, push.apiToken());
        assertEquals(AppTestSupport.PUSH_TOKEN, push.fcmId());
    }

    /** Campus sign-in through AppAuth and the B2C stand-in; its id token buys the backend's token. */
    @Test
    public void campusSignIn() throws IOException {
        BackendServer backend = AppTestSupport.servers();
        AppTestSupport.onboarded();
        ActivityController<LoginActivity> login = AppTestSupport.startApp();
        login.get().findViewById(R.id.campus_user_login_button).performClick();
        ShadowActivity.IntentForResult b2cStart = startedForResult(login.get());
        login.pause().stop();

        ActivityController<B2CLoginActivity> b2c = Robolectric.buildActivity(B2CLoginActivity.class, b2cStart.intent).setup();
        Intent management = AppTestSupport.await(() -> shadowOf(b2c.get()).getNextStartedActivity());
        b2c.pause().stop();
        authorize(management, null);
        b2c.newIntent(AppTestSupport.await(() -> shadowOf(b2c.get()).getNextStartedActivity()));
        b2c.restart().resume();
        AppTestSupport.await(() -> b2c.get().isFinishing());
        AppTestSupport.result(login.get(), b2cStart.requestCode, b2c.get());
        login.restart().resume();
        Intent next = AppTestSupport.await(() -> shadowOf(login.get()).getNextStartedActivity());

        SessionStore store = login.get().sessionStore;
        assertEquals(IdentitySelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u2", backend.state().userOfToken(store.getToken()));
        assertEquals("B2C_1_SignIn", store.getPolicy());
        assertNotNull(store.getAuthState().getIdToken());
        AppTestSupport.await(() -> !backend.state().pushRegistrations().isEmpty());
        assertEquals(store.getToken(), backend.state().pushRegistrations().get(0).apiToken());
    }

    /** The reset-password link opens the B2C password-reset flow in the browser. */
    @Test
    public void passwordResetLink() {
        AppTestSupport.servers();
        LoginActivity login = AppTestSupport.startApp().get();

        login.findViewById(R.id.reset_password_link).performClick();
        Intent b2cStart = shadowOf(login).getNextStartedActivity();
        B2CLoginActivity b2c = Robolectric.buildActivity(B2CLoginActivity.class, b2cStart).setup().get();
        Activity management = Robolectric.buildActivity(AuthorizationManagementActivity.class,
                shadowOf(b2c).getNextStartedActivity()).setup().get();
        Uri page = shadowOf(management).getNextStartedActivity().getData();

        assertEquals("B2C_1_PasswordReset-Extranet-Users", page.getQueryParameter("p"));
        assertEquals("id_token", page.getQueryParameter("response_type"));
        assertEquals(app.getString(R.string.b2c_client_id), page.getQueryParameter("client_id"));
        assertEquals(app.getString(R.string.b2c_redirect_uri), page.getQueryParameter("redirect_uri"));
    }

    /** After a campus sign-out the login screen signs out of B2C in a browser tab, which returns to the app. */
    @Test
    public void campusSignOut() throws IOException {
        AppTestSupport.servers();
        Intent signedOut = new Intent(app, LoginActivity.class).putExtra("unauthorized", false)
                .putExtra("email_login", true).putExtra("policy", "B2C_1_SignIn");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signedOut).setup().get();
        Uri tab = shadowOf(login).getNextStartedActivity().getData();

        assertEquals("B2C_1_SignIn", tab.getQueryParameter("p"));
        assertEquals(Uri.parse(app.getString(R.string.b2c_redirect_uri)), AppTestSupport.browse(tab));
    }

    /** E-mail sign-in: the middleware token of the token answer is the API token; phone number kept. */
    @Test
    public void emailSignIn() throws IOException {
        BackendServer backend = AppTestSupport.servers();
        AppTestSupport.onboarded();
        ActivityController<LoginActivity> login = AppTestSupport.startApp();

        emailSignIn(login, null);
        Intent next = AppTestSupport.await(() -> shadowOf(login.get()).getNextStartedActivity());

        SessionStore store = login.get().sessionStore;
        assertEquals(IdentitySelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", backend.state().userOfToken(store.getToken()));
        assertTrue(store.isEmailLogin());
        AppTestSupport.await(() -> !backend.state().pushRegistrations().isEmpty());
        assertEquals(store.getToken(), backend.state().pushRegistrations().get(0).apiToken());
    }

    /** An account without a phone number gets the "phone number missing" dialog and stays signed out. */
    @Test
    public void emailSignInWithoutPhoneNumber() throws IOException {
        BackendServer backend = AppTestSupport.servers();
        ActivityController<LoginActivity> login = AppTestSupport.startApp();

        emailSignIn(login, "eino.student@campus.example");

        assertTrue(AppTestSupport.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.phone_number_missing)));
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        assertEquals("", login.get().sessionStore.getToken());
        assertTrue(backend.state().pushRegistrations().isEmpty());
    }

    /** Routing on start: onboarding not seen comes first, then a chosen identity, else identity selection. */
    @Test
    public void signedInStartRoutesBySessionState() {
        AppTestSupport.servers();
        ActivityController<LoginActivity> first = AppTestSupport.startApp();
        AppTestSupport.phoneSignIn(first, "+358401110001");
        SessionStore store = first.get().sessionStore;
        store.setIdentityId("student-sanna");

        assertEquals(WhatsNewActivity.class.getName(), routed());
        store.setHasSeenOnboarding(true);
        Intent main = shadowOf(AppTestSupport.startApp().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra(LoginActivity.Action.OBLENEX.key, true));
        store.setIdentityId(null);
        assertEquals(IdentitySelectionActivity.class.getName(), routed());
    }

    /** A token the backend no longer accepts (expired): the 401 signs the user out to the login screen, which says why. */
    @Test
    public void unauthorizedAnswerSignsOut() {
        AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        BackendServer.restart();

        main.findViewById(R.id.bottom_bar_spaces).performClick();
        Intent back = AppTestSupport.awaitStarted(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();

        assertTrue(back.getBooleanExtra("unauthorized", false));
        assertEquals("", login.sessionStore.getToken());
        assertTrue(AppTestSupport.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.you_were_logged_out)));
    }

    /** A stored e-mail login without its token (an older version's) logs out on start, out of the phone sign-in too. */
    @Test
    public void migrationLogoutSignsOutOfThePhoneSignIn() {
        AppTestSupport.servers();
        ActivityController<LoginActivity> first = AppTestSupport.startApp();
        AppTestSupport.phoneSignIn(first, "+358401110001");
        first.get().sessionStore.setCredentials(new AuthResponse(""), true);

        AppTestSupport.startApp();

        AppTestSupport.await(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
    }

    private static String routed() {
        return shadowOf(AppTestSupport.startApp().get()).getNextStartedActivity().getComponent().getClassName();
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        return started;
    }

    /**
     * The e-mail button, StudentLoginActivity's AppAuth request, the browser step (account = login
     * hint, else the provider's default), and the result back on the login screen.
     */
    private static void emailSignIn(ActivityController<LoginActivity> login, String account) throws IOException {
        login.get().findViewById(R.id.email_login).performClick();
        ShadowActivity.IntentForResult studentStart = startedForResult(login.get());
        login.pause().stop();
        ActivityController<StudentLoginActivity> student =
                Robolectric.buildActivity(StudentLoginActivity.class, studentStart.intent).setup();
        ShadowActivity.IntentForResult management = startedForResult(student.get());
        student.pause().stop();
        AppTestSupport.result(student.get(), management.requestCode, authorize(management.intent, account));
        student.restart().resume();
        AppTestSupport.await(() -> student.get().isFinishing());
        AppTestSupport.result(login.get(), studentStart.requestCode, student.get());
        login.restart().resume();
    }

    /**
     * AppAuth's management activity started with this intent opens the browser; the browser (the
     * host's step) signs the account in and is redirected to the app, through AppAuth's receiver.
     */
    public static Activity authorize(Intent managementIntent, String account) throws IOException {
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, managementIntent).setup();
        Uri page = shadowOf(management.get()).getNextStartedActivity().getData();
        if (account != null) page = page.buildUpon().appendQueryParameter("login_hint", account).build();
        Uri redirect = AppTestSupport.browse(page);
        management.pause().stop();
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).create().get();
        management.newIntent(shadowOf(receiver).getNextStartedActivity());
        management.restart().resume();
        return management.get();
    }
}
