package fi.weldevel.aaltospace.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.backend.Backend;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** A2: phone sign-in stores the backend's token, registers the push token, opens identity selection. */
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
        assertEquals(login.get().sessionStore.getFcmToken(), push.fcmId());
    }
}
