package com.fenrelio.sdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.common.UnauthorizedApiAccessRuntimeException;
import com.fenrelio.sdk.location.Tools;
import com.fenrelio.sdk.maps.internal.MonitorFragment;
import com.fenrelio.sdk.utils.internal.Monitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.map.MapServer;

/**
 * With developer options on, the map's monitor button opens the SDK's log, which follows new
 * lines and shares the log files; the raw positioning tools stay closed to other callers.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;
    private FenrelioMapView mapView;

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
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

    private void showMap(int developerOptions) {
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).developerOptions(developerOptions).build());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mapView = new FenrelioMapView(activity);
        activity.setContentView(mapView, new ViewGroup.LayoutParams(800, 1200));
        mapView.onCreate(null);
        mapView.onStart();
        mapView.onResume();
        mapView.layout(0, 0, 800, 1200);
        List<FenrelioMap> maps = new ArrayList<>();
        mapView.getMapAsync((OnMapReadyCallback) maps::add);
        assertTrue(SdkTestSupport.await(() -> !maps.isEmpty()));
    }

    @Test
    public void monitorButtonShowsFollowsAndSharesTheSdkLog() {
        showMap(DeveloperOptions.getDefaultOptions());
        View button = mapView.findViewById(R.id.fenrelio_map_fab_monitor);
        assertTrue(SdkTestSupport.await(() -> button.getVisibility() == View.VISIBLE));

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MonitorFragment monitor = (MonitorFragment) activity.getFragmentManager().findFragmentByTag("monitor-view");
        TextView log = monitor.getView().findViewById(R.id.monitor_text);
        assertTrue(log.getText().toString(), log.getText().toString().contains("[  MAP  ] map ready"));

        Monitor.add(Monitor.TAG_APP, "a new line");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(log.getText().toString().contains("[  APP  ] a new line\n"));

        monitor.getView().findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.toString(), files.contains(Uri.parse("content://fi.weldevel.aaltospace.fenrelio.fileprovider/fenrelio_logs/"
                + Monitor.getCurrentSdkLogFile().getName())));
    }

    @Test
    public void pausedMonitorStopsFollowingAndDeleteKeepsOnlyTheCurrentLog() throws Exception {
        showMap(DeveloperOptions.getDefaultOptions());
        mapView.findViewById(R.id.fenrelio_map_fab_monitor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((MonitorFragment) activity.getFragmentManager().findFragmentByTag("monitor-view")).getView();
        TextView log = view.findViewById(R.id.monitor_text);

        view.findViewById(R.id.refresh_button).performClick();
        Monitor.add(Monitor.TAG_APP, "while paused");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(log.getText().toString().contains("while paused"));
        view.findViewById(R.id.refresh_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(log.getText().toString().contains("while paused"));

        File old = new File(Monitor.getCurrentSdkLogFile().getParentFile(), "log_2020-01-01T000000_1.txt");
        assertTrue(old.createNewFile());
        view.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists());
        assertEquals(List.of(Monitor.getCurrentSdkLogFile()), List.of(Monitor.getAllSdkLogFiles(app)));
    }

    @Test
    public void positioningToolsRefuseCallersOutsideTheAllowList() {
        assertThrows(UnauthorizedApiAccessRuntimeException.class, () -> Tools.requestNearbyBeacons(eids -> { }));
        assertThrows(UnauthorizedApiAccessRuntimeException.class, () -> Tools.requestRawGrid((lat, lon, rows, columns, grid) -> { }));
    }
}
