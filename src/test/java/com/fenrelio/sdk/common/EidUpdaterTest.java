package com.fenrelio.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.TreeSet;
import java.util.stream.Collectors;

import standin.map.MapServer;

/**
 * With EID updates on, the SDK fetches each building's EID files and positioning learns the
 * buildings' EIDs.
 */
@RunWith(RobolectricTestRunner.class)
public class EidUpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    private static Set<String> eidFiles(String building) {
        return MapServer.start().paths().stream().filter(p -> p.startsWith("/eid/" + building + "_")).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    public void downloadsTheBuildingsEidFilesAndEnablesPositioning() {
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).positioningEidUpdatesEnabled(true).build());

        assertTrue(SdkTestSupport.await(LocationServices::hasAnyEid, 20000));
        // First the current period of every building, from the configured EID address.
        for (String building : List.of("R001", "R028", "K1")) {
            Set<String> files = eidFiles(building);
            assertEquals(files.toString(), 1, files.size());
            assertTrue(files.iterator().next().matches("/eid/" + building + "_\\d{8}T000000Z\\.zip"));
        }

        // 30 s later the periods ahead, every 3 days for 30 days.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // (the buildings' downloads run side by side: wait until all have come)
        Supplier<Set<String>> r001AsK1 = () -> eidFiles("R001").stream().map(p -> p.replace("R001", "K1")).collect(Collectors.toSet());
        assertTrue(SdkTestSupport.await(() -> List.of("R001", "R028", "K1").stream().allMatch(b -> eidFiles(b).size() >= 10)
                && eidFiles("K1").equals(r001AsK1.get())));
        assertEquals(eidFiles("K1"), r001AsK1.get());
    }

    @Test
    public void aRestartFetchesOnlyThePeriodsNotHeldYet() {
        SdkConfig config = SdkTestSupport.defaultConfig(app).positioningEidUpdatesEnabled(true).build();
        SdkTestSupport.start(app, config);
        assertTrue(SdkTestSupport.await(LocationServices::hasAnyEid, 20000));
        String held = eidFiles("R001").iterator().next();
        FenrelioClient.getInstance().stop();

        SdkTestSupport.start(app, config);
        assertTrue(SdkTestSupport.await(() -> eidFiles("R001").size() == 2, 20000));
        assertEquals(held, eidFiles("R001").iterator().next());
        assertEquals(1, MapServer.start().paths().stream().filter(held::equals).count());
    }

    @Test
    public void theHealthCheckReportsEachBuildingsEidState() {
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).positioningEidUpdatesEnabled(true)
                .developerOptions(DeveloperOptions.getLimitedFieldTestOptions() | DeveloperOptions.WITH_EID_MONITOR).build());
        assertTrue(SdkTestSupport.await(LocationServices::hasAnyEid, 20000));

        // A check every minute: the first loads the buildings, a later one reports them.
        assertTrue(SdkTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            String log = Monitor.getTail(new StringBuilder());
            return List.of("R001", "R028", "K1").stream().allMatch(b -> log.contains(b + "=true"));
        }));
    }

    @Test
    public void eidFilesWithoutTheBuildingsBeaconsLeavePositioningOff() {
        JsonObject seed = MapServer.loadSeed();
        seed.remove("beacons");
        MapServer.start(seed, MapServer.PORT);
        List<String> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getAction());
            }
        }, new IntentFilter(LocationServices.STATUS_LOCATION_NO_VALID_EID));

        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).positioningEidUpdatesEnabled(true).build());

        assertTrue(SdkTestSupport.await(() -> !statuses.isEmpty(), 20000));
        assertEquals(1, eidFiles("K1").size());
        assertFalse(LocationServices.hasAnyEid());
    }
}
