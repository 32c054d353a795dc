package com.fenrelio.sdk.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's location through the public location provider, from the platform's GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        FenrelioClient.getInstance().stop();
    }

    private static android.location.Location gpsFix(double lat, double lon, float accuracy, long secondsLater) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() + secondsLater * 1000);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + secondsLater * 1000000000L);
        return fix;
    }

    @Test
    public void deliversAccurateGpsFixesToAHighAccuracyRequest() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
        LocationProvider provider = LocationServices.getLocationProvider();
        List<Location> received = new ArrayList<>();

        provider.requestLocationUpdates(
                LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                received::add);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Coarser than the GPS threshold of the request: not forwarded.
        shadowOf(manager).simulateLocation(gpsFix(60.1867, 24.8283, 500f, 0));
        shadowOf(manager).simulateLocation(gpsFix(60.1868, 24.8284, 4f, 60));

        assertTrue(SdkTestSupport.await(() -> !received.isEmpty()));
        Location location = received.get(0);
        assertEquals(1, received.size());
        assertEquals("gps", location.getProvider());
        assertEquals(60.1868, location.getLatitude(), 1e-9);
        assertEquals(24.8284, location.getLongitude(), 1e-9);
        assertEquals(0, location.getFloorIndex());
        assertEquals(location, provider.getLastLocation());
    }

    @Test
    public void beaconOnlyRequestsIgnoreGpsFixes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
        List<Location> received = new ArrayList<>();

        // The app's plain request asks for indoor ("Fenrelio") positions only.
        LocationServices.getLocationProvider().requestLocationUpdates(received::add);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(gpsFix(60.1868, 24.8284, 4f, 0));
        SdkTestSupport.await(() -> false);

        assertTrue(received.isEmpty());
        assertNull(LocationServices.getLocationProvider().getUserLocation());
    }

    /** A Location the app implements itself, with no SDK payload, gives its own coordinates. */
    @Test
    public void aLocationOfTheAppsOwnGivesItsCoordinates() {
        Location own = (Location) Proxy.newProxyInstance(Location.class.getClassLoader(), new Class<?>[]{Location.class},
                (proxy, method, args) -> method.getName().equals("getLatitude") ? 60.1868 : 24.8284);
        assertArrayEquals(new double[]{60.1868, 24.8284}, new LocationDecoder().extractCoordinates(own), 0);
    }
}
