package fi.weldevel.aaltospace.map;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.sdk.common.SdkTestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.facilities.FacilitiesFragment;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import standin.map.MapServer;

/**
 * A18: the map tab from the app's start. The user zooms in on a building: the map focuses it on
 * its default level, puts the building's spaces on the map by their status from the backend, a
 * marker's tap brings up its card, and "show list" lists the rooms of the level.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp")
public class MapTabTest {

    @After
    public void tearDown() {
        MapServer.start().stop();
    }

    @Test
    public void zoomingInOnABuildingShowsItsLevelMarkersCardsAndList() throws Exception {
        AppTestSupport.servers();
        MapServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.onWifi(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");

        main.findViewById(R.id.bottom_bar_map).performClick();
        FenrelioMapFragment tab = await(() -> current(main) instanceof FenrelioMapFragment ? (FenrelioMapFragment) current(main) : null);
        List<MapboxMap> maps = new ArrayList<>();
        tab.mapView.getMapAsync((OnMapReadyCallback) maps::add);
        // The tab's map is ready once the tab has put its marker images on it.
        assertTrue(SdkTestSupport.await(() -> !maps.isEmpty() && maps.get(0).getStyle() != null
                && maps.get(0).getStyle().getImage("map-marker-free") != null, 30000));
        MapboxMap map = maps.get(0);

        // The user pinches in on the Main Building, around its room U102.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(place("U102")).zoom(18).build()));
        assertTrue(SdkTestSupport.await(() -> tab.nearbyFacilitiesList.getAdapter().getItemCount() > 0, 20000));
        assertEquals("R001", tab.presenter.getCurrentBuildingAndFloor().first.getCode());
        assertEquals("1", tab.presenter.getCurrentBuildingAndFloor().second);

        // Each space of the building is on the map in the layer of its status at the backend.
        Map<String, String> status = statusNow(main, "student-sanna", "R001");
        for (String space : new String[]{"U101", "U102"}) {
            LatLng at = place(space);
            PointF point = map.getProjection().toScreenLocation(at);
            List<Feature> found = map.queryRenderedFeatures(point, new String[]{"layer-id-" + status.get(space).replace('_', '-') + "R001"});
            assertTrue(space + " not in its " + status.get(space) + " layer", found.stream().anyMatch(f -> space.equals(f.getStringProperty("localRef"))));
        }

        // A tap on a marker brings up the card list at its space.
        tap(tab.mapView, map.getProjection().toScreenLocation(place("U102")));
        assertEquals(View.VISIBLE, tab.nearbyFacilitiesList.getVisibility());
        assertEquals("U102", ((GeoJsonSource) map.getStyle().getSource("selected-marker-source-id-no-location"))
                .querySourceFeatures(null).get(0).getStringProperty("title"));
        layout(main);
        assertTrue(AppTestSupport.hasText(centreCard(tab.nearbyFacilitiesList), "Silent Reading Room"));

        // "Show list" lists the rooms of the building's active level.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.show_list).isVisible());
        layout(main);
        main.findViewById(R.id.show_list).performClick();
        AppTestSupport.idle();
        FacilitiesFragment list = await(() -> current(main) instanceof FacilitiesFragment ? (FacilitiesFragment) current(main) : null);
        await(() -> AppTestSupport.hasText(list.getView(), "Study Room U101") && AppTestSupport.hasText(list.getView(), "Silent Reading Room"));
        assertFalse(AppTestSupport.hasText(list.getView(), "Meeting Room U201"));
    }

    private static Fragment current(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && (f instanceof FenrelioMapFragment || f instanceof FacilitiesFragment)) return f;
        }
        return null;
    }

    private static View centreCard(RecyclerView list) {
        View centre = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (centre == null || Math.abs(card.getLeft() + card.getRight() - list.getWidth()) < Math.abs(centre.getLeft() + centre.getRight() - list.getWidth())) centre = card;
        }
        return centre;
    }

    private static void layout(MainActivity main) {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** A user's tap: down and up at the point, then the double-tap timeout passes. */
    private static void tap(View view, PointF point) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static LatLng place(String localRef) {
        for (JsonElement p : MapServer.loadSeed().getAsJsonArray("points")) {
            JsonObject point = p.getAsJsonObject();
            if (localRef.equals(point.get("localRef").getAsString())) {
                return new LatLng(point.getAsJsonArray("lonlat").get(1).getAsDouble(), point.getAsJsonArray("lonlat").get(0).getAsDouble());
            }
        }
        throw new AssertionError(localRef);
    }

    /** Each space's status now, as the backend tells the signed-in user. */
    private static Map<String, String> statusNow(MainActivity main, String identity, String building) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/my/buildings/" + building + "/facilities").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + AppTestSupport.session(main).getToken());
        c.setRequestProperty("Identity-id", identity);
        Map<String, String> status = new HashMap<>();
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            JsonElement body = JsonParser.parseReader(in);
            for (JsonElement f : body.isJsonArray() ? body.getAsJsonArray() : body.getAsJsonObject().getAsJsonArray("facilities")) {
                JsonObject o = f.getAsJsonObject();
                status.put(o.get("spaceId").getAsString(), o.getAsJsonObject("reservationStatus").get("now").getAsString());
            }
        }
        return status;
    }
}
