package com.fenrelio.sdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.directions.DirectionsException;
import com.fenrelio.sdk.directions.DirectionsResponse;
import com.fenrelio.sdk.directions.RouteListener;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;
import com.fenrelio.sdk.maps.defaults.DefaultRouteOptionsFactory;
import com.fenrelio.sdk.maps.model.IndoorBuilding;
import com.fenrelio.sdk.meta.MetaFeature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapServer;

/**
 * The map view as the app hosts it, its map with the building in view focused and
 * its levels switchable.
 */
@RunWith(RobolectricTestRunner.class)
public class FenrelioMapViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FenrelioMapView mapView;

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
    }

    @After
    public void tearDown() {
        if (mapView != null) {
            mapView.onPause();
            mapView.onStop();
            mapView.onDestroy();
        }
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    private FenrelioMap showMap() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mapView = new FenrelioMapView(activity);
        activity.setContentView(mapView, new ViewGroup.LayoutParams(800, 1200));
        mapView.onCreate(null);
        mapView.onStart();
        mapView.onResume();
        mapView.layout(0, 0, 800, 1200);
        List<FenrelioMap> maps = new ArrayList<>();
        mapView.getMapAsync((OnMapReadyCallback) maps::add);
        assertTrue(SdkTestSupport.await(() -> !maps.isEmpty()));
        return maps.get(0);
    }

    @Test
    public void focusesTheBuildingInViewAndSwitchesItsLevels() {
        FenrelioMap map = showMap();
        List<IndoorBuilding> activated = new ArrayList<>();
        map.setOnIndoorStateChangeListener(activated::add);

        map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(60.1867, 24.8277)).zoom(18).build());
        assertTrue(SdkTestSupport.await(() -> map.getFocusedBuilding() != null));
        IndoorBuilding building = map.getFocusedBuilding();
        assertEquals("R001", building.getId());
        assertEquals(3, building.getLevels().size());

        map.setActiveLevel("R001", 2);
        assertTrue(SdkTestSupport.await(() -> map.getFocusedBuilding().getActiveLevelIndex() == 2));
        assertEquals(2, activated.get(activated.size() - 1).getActiveLevelIndex());
    }

    @Test
    public void previewsARouteToAPointOfInterest() {
        showMap();
        assertTrue(SdkTestSupport.await(() -> com.fenrelio.sdk.directions.DirectionServicesTestAccess.resolverReady()));
        MetaFeature room = new MetaFeature.Builder().id("U201").localRef("U201").title("Meeting Room U201")
                .building("R001").floor(2).latitude(60.18680).longitude(24.82790).build();
        Location entrance = LocationFactory.create("test", 60.18655, 24.82720, "R001", 0);
        List<DirectionsResponse> responses = new ArrayList<>();
        List<DirectionsException> errors = new ArrayList<>();

        mapView.stopNavigation();
        mapView.showRouteOverview(new RoutePlan.Builder().origin(entrance).destination(room).build(), new RouteListener() {
            @Override
            public void onDirections(DirectionsResponse response) {
                responses.add(response);
            }

            @Override
            public void onError(DirectionsException ex) {
                errors.add(ex);
            }
        });

        assertTrue(SdkTestSupport.await(() -> !responses.isEmpty() || !errors.isEmpty()));
        assertTrue(errors.toString(), errors.isEmpty());
        // Up by elevator from the entrance floor, then along floor 2 to the room.
        List<RouteStep> steps = responses.get(0).getRoutes().get(0).getSteps();
        assertEquals(0, steps.get(0).getFloor());
        assertEquals(2, steps.get(1).getFloor());
    }

    /** Route markers drawn as map markers, not as a layer, carry the route's own icons. */
    @Test
    public void routeMarkerOptionsCarryTheRouteIcons() {
        DefaultRouteOptionsFactory factory = new DefaultRouteOptionsFactory();
        assertNotNull(factory.createOriginGlOptions(app, 0).getIcon());
        assertNotNull(factory.createDestinationGlOptions(app, 0).getIcon());
    }
}
