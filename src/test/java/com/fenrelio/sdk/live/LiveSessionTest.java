package com.fenrelio.sdk.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapServer;

/**
 * A live tracking session is opened and closed on the live server.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).liveEnabled(true).build());
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    @Test
    public void logsInAndOut() {
        Live live = LiveServices.getLive();
        List<String> events = new ArrayList<>();
        LoginCallback callback = new LoginCallback() {
            @Override
            public void onLogin() {
                events.add("login");
            }

            @Override
            public void onLogout() {
                events.add("logout");
            }

            @Override
            public void onError(String reason) {
                events.add("error " + reason);
            }
        };

        live.login(new LiveOptions().accessToken("live-access-token").userId("user-1").password("secret").title("Visitor").userGroups("staff"),
                new LiveMapOptions().groups("staff"), callback);
        assertTrue(SdkTestSupport.await(() -> !events.isEmpty()));
        assertEquals("login", events.get(0));
        assertTrue(live.isLoggedIn());

        live.logout(callback);
        assertTrue(SdkTestSupport.await(() -> events.size() > 1));
        assertEquals("logout", events.get(1));
        assertFalse(live.isLoggedIn());
        // Both went to the live API under the configured base path (.../live/).
        assertTrue(MapServer.start().paths().containsAll(List.of("/live/login", "/live/logout")));
    }
}
