package com.fenrelio.sdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.maps.model.IndoorBuilding;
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
 * M2 and M3: the map view as the app hosts it, its map with the building in view focused and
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

    @Test
    public void focusesTheBuildingInViewAndSwitchesItsLevels() {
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
        FenrelioMap map = maps.get(0);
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
}
