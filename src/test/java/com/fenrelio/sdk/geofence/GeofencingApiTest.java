package com.fenrelio.sdk.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Geofences added through the API are hit-tested and report entry to their listener.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        FenrelioClient.getInstance().stop();
    }

    @Test
    public void reportsEntryIntoACircularFenceOnItsFloor() {
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
        GeofencingApi api = GeofencingApi.getApi(app);
        List<GeofencingEvent> events = new ArrayList<>();
        api.addGeofenceListener(events::add);
        api.addGeofence(new Geofence.Builder()
                .setRequestId("lobby")
                .setCircularRegion(60.1868, 24.8284, 20f)
                .setLevelIndex(1)
                .build());

        Location inside = LocationFactory.create("test", 60.18681, 24.82841, "B1", 1);
        Location otherFloor = LocationFactory.create("test", 60.18681, 24.82841, "B1", 2);
        Location outside = LocationFactory.create("test", 60.1900, 24.8284, "B1", 1);
        assertEquals(1, api.hitTest(inside).size());
        assertEquals("lobby", api.hitTest(inside).get(0).getRequestId());
        assertTrue(api.hitTest(otherFloor).isEmpty());
        assertTrue(api.hitTest(outside).isEmpty());

        api.updateWithLocation(inside);
        assertTrue(SdkTestSupport.await(() -> !events.isEmpty()));
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, events.get(0).getGeofenceTransition());
        assertEquals("lobby", events.get(0).getTriggeringGeofences().get(0).getRequestId());
        api.teardown();
    }

    @Test
    public void aBuilderRejectsMixedRegionKinds() {
        Geofence.Builder builder = new Geofence.Builder().setCircularRegion(60.0, 24.0, 10f);
        try {
            builder.addPolygonRegionExterior(new double[][]{{60.0, 24.0}, {60.1, 24.0}, {60.1, 24.1}});
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("mixed region kinds accepted");
    }
}
