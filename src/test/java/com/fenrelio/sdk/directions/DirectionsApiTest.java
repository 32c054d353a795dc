package com.fenrelio.sdk.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;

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
 * A route between two points of a building, from the route data the SDK downloads at start.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
        // Routes name their buildings once the buildings have loaded after the start.
        assertTrue(SdkTestSupport.await(() -> DirectionServices.getBuildingRefResolver() != null));
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    @Test
    public void routesBetweenTwoFloorsOfABuilding() {
        Location from = LocationFactory.create("test", 60.18660, 24.82720, "R001", 0);
        Location to = LocationFactory.create("test", 60.18680, 24.82800, "R001", 2);
        List<DirectionsResponse> responses = new ArrayList<>();
        List<DirectionsException> errors = new ArrayList<>();

        DirectionServices.getDirectionsApi().startCalculatingDirections(app,
                new DirectionsRequest.Builder().setSource(from).addDestination(to).build(),
                new DirectionsListener() {
                    @Override
                    public void onDirections(DirectionsResponse response) {
                        responses.add(response);
                    }

                    @Override
                    public void onDirectionsError(DirectionsException e) {
                        errors.add(e);
                    }

                    @Override
                    public void onCancelled(DirectionsRequest request) {
                    }
                });

        assertTrue(SdkTestSupport.await(() -> !responses.isEmpty() || !errors.isEmpty()));
        assertTrue(errors.toString(), errors.isEmpty());
        Route route = responses.get(0).getRoutes().get(0);
        assertFalse(route.getSteps().isEmpty());
        double length = 0;
        for (RouteStep step : route.getSteps()) {
            length += step.getDistance();
        }
        assertTrue("length " + length, length > 40);
        assertEquals(2, route.getSteps().get(route.getSteps().size() - 1).getFloor());
    }
}
