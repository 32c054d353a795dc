/*
 * Extends the Mapbox map view with its own controls: a locate-me button, a level picker, a
 * settings button, status icons, a full-screen status overlay and bottom sheets, all kept in step
 * with the SDK client's state. Construction inflates these views and subscribes to the client's
 * observable. onCreate and later config notifications go through applyConfig, which loads the
 * style file and starts a MapServerController; that controller's start callback calls
 * retryMapInit, and initMap builds the FenrelioMap once getMapAsync has been called. Until
 * setupMap fills mapHolder, work that needs the map is queued by whenMapReady and run when
 * setupMap finishes. The locate-me button's look and click action are redrawn from three stored
 * values: deviceStatus, mapMode and blueDotMode.
 */
package com.fenrelio.sdk.maps;

import android.animation.Animator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.PreferenceServices;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SdkLoadException;
import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SystemStatus;
import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.UnauthorizedApiAccessRuntimeException;
import com.fenrelio.sdk.directions.Route;
import com.fenrelio.sdk.directions.RouteListener;
import com.fenrelio.sdk.directions.RouteOptionsFactory;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.directions.RoutePlanState;
import com.fenrelio.sdk.directions.Waypoint;
import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.location.BluetoothServices;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationRequest;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.maps.internal.MonitorFragment;
import com.fenrelio.sdk.maps.model.IndoorBuilding;
import com.fenrelio.sdk.search.SearchManager;
import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.CompassUtils;
import com.fenrelio.sdk.utils.PermissionChecker;
import com.fenrelio.sdk.utils.internal.DrawableUtils;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.NetworkUtils;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes the client's observable from construction until onDestroy; update reacts to a config, a
 * load exception or an Integer status pushed through it.
 */
public final class FenrelioMapView extends MapView implements Observer {

    public static final String MAP_OPTIONS = "fenrelio-map-options";

    /**
     * Values for setBlueDotHeadingModeBehavior, which treats any int other than ROTATE_CAMERA,
     * out-of-range values included, as ROTATE_CONE.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface HeadingModeBehavior {
        int ROTATE_CAMERA = 0;
        int ROTATE_CONE = 1;
    }

    /**
     * Gives access to the map built in setupMap. The mapHolder field stays null until then and is
     * set back to null in onDestroy, so a null check on it is how the rest of the class tells
     * whether the map exists.
     */
    private interface MapHolder {
        FenrelioMap get();
    }

    /**
     * Run once the style has loaded, from the map callbacks' onStyleLoaded; initMap passes one
     * that hands the map to the caller.
     */
    private interface MapSetupCallback {
        void onSetup();
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the view. onStop removes every callback it holds, which also drops pending delayed work such
     * as startup checks, permission rechecks and sheet collapses.
     */
    private final Handler handler = new Handler();
    /**
     * Null while nothing is queued. whenMapReady creates it on first use, and runPendingActions
     * runs it in insertion order and resets it to null.
     */
    private List<Runnable> pendingActions = null;

    /**
     * Read when setupMap builds the map, so setMapOptions affects the map only if it is called
     * before setup. The settings sheet, applyConfig and the routing-failed sheet also read it
     * later.
     */
    private FenrelioMapOptions mapOptions = new FenrelioMapOptions();
    /**
     * Last modes reported by the map callbacks. They are stored so refreshDeviceStatus can redraw
     * the locate-me button when only the device status changes.
     */
    private FenrelioMap.MapMode mapMode = FenrelioMap.MapMode.NORMAL;
    private FenrelioMap.BlueDotMode blueDotMode = FenrelioMap.BlueDotMode.NORMAL;
    private Observable sdkObservable;

    /**
     * Set by the first applyConfig, so any later config, whether pushed or default, is ignored.
     */
    private boolean configured = false;
    /**
     * True from a successful startMapIfReady until onStop. While it is false, location updates and
     * compass reports are ignored.
     */
    private boolean started = false;
    /**
     * Set only by getMapAsync. retryMapInit checks it so the style server callback does not start
     * the map before a caller has asked for it.
     */
    private boolean mapRequested = false;

    private MapHolder mapHolder;
    private OnMapReadyCallback mapReadyCallback = null;

    private View compassView;
    private View controlsContainer;
    private View logicalCenterView;
    private TextView debugTextView;
    private TextView attributionView;
    private MapServerController styleLoader = null;
    private ImageButton settingsButton;
    private ViewGroup externalFabContainer;
    private UserLocationView userLocationView;
    private LoadingScreenController statusView;

    private RouteNavigator navigator = null;

    private boolean levelPickerEnabled = true;
    private LevelPickerView levelPicker;

    private CompassUtils compassUtils;
    private boolean compassCalibrationEnabled = true;
    private CompassUtils.CompassStateListener compassCalibrationListener = null;

    /**
     * Starts empty and is replaced whenever a location reports a different building reference, see
     * updateBuildingRef.
     */
    private String buildingRef = "";
    /**
     * Starts as the unknown status string, so the first status read that differs from it redraws
     * the locate-me button.
     */
    private String deviceStatus = "com.fenrelio.sdk.DEVICE_STATUS_UNKNOWN";

    private final BottomSheetController bottomSheetController = new BottomSheetController();

    /**
     * Created only when the config's developer options turn on floating info. onStop and
     * startMapIfReady stop and restart its reporting.
     */
    private DiagnosticsReporter floatingInfo = null;

    private FloatingActionButton locateMeButton;
    /**
     * Set while a positioning dialog is open so updateStatus can refresh it. The dialog's close
     * callback sets it back to null.
     */
    private PositioningDialogs.Refresher activeDialog = null;
    private ViewGroup overlayScreen;
    private boolean statusIconsEnabled = true;
    /**
     * Whether the compass and the map controls are currently shown. animateOverlays sets it as
     * soon as a fade starts, which keeps onSlide from restarting the same fade on every slide
     * event.
     */
    private boolean overlaysVisible = true;

    private ViewGroup statusIconContainer;

    /**
     * Padding supplied by the app. updatePadding adds the bottom sheet's visible height to the
     * bottom value before passing it to the map.
     */
    private int widgetPaddingLeft = 0;
    private int widgetPaddingTop = 0;
    private int widgetPaddingRight = 0;
    private int widgetPaddingBottom = 0;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LocateMeButtonMode {
        int NORMAL = 0;
        int FOLLOW_USER = 1;
        int HEADING = 2;
    }

    /**
     * Order of modes the locate-me button cycles through. inflateViews fills it with NORMAL and
     * FOLLOW_USER, plus HEADING when the device has a compass, and setLocateMeButtonModes replaces
     * it.
     */
    private final List<Integer> locateMeModes = new ArrayList<>();
    /**
     * Current position in the cycle. getNextToggleMode looks it up with indexOf, so a value
     * missing from the list (index -1) makes the next tap pick the first entry.
     */
    private int locateMeMode = 0;

    public interface LocateMeButtonListener {
        /**
         * Called when locate me button is clicked.
         * @return true if button default action (changing locateMeButtonMode) should not continue
         */
        boolean onClick(FenrelioMap.MapMode mapMode);
    }

    private LocateMeButtonListener locateMeButtonListener;

    /**
     * Every constructor calls inflateViews, which also subscribes this view to the client's
     * observable until onDestroy.
     */
    public FenrelioMapView(Context context) {
        super(context);
        inflateViews(getContext());
    }

    public FenrelioMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(getContext());
    }

    public FenrelioMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews(getContext());
    }

    /**
     * The Mapbox options go to the superclass; the Fenrelio options are kept for building
     * FenrelioMap in setupMap.
     */
    public FenrelioMapView(Context context, FenrelioMapOptions fenrelioMapOptions) {
        super(context, fenrelioMapOptions.getMapboxMapOptions());
        mapOptions = fenrelioMapOptions;
        inflateViews(getContext());
    }

    private boolean locateMeEnabled = true;

    /**
     * Enables/disables locate me button.
     *
     * @param enableLocateMeFab True for enabling, false for disabling
     */
    public final void enableLocateMeButton(boolean enableLocateMeFab) {
        // The flag is also read when the status overlay shows or hides, so a button disabled here
        // stays hidden after the overlay goes away.
        this.locateMeEnabled = enableLocateMeFab;
        if (this.locateMeEnabled) {
            this.locateMeButton.show();
        } else {
            this.locateMeButton.hide();
        }
    }

    /**
     * Before the map exists, only the flag is stored; setupMap passes it to setIndoorAutoFocus
     * when it builds the map.
     */
    public void enableLevelPicker(boolean enable) {
        this.levelPickerEnabled = enable;
        if (mapHolder != null) {
            mapHolder.get().setIndoorAutoFocus(enable);
        }
    }

    public void acceptRoute() {
        if (navigator != null) {
            navigator.acceptRoute(LocationServices.getLocationProvider().getUserLocation());
        }
    }

    public void addBottomSheetStateListener(BottomSheetStateListener listener) {
        bottomSheetController.addListener(listener);
    }

    /**
     * The first custom view shows the container and hides the bottom margin spacer;
     * removeCustomView undoes both only when the last child is removed.
     */
    public void addCustomView(View view) {
        externalFabContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.fenrelio_map_fab_bottom_margin_view).setVisibility(View.GONE);
        externalFabContainer.addView(view);
    }

    /**
     * prepareCollapse runs now and the collapse itself runs 100 ms later on the handler. If onStop
     * runs within that time, the collapse is dropped.
     */
    public void collapseBottomSheet() {
        bottomSheetController.prepareCollapse();
        handler.postDelayed(bottomSheetController::collapseSheet, 100);
    }

    public void detachBottomSheet() {
        bottomSheetController.dismiss(true);
    }

    /**
     * If the style loader already exists, the map starts at once. Otherwise the style server's
     * start callback reaches retryMapInit later, and mapRequested lets it go ahead. The callback
     * is cleared after its single use in initMap.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mapReadyCallback = callback;
        mapRequested = true;
        if (styleLoader != null) {
            initMap();
        }
    }

    public boolean isNavigating() {
        if (navigator != null) {
            return navigator.isTracking();
        }
        return false;
    }

    public boolean isRouteOverviewShown() {
        if (navigator != null) {
            return navigator.isActive();
        }
        return false;
    }

    /**
     * Casts the view's context to Activity, so it throws ClassCastException when the view was
     * created with another kind of context.
     */
    public void launchCompassCalibrationDialog() {
        PositioningDialogs.showCompassCalibration((Activity) getContext());
    }

    /**
     * Moves navigation to the requested destination waypoint.
     *
     * @param targetWaypoint A waypoint indicating the target destination.
     */
    public void navigateTo(Waypoint targetWaypoint) {
        if (navigator != null) {
            navigator.moveToWaypoint(targetWaypoint);
        }
    }

    public void nextWaypoint(Waypoint waypoint) {
        if (navigator != null) {
            navigator.advanceWaypoint(waypoint);
        }
    }

    public boolean onBackPressed() {
        return bottomSheetController.handleBackPressed();
    }

    /**
     * Called from the host's onCreate. It picks a status screen from the client's current status
     * code, registers the broadcast receivers, and applies the default config only on the progress
     * path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int fenrelioStatus = FenrelioClient.getInstance().getStatus();
        Monitor.add("[  MAP  ]", "create: " + this + ", status: " + fenrelioStatus);

        boolean proceedWithMap = false;

        // Codes 0, -1 and 4 each get their own screen. Any other code shows progress and is the
        // only case that applies the default config here; otherwise the config arrives later
        // through update.
        if (fenrelioStatus == 0) {
            statusView.showNotStarted();
        } else if (fenrelioStatus == -1) {
            statusView.showStartFailure(FenrelioClient.getInstance().getSdkLoadingException());
        } else if (fenrelioStatus != 4) {
            proceedWithMap = true;
            statusView.showProgress();
        } else {
            statusView.showInitializing();
        }

        // Registered whatever the status, and unregistered in onDestroy.
        registerReceivers();

        if (proceedWithMap && SdkConfig.hasDefault()) {
            applyConfig(SdkConfig.getDefault());
        }
    }

    @Override
    public void onDestroy() {
        // Order of teardown: receivers and the observer go first so no broadcast or client
        // notification reaches a half-released view. Then tracking and the style server stop, the
        // map's receivers are released, and the holder is dropped before the Mapbox teardown.
        Monitor.add("[  MAP  ]", "destroy " + this);

        unregisterReceivers();
        sdkObservable.deleteObserver(this);
        if (navigator != null) {
            navigator.setTrackingEnabled(false);
        }
        if (styleLoader != null) {
            styleLoader.stop();
            styleLoader = null;
        }
        if (mapHolder != null) {
            mapHolder.get().destroyReceivers();
        }
        mapHolder = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Monitor.d("Low Memory Warning!");
    }

    /**
     * Live users are cleared on pause and requested again in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapHolder != null) {
            mapHolder.get().clearLiveUsers();
        }
    }

    @Override
    public void onResume() {
        // Reads the device status again, because Bluetooth or location may have changed while
        // paused. It redraws the button only if the status changed, and refreshes the sheet and
        // any open dialog.
        super.onResume();
        updateStatus();
        if (mapHolder != null) {
            mapHolder.get().refreshLiveUsers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        startMapIfReady();
    }

    /**
     * Clearing started makes onLocationChanged and the compass callback ignore input until
     * startMapIfReady runs again.
     */
    @Override
    public void onStop() {
        super.onStop();
        started = false;
        // Removes every posted and delayed runnable, not only the ones tied to this stop.
        handler.removeCallbacksAndMessages(null);
        if (mapHolder != null) {
            mapHolder.get().stopTracking();
        }
        compassUtils.stop();
        if (floatingInfo != null) {
            floatingInfo.stopReporting();
        }
    }

    /**
     * Pauses only while the navigator is tracking and reports that it is not routing; otherwise
     * the call does nothing.
     */
    public void pauseNavigation() {
        if (isNavigating() && !navigator.isRouting()) {
            navigator.pause();
        }
    }

    public void removeBottomSheetStateListener(BottomSheetStateListener listener) {
        bottomSheetController.removeListener(listener);
    }

    public void removeCustomView(View customView) {
        externalFabContainer.removeView(customView);
        if (externalFabContainer.getChildCount() == 0) {
            externalFabContainer.setVisibility(View.GONE);
            findViewById(R.id.fenrelio_map_fab_bottom_margin_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resumes only while the navigator is tracking and reports that it is routing.
     */
    public void resumeNavigation() {
        if (isNavigating() && navigator.isRouting()) {
            navigator.resume();
        }
    }

    /**
     * Sets optional behavior for {@link FenrelioMap.BlueDotMode#HEADING} mode.
     *
     * @param mode One of
     * {@link FenrelioMapView.HeadingModeBehavior#ROTATE_CAMERA}
     * {@link FenrelioMapView.HeadingModeBehavior#ROTATE_CONE}
     */
    public void setBlueDotHeadingModeBehavior(@HeadingModeBehavior int mode) {
        // Only the exact ROTATE_CAMERA value rotates the map; every other int takes the cone
        // branch.
        if (mode == HeadingModeBehavior.ROTATE_CAMERA) {
            userLocationView.setMapRotationListener();
        } else { // ROTATE_CONE
            userLocationView.setAccuracyRotationListener();
        }
    }

    public void setBottomSheet(BottomSheet bottomSheet) {
        // Uses the same starting state value, 7, that setBottomSheet(View, OnDetachCallback)
        // passes through showBottomSheetView.
        bottomSheetController.attach(bottomSheet, 7);
    }

    public void setBottomSheetVisible(boolean visible) {
        bottomSheetController.setVisible(visible);
    }

    public void setCompassCalibrationDialogEnabled(boolean enabled) {
        compassCalibrationEnabled = enabled;
    }

    public void setCompassCalibrationRecommendedListener(
            CompassUtils.CompassStateListener compassCalibrationListener) {
        this.compassCalibrationListener = compassCalibrationListener;
    }

    public void setLocateMeButtonListener(LocateMeButtonListener listener) {
        this.locateMeButtonListener = listener;
    }

    /**
     * Sets the cycle of modes for the Locate Me button
     *
     * @param modes an array of modes to be cycled through when the Locate Me button is tapped
     *
     * Default: NORMAL, FOLLOW_USER, HEADING if device has compass
     */
    public void setLocateMeButtonModes(int[] modes) {
        // Accepts a non-null array that is empty or starts with NORMAL; null or a different first
        // entry throws. Duplicates are skipped, and HEADING is logged and dropped on devices
        // without a compass. For example, {NORMAL, HEADING, NORMAL, FOLLOW_USER} on such a device
        // becomes [NORMAL, FOLLOW_USER]. An empty array empties the cycle, and the button's
        // default click then does nothing.
        if (modes != null && (modes.length <= 0 || modes[0] == LocateMeButtonMode.NORMAL)) {
            locateMeModes.clear();
            for (int mode : modes) {
                if (!locateMeModes.contains(mode)) {
                    if (mode == LocateMeButtonMode.HEADING && !CompassUtils.hasCompass(getContext())) {
                        Monitor.add("[ ERROR ]", "Device does not have compass. Cannot use LocateMeButtonMode.HEADING");
                    } else {
                        locateMeModes.add(mode);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("First LocateMeButtonMode must be LocateMeButtonMode.NORMAL");
        }
    }

    /**
     * Only settings read after this call see the new options; the map keeps the options it was
     * built with.
     */
    public void setMapOptions(FenrelioMapOptions options) {
        this.mapOptions = options;
    }

    /**
     * A disabled button is dimmed to 20% opacity instead of being hidden.
     */
    void setSettingsButtonEnabled(boolean enabled) {
        if (enabled) {
            settingsButton.setEnabled(true);
            settingsButton.setAlpha(1.0f);
        } else {
            settingsButton.setEnabled(false);
            settingsButton.setAlpha(0.2f);
        }
    }

    /**
     * Needs the map: mapHolder is used here without a null check. The stored values are kept so
     * that later bottom sheet changes can add the sheet height to the bottom padding.
     */
    public void setWidgetPadding(int left, int top, int right, int bottom) {
        findViewById(R.id.sp_map_padding).setPadding(left, top, right, bottom);
        mapHolder.get().setCompassOffsets(left, top, right, bottom);
        widgetPaddingLeft = left;
        widgetPaddingTop = top;
        widgetPaddingRight = right;
        widgetPaddingBottom = bottom;
        updatePadding();
    }

    /**
     * Saved sheet states are cleared before showing. configureInfoOptions reads the map, so this
     * needs the map to exist.
     */
    public void showInfoBottomSheet(InfoBottomSheetOptions options) {
        bottomSheetController.clearSavedStates();
        bottomSheetController.show(configureInfoOptions(options));
    }

    public void showLogicalCenter(boolean visible) {
        logicalCenterView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Before the map exists, the call queues itself and runs again after setup. The navigator is
     * created lazily with callbacks bound to the current map and shared with startNavigation.
     */
    public void showRouteOverview(RoutePlan plan, RouteListener callback) {
        if (mapHolder != null) {
            if (navigator == null) {
                navigator = new RouteNavigator(getContext(), createNavigationCallback(mapHolder.get()));
            }
            navigator.previewRoute(
                    plan,
                    plan.previewRouteOptionsFactory,
                    LocationServices.getLocationProvider().getUserLocation(),
                    callback);
        } else {
            whenMapReady(() -> showRouteOverview(plan, callback));
        }
    }

    public void showSearchBottomSheet(SearchBottomSheetOptions options) {
        showSearchSheetWhenReady(options);
    }

    /**
     * true builds a default search sheet whose result opens an item info sheet; false clears the
     * pending search options and hides the sheet.
     */
    public void showSearchBottomSheet(final boolean visible) {
        if (visible) {
            showSearchSheetWhenReady(createSearchSheet());
        } else {
            hideSearchSheet();
        }
    }

    /**
     * Turning icons off removes the current ones; turning them on shows nothing until the next
     * location or download event adds an icon.
     */
    public void showStatusIcons(boolean show) {
        this.statusIconsEnabled = show;
        if (!show) {
            StatusViews.clearStatusViews(statusIconContainer);
        }
    }

    /**
     * Unlike showRouteOverview this does not queue: if no navigator exists yet, it reads the map
     * at once, so the map must be ready.
     */
    public void startNavigation(RoutePlan plan, RouteListener callback) {
        if (navigator == null) {
            navigator = new RouteNavigator(getContext(), createNavigationCallback(mapHolder.get()));
        }
        navigator.startNavigation(
                plan,
                plan.routeOptionsFactory,
                LocationServices.getLocationProvider().getUserLocation(),
                callback);
    }

    /**
     * Only stops tracking; the navigator is kept and reused by later overview or navigation calls.
     */
    public void stopNavigation() {
        if (navigator != null) {
            navigator.setTrackingEnabled(false);
        }
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Config and load failures are posted to the handler so they run on the view's thread. The
        // Integer 5 case runs on the notifying thread: it applies the default config if none has
        // been applied and then tries to start.
        if (data instanceof SdkConfig) {
            handler.post(() -> applyConfig((SdkConfig) data));
        } else if (data instanceof SdkLoadException) {
            handler.post(() -> statusView.showStartFailure(
                        FenrelioClient.getInstance().getSdkLoadingException()));
        } else if (data instanceof Integer && ((int) data == 5)) {
            // The configured guard stops a config that was already applied in onCreate or through
            // an SdkConfig notification from being applied again.
            if (!configured && SdkConfig.hasDefault()) {
                applyConfig(SdkConfig.getDefault());
            }
            startMapIfReady();
        }
    }

    public void updateRoutePlan(RoutePlan newPlan) {
        if (navigator != null) {
            navigator.recalculateRoute(newPlan, LocationServices.getLocationProvider().getUserLocation());
        }
    }

    /**
     * Exceptions are swallowed so onDestroy continues; for example, unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterReceivers() {
        try {
            getContext().unregisterReceiver(stateReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(permissionsReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
        } catch (Exception ignored) { }
    }

    /**
     * Replaces the button's click action with opening the enable-positioning dialog and tracking
     * it in activeDialog until it closes.
     */
    private void bindLocateMeDialog() {
        locateMeButton.setOnClickListener((v) -> activeDialog = PositioningDialogs
                .showEnablePositioningDialog(getContext(), i -> activeDialog = null));
    }

    /**
     * Bottom padding is the app's bottom value plus the sheet's visible height; for example, 16
     * and 300 give the map 316, and the camera animates to that padding over 1000 ms. The logical
     * center view gets only the 300. Before the map exists, each call queues one more copy of
     * itself.
     */
    private void updatePadding() {
        if (mapHolder != null) {
            int padding = bottomSheetController.getVisibleHeight();
            mapHolder.get().setPadding(widgetPaddingLeft, widgetPaddingTop, widgetPaddingRight,
                    widgetPaddingBottom + padding);
            mapHolder.get().animateCamera(CameraUpdateFactory.paddingTo(widgetPaddingLeft,
                    widgetPaddingTop, widgetPaddingRight, widgetPaddingBottom + padding),
                    1000);
            logicalCenterView.setPadding(0, 0, 0, padding);
        } else {
            whenMapReady(this::updatePadding);
        }
    }

    /**
     * Needs a default config for the GPS threshold. The priority value 100 is passed through
     * unchanged.
     */
    private static LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest().setPriority(100);
        request.setGpsThreshold(SdkConfig.getDefault().getMapLocationRequestGpsThreshold());
        return request;
    }

    /**
     * Show swaps the overlay content and hides the locate-me and settings buttons when the fade
     * starts. Hide restores them only when the fade-out ends, and the locate-me button only if the
     * app still has it enabled.
     */
    private LoadingScreenController.LoadingScreenView createOverlayCallback() {
        return new LoadingScreenController.LoadingScreenView() {

            @Override
            public void hide() {
                Utils.fadeOutAndHide(overlayScreen, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setOverlayScreenVisibility(false);
                        overlayScreen.removeAllViews();
                        if (locateMeEnabled) {
                            locateMeButton.show();
                        }
                        settingsButton.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }

                    @Override
                    public void onAnimationStart(Animator animation) { }
                });
            }

            @Override
            public void show(View content) {
                Utils.fadeIn(overlayScreen, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setOverlayScreenVisibility(true);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        setOverlayScreenVisibility(true);
                        overlayScreen.removeAllViews();
                        overlayScreen.addView(content);
                        if (locateMeEnabled) {
                            locateMeButton.hide();
                        }
                        settingsButton.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
            }
        };
    }

    /**
     * The controls and the overlay are never shown together. Alpha is reset with visibility so the
     * next fade starts from a known value.
     */
    private void setOverlayScreenVisibility(boolean visible) {
        if (visible) {
            controlsContainer.setVisibility(GONE);
            overlayScreen.setVisibility(VISIBLE);
            overlayScreen.setAlpha(1f);
        } else {
            controlsContainer.setVisibility(VISIBLE);
            overlayScreen.setVisibility(GONE);
            overlayScreen.setAlpha(0f);
        }
    }

    /**
     * Sink for the diagnostics reporter: reports become the debug text, and the active flag shows
     * or hides that text view.
     */
    private DiagnosticsReporter.ReportSink createFloatingInfoCallback() {
        return new DiagnosticsReporter.ReportSink() {
            @Override
            public void onReport(String message) {
                debugTextView.setText(message);
            }

            @Override
            public void setActive(boolean active) {
                if (active) {
                    debugTextView.setVisibility(VISIBLE);
                } else {
                    debugTextView.setVisibility(GONE);
                }
            }
        };
    }

    private void initMap() {
        // Each call asks Mapbox for the map again. setupMap builds the FenrelioMap only when none
        // exists, and the delivery steps run from onStyleLoaded through the setup callback.
        super.getMapAsync(mapboxMap -> {
            Monitor.add("[  MAP  ]", "map ready");
            setupMap(mapboxMap, () -> {
                // Positioning is applied before the caller receives the map, so the caller's own
                // location settings come after it. The callback is then cleared, indoor state is
                // reset, and the delayed startup checks are scheduled.
                applyPositioning(mapHolder.get());
                mapReadyCallback.onMapReady(mapHolder.get());
                mapReadyCallback = null;
                mapHolder.get().clearIndoorState();
                scheduleStartupChecks();
                showMonitorButton(); // just for dev mode
            });
        });
    }

    /**
     * Clears the pending options as well as hiding, so the search sheet is not shown again from
     * those options.
     */
    private void hideSearchSheet() {
        bottomSheetController.setPendingOptions((BottomSheetOptions) null);
        bottomSheetController.setVisible(false);
    }

    /**
     * setupMap sets mapHolder before calling this, so queued actions that check for the map run
     * directly instead of queuing again.
     */
    private void runPendingActions() {
        if (pendingActions != null) {
            for (Runnable pendingAction : pendingActions) {
                pendingAction.run();
            }
        }
        pendingActions = null;
    }

    /**
     * Shared by onResume and the Bluetooth and location receivers: it redraws the button only on a
     * status change, and always refreshes the sheet and any open dialog.
     */
    private void updateStatus() {
        refreshDeviceStatus(false);
        bottomSheetController.refreshSheet();
        if (activeDialog != null) {
            activeDialog.refresh();
        }
    }

    /**
     * Bluetooth and location changes are system broadcasts registered on the context; SDK status
     * events go through LocalBroadcastManager. statusReceiver is registered once per action and
     * tells the actions apart in onReceive.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        getContext().registerReceiver(stateReceiver, intentFilter);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(permissionsReceiver,
                new IntentFilter("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID"));
    }

    /**
     * The controls get a top padding equal to the sheet's visible height, for example 300 px top
     * padding with a 300 px visible sheet.
     */
    private void updateControlsPadding() {
        controlsContainer.setPadding(0,
                bottomSheetController.getVisibleHeight(),
                0, 0);
    }

    /**
     * The fatal screen's button fades the overlay out and hides the status screen at the end of
     * the fade; nothing else is restarted.
     */
    private void showStatusError() {
        statusView.showBluetoothFatal(view -> Utils.fadeOutAndHide(overlayScreen, new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.hide();
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationStart(Animator animation) { }
        }));
    }

    /**
     * Same as showStatusError, except that Bluetooth is restarted after the overlay has faded out.
     */
    private void showBluetoothRestart() {
        statusView.showBluetoothProblem(view -> Utils.fadeOutAndHide(overlayScreen, new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.hide();
                BluetoothServices.restartBluetooth();
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationStart(Animator animation) { }
        }));
    }

    /**
     * Does nothing while a status screen is showing. Only the GPS-off and Bluetooth-off statuses
     * open the enable-positioning dialog; any other status is ignored.
     */
    private void checkPermissions() {
        refreshDeviceStatus(false);
        if (!statusView.isShowing()) {
            switch (deviceStatus) {
                case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                    activeDialog = PositioningDialogs.showEnablePositioningDialog(getContext(), i -> activeDialog = null);
                    break;
            }
        }
    }

    /**
     * Shown only after a config has been applied and its developer options are on; applyConfig
     * hides the button otherwise.
     */
    private void showMonitorButton() {
        if (configured && DeveloperOptions.isEnabled(SdkConfig.getDefault().getDeveloperOptions())) {
            ((FloatingActionButton) findViewById(R.id.fenrelio_map_fab_monitor)).show();
        }
    }

    /**
     * Gated by the map options. The error view's button dismisses the sheet, which is attached
     * with starting state 3.
     */
    private void showRoutingFailedSheet() {
        if (mapOptions.isRoutingFailedBottomSheetEnabled()) {
            View view = NavigationErrorViews.create(getContext(),
                    view1 -> bottomSheetController.dismiss(true));
            showBottomSheetView(view, 3, null);
        }
    }

    /**
     * Needs the map, because the options are bound to it. The settings button is hidden while the
     * status overlay is shown.
     */
    private void showSettingsSheet() {
        BottomSheetOptions options = new SettingsBottomSheetOptions()
                .setSettingsEnabled(mapOptions.isSettingsEnabled())
                .withMap(mapHolder.get())
                .withMapView(this);
        bottomSheetController.show(options);
    }

    /**
     * The started flag makes repeated calls do nothing until onStop clears it; calls are reached
     * from onStart and from the Integer status update.
     */
    private void startMapIfReady() {
        if (FenrelioClient.getInstance().getStatus() == 5
                && !started) {
            if (mapHolder != null) {
                mapHolder.get().resumeLocationUpdates();
            }
            if (floatingInfo != null) {
                floatingInfo.startReporting();
            }
            started = true;
        }
    }

    /**
     * Returns a new array in left, top, right, bottom order, the same order
     * setWidgetPadding(int[]) reads.
     */
    public int[] getWidgetPadding() {
        return new int[] {widgetPaddingLeft, widgetPaddingTop, widgetPaddingRight, widgetPaddingBottom};
    }

    public void setBottomSheet(View view,
                               BottomSheet.OnDetachCallback detachCallback) {
        showBottomSheetView(view, 7, detachCallback);
    }

    /**
     * Reads indexes 0 to 3: a shorter array throws ArrayIndexOutOfBoundsException and extra
     * entries are ignored.
     */
    public void setWidgetPadding(int[] padding) {
        setWidgetPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    /**
     * Inflates the tool layout into this view. It looks up the child views, hides the
     * map-dependent ones (user location, level picker, locate-me button, custom view container),
     * wires the settings click, and builds the status overlay controller and the compass helper.
     */
    private void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fenrelio_map_tools, this, true);

        debugTextView = findViewById(R.id.sp_map_debug_textview);
        debugTextView.setVisibility(GONE);

        attributionView = findViewById(R.id.attribution);
        logicalCenterView = findViewById(R.id.sp_map_logical_center);
        settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(v -> showSettingsSheet());
        // Subscribing here means every constructed view receives client notifications until
        // onDestroy removes it.
        sdkObservable = FenrelioClient.getInstance().getObservable();
        sdkObservable.addObserver(this);
        
        // Below API 23 the info icon is tinted in code and set as the attribution's top drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Drawable icInfo = DrawableUtils.getTintedDrawable(
                context.getResources(),
                R.drawable.sp_ic_info,
                R.color.colorPrimary
            );
            attributionView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                icInfo,
                null,
                null
            );
        }

        userLocationView = findViewById(R.id.fenrelio_map_user_location_view);
        userLocationView.setVisibility(GONE); // hide by default (no map/gps).
        levelPicker = findViewById(R.id.fenrelio_map_level_switcher);
        levelPicker.setFocusable(true);
        levelPicker.setVisibility(GONE); // hide by default (no map)
        controlsContainer = findViewById(R.id.fenrelio_map_controls_container);
        compassView = findViewWithTag("compassView");
        externalFabContainer = findViewById(R.id.fenrelio_map_external_fabs);
        externalFabContainer.setVisibility(GONE);
        ViewGroup container = findViewById(R.id.sp_bottom_sheet_frame);
        View shadowView = findViewById(R.id.bottomsheet_top_shadow);
        bottomSheetController.initialize(container, shadowView);

        locateMeButton = findViewById(R.id.fenrelio_map_fab_navigate);
        locateMeButton.setVisibility(GONE); // hide by default (no map/gps)

        overlayScreen = findViewById(R.id.sp_map_overlay_screen);
        statusView = new LoadingScreenController(getContext(), createOverlayCallback());

        // Default cycle; setLocateMeButtonModes later replaces it.
        locateMeModes.add(LocateMeButtonMode.NORMAL);
        locateMeModes.add(LocateMeButtonMode.FOLLOW_USER);
        if (CompassUtils.hasCompass(getContext())) {
            locateMeModes.add(LocateMeButtonMode.HEADING);
        }

        // A report while the view is started and the compass is available goes to the app
        // listener, or opens the calibration dialog when no listener is set. The compass is
        // stopped after every report, so each start gives at most one report.
        compassUtils = new CompassUtils(getContext(), available -> {
            if (started && available) {
                if (compassCalibrationListener != null) {
                    compassCalibrationListener.onAvailabilityChanged(available);
                } else {
                    launchCompassCalibrationDialog();
                }
            }
            compassUtils.stop();
        });

        statusIconContainer = findViewById(R.id.sp_map_operation_status_icon_container);
    }

    /**
     * A successful query hands the file to onStyleFile. On failure the overlay shows the error,
     * and its retry runs the whole domain check and query again with the same config.
     */
    private void loadMapStyle(final SdkConfig config) {
        FileServices.queryMapStyle(new QueryCallback<File>() {
            @Override
            public void onResult(Specification specification, File result) {
                onStyleFile(result);
            }

            @Override
            public void onError(Specification specification, QueryException error) {
                Monitor.e("failed to load style: " + error);

                // The query's own message is shown unless the error code is 100.
                String message = error.getMessage();
                if (error.getErrorCode() == 100) {
                    // Localize connection errors
                    message = getContext().getString(R.string.sp_no_network);
                }
                statusView.showStyleError(message, view -> {
                    statusView.showProgress();
                    loadStyleUri(config);
                });
            }
        });
    }

    /**
     * Queues the sheet until the map exists, because configureSearch binds the options to the map.
     */
    private void showSearchSheetWhenReady(final SearchBottomSheetOptions options) {
        if (mapHolder != null) {
            showSearchSheetWith(options);
        } else {
            whenMapReady(() -> showSearchSheetWith(options));
        }
    }

    /**
     * The flag comes from onIndoorActiveChanged, so the attribution text follows whether indoor
     * data is active.
     */
    private void setAttribution(boolean fenrelioMap) {
        if (fenrelioMap) {
            attributionView.setText(R.string.sp_attribution_fenrelio);
        } else {
            attributionView.setText(R.string.sp_attribution_open_streetmap);
        }
    }

    // Triggered by the STATUS_LOCATION_NO_VALID_EID broadcast; checks network
    private void checkEidUpdates() {
        // The internet-required screen appears only when EID updates are enabled in the default
        // config, no EID is stored, and there is no network connection; its button just hides the
        // screen.
        if (SdkConfig.hasDefault()
                && SdkConfig.getDefault().positioningEidUpdatesEnabled()
                && !LocationServices.hasAnyEid()
                && !NetworkUtils.isConnected(getContext())) {
            statusView.showInternetRequired(
                    (View view) -> statusView.hide()
            );
        }
    }

    /**
     * Binds the navigator to the map it is given. The navigator is created once, so it keeps this
     * first map for its lifetime.
     */
    private RouteNavigator.NavigationView createNavigationCallback(FenrelioMap fenrelioMap) {
        return new RouteNavigator.NavigationView() {
            @Override
            public void setInteractive(boolean interactive) {
                // Any interaction change resets the map to NORMAL mode; the indoor level is
                // refreshed only when interaction is turned off.
                if (!interactive) {
                    fenrelioMap.refreshIndoorLevel();
                }
                fenrelioMap.setMapMode(FenrelioMap.MapMode.NORMAL);
            }

            @Override
            public void hideSheets() {
                showRoutingFailedSheet();
                locateMeButton.announceForAccessibility(getContext().getString(R.string.sp_accessibility_routing_failed));
            }

            @Override
            public void clearRoute() {
                bottomSheetController.dismiss(true);
            }

            @Override
            public CameraPosition getCameraPosition() {
                return fenrelioMap.getMapboxMap().getCameraPosition();
            }

            @Override
            public Location getUserLocation() {
                return LocationServices.getLocationProvider().getUserLocation();
            }

            // Preview turns indoor levels on and applies the enabled locate modes; leaving preview
            // only turns indoor levels off.
            @Override
            public void setPreviewMode(boolean preview) {
                fenrelioMap.setIndoorLevelsEnabled(preview);
                if (preview) {
                    applyLocateModes();
                }
            }

            @Override
            public void setNavigationMode(boolean navigating) {
                bottomSheetController.setVisible(navigating);
            }

            @Override
            public void showPreviewSheet(NavigationPreviewBottomSheetOptions options) {
                bottomSheetController.show((BottomSheetOptions) options.withMapView(FenrelioMapView.this));
            }

            @Override
            public void showNavigationSheet(NavigationBottomSheetOptions options) {
                bottomSheetController.show((BottomSheetOptions) options
                        .withMapView(FenrelioMapView.this)
                        .withMap(fenrelioMap));
            }

            @Override
            public List<FenrelioAnnotation> createAnnotations(
                    Route route,
                    RoutePlanState routePlanState,
                    HashMap<Waypoint, RouteOptionsFactory> optionsFactoryForWaypoint,
                    RouteOptionsFactory defaultRouteOptions) {
                return fenrelioMap.buildRouteAnnotationsWithOptions(route, routePlanState, optionsFactoryForWaypoint, defaultRouteOptions);
            }

            @Override
            public void onAnnotations(List<FenrelioAnnotation> annotations) {
                fenrelioMap.removeAnnotations(annotations);
            }

            @Override
            public void showRoute(Route route, int length, boolean animate) {
                MapUtils.fitMapToRoute(fenrelioMap, route, length, animate);
            }

            @Override
            public void showSnappedHint() {
                fenrelioMap.updateIndoorState();
            }

            @Override
            public void showMessage(String message) {
                locateMeButton.announceForAccessibility(message);
            }

            // With HEADING in the cycle, the zoom is animated over 500 ms and then switches to
            // heading. Otherwise it switches to following the user if that mode is enabled, or
            // zooms at once with no mode change when neither is enabled.
            @Override
            public void setZoom(double zoom) {
                MapboxMap.CancelableCallback mapboxCallback = createModeCallback();
                if (mapboxCallback != null) {
                    fenrelioMap.zoomToUserLocationAnimated(zoom, 500, mapboxCallback);
                } else {
                    fenrelioMap.zoomToUserLocation(zoom);
                }
            }

            @Override
            public void onLocation(final Location location) {
                fenrelioMap.handleLocationUpdate(location);
            }

            // HEADING wins over FOLLOW_USER when both are in the cycle; each callback also moves
            // locateMeMode so the next button tap continues from that mode.
            private MapboxMap.CancelableCallback createModeCallback() {
                boolean headingEnabled = isLocateModeEnabled(LocateMeButtonMode.HEADING);
                boolean followUserEnabled = isLocateModeEnabled(LocateMeButtonMode.FOLLOW_USER);
                return headingEnabled
                        ? new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() { }
                    @Override
                    public void onFinish() {
                        fenrelioMap.setBlueDotMode(FenrelioMap.BlueDotMode.HEADING);
                        locateMeMode = LocateMeButtonMode.HEADING;
                    }
                } : followUserEnabled
                        ? new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() { }
                    @Override
                    public void onFinish() {
                        fenrelioMap.setMapMode(FenrelioMap.MapMode.FOLLOW_USER);
                        locateMeMode = LocateMeButtonMode.FOLLOW_USER;
                    }
                } : null;
            }
        };
    }

    /**
     * The stored reference changes on every building change, but the level switch and locate modes
     * apply only while navigation is tracking. A building change that happens before tracking
     * starts does not switch the level later.
     */
    private void updateBuildingRef(Location location) {
        String locationBuildingRef = location.getBuildingRef();
        if (locationBuildingRef.compareTo(buildingRef) != 0) {
            buildingRef = locationBuildingRef;
            if (navigator != null && navigator.isTracking()) {
                mapHolder.get().setActiveLevel(buildingRef, location.getFloorIndex());
                applyLocateModes();
            }
        }
    }

    /**
     * Runs once per view: the flag is set before anything else. The settings icon becomes the info
     * icon when either the map options or the config disable settings. Developer options decide
     * whether the monitor button and the floating info reporter appear, and loading the style
     * starts the map pipeline.
     */
    private void applyConfig(SdkConfig sdkConfig) {
        if (!configured) {
            configured = true;
            bottomSheetController.refreshSheet();
            // Either source disabling settings is enough to swap the icon.
            if (!mapOptions.isSettingsEnabled() || !sdkConfig.isSettingsEnabled()) {
                settingsButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.sp_ic_info));
            }
            FloatingActionButton monitorFab = findViewById(R.id.fenrelio_map_fab_monitor);
            if (DeveloperOptions.isEnabled(sdkConfig.getDeveloperOptions())) {
                monitorFab.setImageResource(R.drawable.ic_developer_mode);
                bindMonitorClick(monitorFab);
            } else {
                monitorFab.hide();
            }
            if (DeveloperOptions.isFloatingSdkInfoEnabled(sdkConfig.getDeveloperOptions())) {
                floatingInfo = new DiagnosticsReporter(createFloatingInfoCallback());
                floatingInfo.startReporting();
            }
            loadStyleUri(sdkConfig);
        }
    }

    /**
     * Binds the search options to the default config, preferences, suggestions, repository and the
     * map, so it needs both a default config and the map.
     */
    private SearchBottomSheetOptions configureSearch(final SearchBottomSheetOptions options) {
        return options.setSdkConfig(SdkConfig.getDefault())
                .setPreferences(PreferenceServices.getPreferences())
                .setItems(SearchManager.getSuggestions())
                .setRepository(SearchManager.getRepository())
                .setSuggestionIds(SearchManager.getNonSearchableCssClasses())
                .withMap(mapHolder.get());
    }

    private void showItemInfo(Item item) {
        bottomSheetController.show(configureInfoOptions(InfoBottomSheetOptions.from(item)
                .showMarker(true)));
    }

    /**
     * A callback supplied in the options is kept. Otherwise the start button builds a plan to the
     * destination and opens the route overview without a listener, rather than starting
     * navigation.
     */
    private InfoBottomSheetOptions.StartNavigationButtonCallback createStartNavCallback(
            InfoBottomSheetOptions options) {
        if (options.getStartNavigationButtonCallback() != null) {
            return options.getStartNavigationButtonCallback();
        }
        return destination -> {
            RoutePlan plan = new RoutePlan.Builder()
                    .destination(destination)
                    .useRouteBearing(SdkConfig.getDefault().getNavigationUseRouteBearing())
                    .build();
            showRouteOverview(plan, null);
        };
    }

    /**
     * Indoor with outdoor sets a location request and enables location. Indoor alone only enables
     * it. Outdoor alone logs a warning and is handled like both. Neither disables location and
     * hides the locate-me button.
     */
    private void applyPositioning(FenrelioMap fenrelioMap) {
        boolean indoor = SdkConfig.getDefault().mapUsesIndoorPositioning();
        boolean outdoor = SdkConfig.getDefault().mapUsesOutdoorPositioning();

        if (indoor) {
            if (outdoor) {
                fenrelioMap.setLocationRequest(createLocationRequest());
                fenrelioMap.setMyLocationEnabled(true);
            } else {
                fenrelioMap.setMyLocationEnabled(true);
            }
        } else {
            if (outdoor) {
                Monitor.w("Option for having GPS enabled and Bluetooth disabled is not " +
                        "implemented. Both are enabled.");
                fenrelioMap.setLocationRequest(createLocationRequest());
                fenrelioMap.setMyLocationEnabled(true);
            } else {
                fenrelioMap.setMyLocationEnabled(false);
                enableLocateMeButton(false);
            }
        }
    }

    private void loadStyleUri(final SdkConfig config) {
        String styleUri = config.getMapStyleUri().toString();
        // The check is a substring test on the whole URI text for either accepted domain. Any
        // other host shows a style error with no retry action.
        if (styleUri.contains("fenrelio.com") || styleUri.contains("fenrelio.net")) {
            Monitor.add("[  MAP  ]", "style requested: " + styleUri);
            loadMapStyle(config);
        } else {
            statusView.showStyleError("Unsupported map style domain: "
                    + config.getMapStyleUri().getHost(), null);
        }
    }

    /**
     * Does nothing when the client status is -1. A read failure is logged and shows a style error
     * whose retry loads the style again. The start callback posts retryMapInit whatever openStatus it reports,
     * so the map starts only if getMapAsync was already called.
     */
    private void onStyleFile(File file) {
        if (FenrelioClient.getInstance().getStatus() != -1) {
            FileReader.asString(file, new FileReader.Callback<String>() {
                @Override
                public void onError(Exception error) {
                    Monitor.e("failed to read style file: " + error);
                    statusView.showStyleError(error.getMessage(), view -> {
                        statusView.showProgress();
                        loadStyleUri(SdkConfig.getDefault());
                    });
                }

                @Override
                public void onResult(String styleAsString) {
                    // Assigning styleLoader here is what lets a later getMapAsync call initMap
                    // directly.
                    styleLoader = new MapServerController();
                    styleLoader.start(
                            styleAsString,
                            SdkConfig.getDefault().getMapDataUri().toString(),
                            SdkConfig.getDefault().getMapStyleUri().toString(),
                            openStatus -> handler.post(FenrelioMapView.this::retryMapInit));
                }
            });
        }
    }

    private void setupMap(MapboxMap mapboxMap, MapSetupCallback callback) {
        // The map is built only the first time; later Mapbox callbacks leave the existing map and
        // listeners as they are.
        if (mapHolder == null) {
            final FenrelioMap map = new FenrelioMap(
                    getContext(),
                    mapboxMap,
                    mapOptions,
                    SdkConfig.getDefault(),
                    createMapListener(callback));

            map.addIndoorCameraListener(new UserLocationMarker(userLocationView));
            map.bindLevelPicker(levelPicker);
            map.setIndoorAutoFocus(levelPickerEnabled);
            mapHolder = () -> {
                if (TokenGuard.isSafeEnvironment()) {
                    throw new UnauthorizedApiAccessRuntimeException();
                }
                return map;
            };
            userLocationView.setMap(map);
            bottomSheetController.addListener(createBottomSheetListener());
            map.applyUiMargins();
            // Reads the style server's URL and style JSON, so styleLoader must already exist;
            // initMap is reached only after it has been assigned.
            map.setMapStyle(styleLoader.getServerUrl(), styleLoader.getStyleJson());
            // mapHolder is already set at this point, so queued actions find the map.
            runPendingActions();
        }
    }

    private FenrelioMap.MapCallbacks createMapListener(MapSetupCallback callback) {
        return new FenrelioMap.MapCallbacks() {
            @Override
            public void onIndoorActiveChanged(boolean fenrelioMap) {
                setAttribution(fenrelioMap);
            }

            // Heading display and the compass are switched off first and turned on again only for
            // HEADING. The compass starts only while calibration dialogs are enabled.
            @Override
            public void onBlueDotModeChanged(FenrelioMap.BlueDotMode mode) {
                blueDotMode = mode;
                updateLocateButton(deviceStatus, mapMode, blueDotMode);

                userLocationView.setHeadingEnabled(false);
                compassUtils.stop();

                // With the calibration dialog disabled, heading is still drawn but no compass
                // availability report is requested.
                if (mode == FenrelioMap.BlueDotMode.HEADING) {
                    userLocationView.setHeadingEnabled(true);
                    if (compassCalibrationEnabled) {
                        compassUtils.start();
                    }
                }
            }

            @Override
            public void onFloorChanged(int levelIndex, String levelFloorCode) {
                MapAccessibility.describeFloorSwitcher(mapHolder.get().getFocusedBuilding(), levelPicker, false, true);
            }

            @Override
            public void onIndoorLevelActivated(IndoorBuilding building) {
                MapAccessibility.describeFloorSwitcher(building, levelPicker, true, false);
            }

            // A user gesture resets the cycle position, so with the default cycle the next tap
            // goes from NORMAL to FOLLOW_USER.
            @Override
            public void onUserMoved() {
                locateMeMode = LocateMeButtonMode.NORMAL;
            }

            @Override
            public void onLocationChanged(Location location) {
                // Updates arriving before onStart or after onStop change neither the status, the
                // building nor the navigator.
                if (started) {
                    refreshDeviceStatus(false);
                    updateBuildingRef(location);
                    if (navigator != null) {
                        navigator.updateLocation(location);
                    }
                }
            }

            // The "Fenrelio" source removes both the outdoor and the custom status icons even
            // when status icons are disabled. Other sources add icons only while icons are
            // enabled. Unrecognised source names leave the icons as they are.
            @Override
            public void onLocationProviderChanged(String sourceName) {
                if (sourceName.compareTo("Fenrelio") == 0) {
                    StatusViews.removeStatusView(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION");
                    StatusViews.removeStatusView(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION");
                } else if (statusIconsEnabled) {
                    if (sourceName.compareTo("fake") == 0) {
                        StatusViews.setStatus(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION");
                    } else if (sourceName.compareTo("gps") == 0 || sourceName.compareTo("network") == 0) {
                        StatusViews.setStatus(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION");
                    }
                }
            }

            @Override
            public void onMapModeChanged(FenrelioMap.MapMode mode) {
                mapMode = mode;
                updateLocateButton(deviceStatus, mode, blueDotMode);
            }

            // Forced so the button is redrawn even when the status string is unchanged.
            @Override
            public void onProviderChanged() {
                refreshDeviceStatus(true);
            }

            // The setup callback from initMap fires once the style has loaded.
            @Override
            public void onStyleLoaded() {
                callback.onSetup();
                statusView.hide();
            }
        };
    }

    /**
     * Queues an action to be executed right after the map becomes available.
     */
    private void whenMapReady(Runnable runnable) {
        // Each call adds one entry, with no duplicate check, so repeated calls before setup run
        // repeatedly afterwards.
        if (pendingActions == null) {
            pendingActions = new ArrayList<>();
        }
        pendingActions.add(runnable);
    }

    /**
     * Needs an Activity context and uses the framework fragment manager with the tag
     * "monitor-view".
     */
    private void bindMonitorClick(View target) {
        target.setOnClickListener(view -> MonitorFragment.newInstance()
                .show(((Activity)getContext()).getFragmentManager(), "monitor-view"));
    }

    /**
     * Bluetooth off shows the disabled look only in NORMAL map mode; in other map modes the normal
     * state is drawn. GPS off always shows the disabled look. Missing permissions and no Bluetooth
     * LE support show an error look with their own click actions. Any other status string draws
     * the normal state.
     */
    private void updateLocateButton(String status, FenrelioMap.MapMode mapMode, FenrelioMap.BlueDotMode
            blueDotMode) {
        switch (status) {
            // Each error case replaces the click action, so the mode-cycling click comes back only
            // through setLocateButtonState.
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                if (mapMode == FenrelioMap.MapMode.NORMAL) {
                    locateMeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.disabled_button)));
                    locateMeButton.setImageResource(R.drawable.ic_bluetooth_off);
                    bindLocateMeDialog();
                    MapAccessibility.describeDeviceStatus(locateMeButton, status, false);
                } else {
                    setLocateButtonState(mapMode, blueDotMode);
                }
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                locateMeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.disabled_button)));
                locateMeButton.setImageResource(R.drawable.ic_gps_off);
                bindLocateMeDialog();
                MapAccessibility.describeDeviceStatus(locateMeButton, status, false);
                break;

            case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
                locateMeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.error_button)));
                locateMeButton.setImageResource(R.drawable.ic_no_permissions);
                locateMeButton.setOnClickListener(view -> PermissionChecker.check(getContext()));
                MapAccessibility.describeDeviceStatus(locateMeButton, status, false);
                break;

            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED":
                locateMeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.error_button)));
                locateMeButton.setImageResource(R.drawable.ic_nav_error);
                locateMeButton.setOnClickListener(view -> PositioningDialogs.showNotSupportedDialog(getContext()));
                MapAccessibility.describeDeviceStatus(locateMeButton, status, false);
                break;

            default:
                setLocateButtonState(mapMode, blueDotMode);
                break;
        }
    }

    /**
     * The cycle position is derived from the map state: a heading blue dot gives HEADING and
     * follow mode gives FOLLOW_USER, each only if that mode is in the cycle; otherwise NORMAL. A
     * normal blue dot with a map mode other than NORMAL or FOLLOW_USER leaves the icon unchanged.
     */
    private void setLocateButtonState(FenrelioMap.MapMode mapMode, FenrelioMap.BlueDotMode blueDotMode) {
        locateMeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.iconized_button)));
        locateMeMode = LocateMeButtonMode.NORMAL;
        if (blueDotMode == FenrelioMap.BlueDotMode.NORMAL) {
            if (mapMode == FenrelioMap.MapMode.NORMAL) {
                locateMeButton.setImageResource(R.drawable.ic_gps_not_fixed);
                MapAccessibility.describeLocateButton(locateMeButton, LocateMeButtonMode.NORMAL, false);
            } else if (mapMode == FenrelioMap.MapMode.FOLLOW_USER) {
                locateMeButton.setImageResource(R.drawable.ic_gps_fixed);
                if (isLocateModeEnabled(LocateMeButtonMode.FOLLOW_USER)) {
                    locateMeMode = LocateMeButtonMode.FOLLOW_USER;
                }
            }
        } else {
            locateMeButton.setImageResource(R.drawable.ic_explore);
            if (isLocateModeEnabled(LocateMeButtonMode.HEADING)) {
                locateMeMode = LocateMeButtonMode.HEADING;
            }
        }
        // The app listener gets the map mode from when the button was drawn; returning true skips
        // the default action. Without the map or with an empty cycle, the tap does nothing.
        locateMeButton.setOnClickListener(view -> {
            // Default action can be cancelled by setting locateMeButtonListener and returning true
            //    in the onClick() method
            if (locateMeButtonListener == null || !locateMeButtonListener.onClick(mapMode)) {
                if (mapHolder != null && !locateMeModes.isEmpty()) {
                    locateMeMode = getNextToggleMode();
                    // NORMAL and FOLLOW_USER set both the blue dot mode and the map mode; HEADING
                    // sets only the blue dot mode and leaves the map mode as it is.
                    switch (locateMeMode) {
                        case LocateMeButtonMode.NORMAL:
                            mapHolder.get().setBlueDotMode(FenrelioMap.BlueDotMode.NORMAL);
                            mapHolder.get().setMapMode(FenrelioMap.MapMode.NORMAL);
                            MapAccessibility.describeLocateButton(locateMeButton,
                                    LocateMeButtonMode.NORMAL, true);
                            break;
                        case LocateMeButtonMode.FOLLOW_USER:
                            mapHolder.get().setBlueDotMode(FenrelioMap.BlueDotMode.NORMAL);
                            mapHolder.get().setMapMode(FenrelioMap.MapMode.FOLLOW_USER);
                            MapAccessibility.describeLocateButton(locateMeButton,
                                    LocateMeButtonMode.FOLLOW_USER, true);
                            break;
                        case LocateMeButtonMode.HEADING:
                            mapHolder.get().setBlueDotMode(FenrelioMap.BlueDotMode.HEADING);
                            MapAccessibility.describeLocateButton(locateMeButton,
                                    LocateMeButtonMode.HEADING, true);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Linear scan of the cycle; the list holds at most one entry per value because
     * setLocateMeButtonModes skips duplicates.
     */
    private boolean isLocateModeEnabled(int mode) {
        for (int i : locateMeModes) {
            if (i == mode) return true;
        }
        return false;
    }

    /**
     * Applies both modes when both are enabled. It needs the map, and callers reach it only after
     * the map exists.
     */
    private void applyLocateModes() {
        if (isLocateModeEnabled(LocateMeButtonMode.HEADING)) {
            mapHolder.get().setBlueDotMode(FenrelioMap.BlueDotMode.HEADING);
        }
        if (isLocateModeEnabled(LocateMeButtonMode.FOLLOW_USER)) {
            mapHolder.get().setMapMode(FenrelioMap.MapMode.FOLLOW_USER);
        }
    }

    /**
     * Steps to the next index and wraps to 0. With [NORMAL, FOLLOW_USER, HEADING], HEADING is at
     * index 2, index 3 is not below size 3, so the result is NORMAL. Values other than NORMAL and
     * FOLLOW_USER come back as HEADING, and an empty list would throw, which the click handler
     * prevents.
     */
    private int getNextToggleMode() {
        int index = locateMeModes.indexOf(locateMeMode);
        int next = (++index < locateMeModes.size()) ? index : 0;
        int mode = locateMeModes.get(next);
        return (mode == LocateMeButtonMode.NORMAL) ? LocateMeButtonMode.NORMAL :
                (mode == LocateMeButtonMode.FOLLOW_USER) ? LocateMeButtonMode.FOLLOW_USER :
                        LocateMeButtonMode.HEADING;
    }

    /**
     * Wraps an arbitrary view in a DetachBottomSheet that reports to the controller. The peek
     * height is measured from the view before the sheet is attached in the given starting state.
     */
    private void showBottomSheetView(View view, int startingState,
                                    BottomSheet.OnDetachCallback detachCallback) {
        BottomSheetOptions<InfoBottomSheetOptions> options = new InfoBottomSheetOptions();
        options.withCallback(bottomSheetController.createCallback());
        BottomSheet bottomSheet = new DetachBottomSheet(getContext(), options);
        bottomSheet.setView(view);
        bottomSheet.measureViewAndSetPeek(view);
        bottomSheet.setOnDetachCallback(detachCallback);
        bottomSheetController.attach(bottomSheet, startingState);
    }

    /**
     * Stored as pending options as well as shown; hideSearchSheet clears them.
     */
    private void showSearchSheetWith(final SearchBottomSheetOptions options) {
        SearchBottomSheetOptions configured = configureSearch(options);
        bottomSheetController.setPendingOptions(configured);
        bottomSheetController.show(configured);
    }

    /**
     * Binds the info sheet to the location provider, the default config, the map, this view and
     * the locate-me button, so it needs the map.
     */
    private InfoBottomSheetOptions configureInfoOptions(final InfoBottomSheetOptions options) {
        return options.withStartNavigationButtonCallback(createStartNavCallback(options))
                .withLocationProvider(LocationServices.getLocationProvider())
                .withSdkConfig(SdkConfig.getDefault())
                .withMap(mapHolder.get())
                .withMapView(this)
                .withLocateMeButton(locateMeButton);
    }

    /**
     * Sheets that animate the camera themselves skip updatePadding on attach, collapse and
     * half-expand. onHidden always updates, because no sheet is left to do it. Collapse and hide
     * also bring back faded overlays.
     */
    private BottomSheetStateListener createBottomSheetListener() {
        return new BottomSheetStateListener() {
            @Override
            public void onAttach(BottomSheet sheet) {
                if (!sheet.animatesCamera()) {
                    updatePadding();
                }
                if (sheet.hasHalfExpandedState()) {
                    updateControlsPadding();
                }
            }

            @Override
            public void onCollapsed(BottomSheet sheet) {
                if (!sheet.animatesCamera()) {
                    updatePadding();
                }
                if (!overlaysVisible) {
                    animateOverlays(true);
                }
                updateControlsPadding();
            }

            @Override
            public void onHalfExpanded(BottomSheet sheet) {
                if (!sheet.animatesCamera()) {
                    updatePadding();
                }
                updateControlsPadding();
            }

            // No sheet object is passed here, so padding is always recomputed from the visible
            // height.
            @Override
            public void onHidden() {
                updatePadding();
                if (!overlaysVisible) {
                    animateOverlays(true);
                }
                updateControlsPadding();
            }

            @Override
            public void onSlide(BottomSheet sheet, float slideOffset) {
                // Above 0.2 the compass and controls fade out, at or below it they fade in; for
                // example 0.5 hides them and 0.1 shows them. The flag makes only the first
                // crossing start a fade.
                if (slideOffset > 0.2) {
                    if (overlaysVisible) {
                        animateOverlays(false);
                    }
                } else {
                    if (!overlaysVisible) {
                        animateOverlays(true);
                    }
                }
            }
        };
    }

    private SearchBottomSheetOptions createSearchSheet() {
        return new SearchBottomSheetOptions().setResultCallback(item -> {
            if (item != null) {
                showItemInfo(item);
            }
        });
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bluetooth's intermediate turning-on and turning-off states are ignored; only the
            // final on and off states update the status.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    updateStatus();
                }
            } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                updateStatus();
            }
        }
    };

    private final BroadcastReceiver permissionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT") == 0) {
                // The check runs 250 ms after the permissions result and is dropped if onStop
                // clears the handler first.
                handler.postDelayed(() -> checkPermissions(), 250);
            }
        }
    };

    /**
     * Registered once per status action; any action not listed here is ignored.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED")) {
                showBluetoothRestart();
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR")) {
                showStatusError();
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED")) {
                // Download icons are added only while status icons are enabled, but removed on
                // finish regardless.
                if (statusIconsEnabled) {
                    StatusViews.setStatus(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING");
                }
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED")) {
                StatusViews.removeStatusView(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING");
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID")) {
                checkEidUpdates();
            }
        }
    };

    /**
     * Called on the handler from the style server's start callback; until getMapAsync has run it
     * does nothing, and getMapAsync starts the map itself later.
     */
    private void retryMapInit() {
        if (mapRequested) {
            initMap();
        }
    }

    private void scheduleStartupChecks() {
        // Runs 2500 ms after the map is delivered and only with a default config. With the
        // "on_map_enter" trigger, the result of the permission check gates the service check; any
        // other trigger lets it run. An open status screen suppresses it.
        handler.postDelayed(() -> {
            if (SdkConfig.hasDefault()) {
                checkBluetoothAndLocation();
                boolean onMap = SdkConfig.getDefault().getPermissionCheckTrigger().compareTo("on_map_enter") == 0
                        ? PermissionChecker.check(getContext())
                        : true;
                if (onMap && !statusView.isShowing()) {
                    // Check for other services than permissions
                    checkPermissions();
                }
            }
        }, 2500);
    }

    private void checkBluetoothAndLocation() {
        if (BluetoothServices.isAdapterRestartRecommended()) {
            showBluetoothRestart();
        }
        if (LocationServices.hasPendingNotifications()) {
            LocationServices.showPendingNotifications(getContext(), SdkConfig.getDefault());
        }
    }

    private void refreshDeviceStatus(boolean forceUpdate) {
        String status = SystemStatus.getDeviceStatus(getContext());
        // Objects.equals covers a null status; the force flag redraws even when the string is
        // unchanged.
        if (!Objects.equals(deviceStatus, status) || forceUpdate) {
            deviceStatus = status;
            updateLocateButton(status, mapMode, blueDotMode);
        }
    }

    /**
     * Does nothing without the map. The same animation object is used for the controls and, when
     * the map's compass is enabled, for the compass view. Showing makes the views visible and
     * enables the compass at the start of the fade; hiding removes them and disables the compass
     * at the end.
     */
    private void animateOverlays(boolean visible) {
        if (mapHolder != null) {
            AlphaAnimation fadeAnimation;
            if (visible) {
                overlaysVisible = true;
                fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                overlaysVisible = false;
                fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            }
            fadeAnimation.setDuration(300);
            fadeAnimation.setFillAfter(false);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!visible) {
                        compassView.setVisibility(GONE);
                        controlsContainer.setVisibility(GONE);
                        mapHolder.get().setCompassEnabled(false);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (visible) {
                        compassView.setVisibility(VISIBLE);
                        controlsContainer.setVisibility(VISIBLE);
                        mapHolder.get().setCompassEnabled(true);
                    }
                }
            });
            // The compass view is animated only while the map reports its compass as enabled; the
            // controls are always animated.
            if (mapHolder.get().isCompassEnabled()) {
                compassView.startAnimation(fadeAnimation);
            }
            controlsContainer.startAnimation(fadeAnimation);
        }
    }
}
