package fi.weldevel.aaltospace.map;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.PointF;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationServices;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import door.DoorTestSupport;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.buildings.BuildingsFragmentTest;
import fi.weldevel.aaltospace.facilities.FacilitiesFragment;
import fi.weldevel.aaltospace.facilities.FacilityCardAdapter;
import fi.weldevel.aaltospace.floors.FloorsFragmentTest;
import fi.weldevel.aaltospace.room.facility.FacilityFragmentTest;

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

import standin.door.DoorServer;
import standin.lock.DoorLock;
import standin.map.MapServer;

/**
 * The map tab from the app's start. The user zooms in on a building: the map focuses it on
 * its default level, puts the building's spaces on the map by their status from the backend, a
 * marker's tap brings up its card, and "show list" lists the rooms of the level. Then the map
 * reached from other screens (a space, a door) and a route from the user to a space.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp")
public class MapTabTest {

    @After
    public void tearDown() {
        // (the next app start starts the map SDK afresh, on its own application)
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    @Test
    public void zoomingInOnABuildingShowsItsLevelMarkersCardsAndList() throws Exception {
        MainActivity main = signedIn("+358401110001", "Student");

        main.findViewById(R.id.bottom_bar_map).performClick();
        FenrelioMapFragment tab = await(() -> current(main) instanceof FenrelioMapFragment ? (FenrelioMapFragment) current(main) : null);
        MapboxMap map = mapOf(tab);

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
        assertEquals("U102", selected(map));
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

    /** Focus from other screens: a space's map button shows its building on the space's level, its marker chosen; a floor's that floor. */
    @Test
    public void aSpacesAndAFloorsMapButtonsFocusTheirLevel() throws Exception {
        MainActivity main = signedIn("+358401110002", "Staff");
        View detail = FacilityFragmentTest.openSpace(main, "Project Room A301").requireView();
        detail.findViewById(R.id.openMapButton).performClick();
        FenrelioMapFragment tab = await(() -> current(main) instanceof FenrelioMapFragment ? (FenrelioMapFragment) current(main) : null);
        MapboxMap map = mapOf(tab);

        // The Learning Centre is on the map building it shares with the Library Wing (tagged R028).
        assertTrue(SdkTestSupport.await(() -> "A301".equals(selected(map)), 20000));
        assertEquals("R038", tab.presenter.getCurrentBuildingAndFloor().first.getCode());
        assertEquals("3", tab.presenter.getCurrentBuildingAndFloor().second);
        String status = statusNow(main, "staff-tero", "R038").get("A301");
        PointF at = map.getProjection().toScreenLocation(place("A301"));
        assertTrue(map.queryRenderedFeatures(at, "layer-id-" + status.replace('_', '-') + "R028").stream()
                .anyMatch(f -> "A301".equals(f.getStringProperty("localRef"))));
        assertEquals(View.VISIBLE, tab.directionsButton.getVisibility());

        // A floor's map button (the spaces tab, the Learning Centre, floor 2): that level, with the cards of both buildings on it.
        FloorsFragmentTest.openBuilding(main, "Learning Centre");
        View floor = await(() -> FloorsFragmentTest.shown(main, R.id.floor_name, "2"));
        while (floor.findViewById(R.id.open_map_button) == null) floor = (View) floor.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        floor.findViewById(R.id.open_map_button).performClick();
        assertTrue(SdkTestSupport.await(() -> current(main) == tab && "2".equals(tab.presenter.getCurrentBuildingAndFloor().second), 20000));
        FacilityCardAdapter cards = (FacilityCardAdapter) tab.nearbyFacilitiesList.getAdapter();
        assertTrue(SdkTestSupport.await(() -> cards.getItemCount() == 2 && "A201".equals(cards.findByPosition(0).getSpaceId())
                && "L210".equals(cards.findByPosition(1).getSpaceId()), 20000));
    }

    /** Routing: the user placed by the beacons heard, a space card's navigate button shows the route there. */
    @Test
    public void aCardsNavigateButtonShowsTheRouteFromTheUser() throws Exception {
        MainActivity main = signedIn("+358401110001", "Student");
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.bluetoothOn(app);
        // (Robolectric's device has no Bluetooth LE when the app starts: the app's map SDK starts again, with the app's settings.)
        SdkTestSupport.start(app, SdkConfig.getDefault());
        main.findViewById(R.id.bottom_bar_map).performClick();
        FenrelioMapFragment tab = await(() -> current(main) instanceof FenrelioMapFragment ? (FenrelioMapFragment) current(main) : null);
        MapboxMap map = mapOf(tab);

        // The user is on the Main Building's floor 0, among its beacons: the map shows that floor.
        long[] heard = {0};
        assertTrue(SdkTestSupport.await(() -> {
            if (System.currentTimeMillis() - heard[0] > 1200) {
                heard[0] = System.currentTimeMillis();
                List<ScanResult> batch = List.of(SdkTestSupport.eddystone("000000000000", "00:11:22:33:44:00", -60),
                        SdkTestSupport.eddystone("000000000001", "00:11:22:33:44:01", -75),
                        SdkTestSupport.eddystone("000000000002", "00:11:22:33:44:02", -80));
                for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onBatchScanResults(batch);
                }
            }
            return tab.presenter.hasLocation();
        }, 30000));
        assertTrue(SdkTestSupport.await(() -> tab.presenter.getCurrentBuildingAndFloor() != null, 20000));
        assertEquals("R001", tab.presenter.getCurrentBuildingAndFloor().first.getCode());
        assertEquals("0", tab.presenter.getCurrentBuildingAndFloor().second);
        Location user = LocationServices.getLocationProvider().getUserLocation();

        // The Lounge's marker, its card, the card's navigate button: the route from the user to the Lounge is drawn.
        tap(tab.mapView, map.getProjection().toScreenLocation(place("U001")));
        layout(main);
        View card = centreCard(tab.nearbyFacilitiesList);
        assertTrue(AppTestSupport.hasText(card, "Lounge"));
        card.findViewById(R.id.card_map_button).performClick();
        assertTrue(SdkTestSupport.await(() -> !source(map, "route-line-source").isEmpty(), 20000));
        List<Point> line = ((LineString) source(map, "route-line-source").get(0).geometry()).coordinates();
        assertEquals(user.getLatitude(), line.get(0).latitude(), 1e-4);
        assertEquals(user.getLongitude(), line.get(0).longitude(), 1e-4);
        assertEquals(place("U001").getLatitude(), line.get(line.size() - 1).latitude(), 1e-6);
        assertEquals(place("U001").getLongitude(), line.get(line.size() - 1).longitude(), 1e-6);
        assertEquals(View.GONE, tab.nearbyFacilitiesList.getVisibility());
        // (the route from the map server's route data, the position from its data of the building's beacons)
        assertTrue(MapServer.start().paths().containsAll(List.of("/routes/all_routes", "/ndd/R001.ndd")));
    }

    /** Doors on the map: a nearby door's map link shows its card and its marker on the map; the marker's card opens it. */
    @Test
    public void aDoorsMapLinkShowsItsMarkerAndItsCardOpensIt() throws Exception {
        AppTestSupport.servers();
        MapServer.start();
        Intent signedIn = BuildingsFragmentTest.campusSignIn("Coworking");
        DoorServer doors = DoorTestSupport.server();
        DoorTestSupport.freshLibrary();
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.onWifi(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        DoorLock lock = DoorLock.fromSeed("0a1b2c3d00000007").install();
        lock.startAdvertising(200);
        MainActivity main = AppTestSupport.startMain(signedIn);

        // The spaces tab lists the Learning Centre's entrance nearby; its map link shows it on the map, its card at once.
        main.findViewById(R.id.bottom_bar_spaces).performClick();
        DoorTestSupport.await(() -> FloorsFragmentTest.shown(main, R.id.door_state_text, main.getString(R.string.door_click_to_open)) != null);
        View row = FloorsFragmentTest.shown(main, R.id.door_name, "Learning Centre entrance");
        while (row.findViewById(R.id.door_show_on_map) == null) row = (View) row.getParent();
        // (the bottom bar takes no other tab for half a second after one)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        row.findViewById(R.id.door_show_on_map).performClick();
        FenrelioMapFragment tab = await(() -> current(main) instanceof FenrelioMapFragment ? (FenrelioMapFragment) current(main) : null);
        MapboxMap map = mapOf(tab);
        assertEquals(View.VISIBLE, tab.bwCardContainer.getVisibility());
        assertEquals("Learning Centre entrance", tab.bwCardDoorName.getText().toString());
        assertEquals(main.getString(R.string.door_click_to_open), tab.bwCardDoorStatusTextView.getText().toString());

        // The door's marker is on its building's map (the one the Learning Centre shares), at the map server's place for the door.
        LatLng door = place("R038_E-001");
        assertTrue(SdkTestSupport.await(() -> map.queryRenderedFeatures(map.getProjection().toScreenLocation(door), "layer-id-oblenexR028").stream()
                .anyMatch(f -> "R038_E-001".equals(f.getStringProperty("localRef"))), 20000));
        assertEquals("R038", tab.presenter.getCurrentBuildingAndFloor().first.getCode());
        assertEquals("1", tab.presenter.getCurrentBuildingAndFloor().second);

        // A tap on the marker brings up the door's card; its open button opens the door through the door library.
        tap(tab.mapView, map.getProjection().toScreenLocation(door));
        assertEquals(View.VISIBLE, tab.bwCardContainer.getVisibility());
        assertEquals("Learning Centre main entrance", tab.bwCardDoorName.getText().toString());
        tab.bwCardOpenDoor.performClick();
        DoorTestSupport.await(() -> lock.openings() == 1);
        DoorTestSupport.await(() -> !doors.records("deviceInfo").isEmpty());
        DoorTestSupport.await(() -> main.getString(R.string.door_unlocked).contentEquals(tab.bwCardDoorStatusTextView.getText()));
    }

    /** The back end, the map server, Wi-Fi and the location permission; the user signed in. */
    private static MainActivity signedIn(String phone, String identity) {
        AppTestSupport.servers();
        MapServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.onWifi(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return AppTestSupport.signIn(phone, identity);
    }

    /** The tab's map, once the tab has put its marker images on it. */
    private static MapboxMap mapOf(FenrelioMapFragment tab) {
        List<MapboxMap> maps = new ArrayList<>();
        tab.mapView.getMapAsync((OnMapReadyCallback) maps::add);
        assertTrue(SdkTestSupport.await(() -> !maps.isEmpty() && maps.get(0).getStyle() != null
                && maps.get(0).getStyle().getImage("map-marker-free") != null, 30000));
        return maps.get(0);
    }

    /** The title of the marker chosen on the map (the user has no location: the no-location marker). */
    private static String selected(MapboxMap map) {
        List<Feature> chosen = ((GeoJsonSource) map.getStyle().getSource("selected-marker-source-id-no-location")).querySourceFeatures(null);
        return chosen.isEmpty() ? null : chosen.get(0).getStringProperty("title");
    }

    /** The features of the map's source whose id starts so (the SDK numbers its route sources). */
    private static List<Feature> source(MapboxMap map, String prefix) {
        for (Source source : map.getStyle().getSources()) {
            if (source.getId().startsWith(prefix)) return ((GeoJsonSource) source).querySourceFeatures(null);
        }
        return List.of();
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
