package com.fenrelio.sdk.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.UnauthorizedApiAccessRuntimeException;
import com.fenrelio.sdk.directions.RouteAnnotations;
import com.fenrelio.sdk.directions.Route;
import com.fenrelio.sdk.directions.RouteOptionsFactory;
import com.fenrelio.sdk.directions.RoutePlanState;
import com.fenrelio.sdk.directions.Waypoint;
import com.fenrelio.sdk.location.BlueDotListener;
import com.fenrelio.sdk.location.BluetoothServices;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;
import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.location.LocationRequest;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.maps.defaults.DefaultRouteOptionsFactory;
import com.fenrelio.sdk.maps.model.IndoorBuilding;
import com.fenrelio.sdk.maps.model.IndoorLevel;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.utils.CompassUtils;
import com.fenrelio.sdk.utils.internal.DrawableUtils;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A map is the top-level container for all other FenrelioSDK components. The APIs on this class let you manipulate
 * the map camera, add or remove FenrelioAnnotation and adjust the style layers.
 */
public final class FenrelioMap {

    /**
     * HEADING is only entered on devices with a compass.
     */
    public enum BlueDotMode {
        NORMAL,
        HEADING
    }

    /**
     * FOLLOW_USER pans the camera on every handled location update. Any user drag returns the map
     * to NORMAL.
     */
    public enum MapMode {
        NORMAL,
        FOLLOW_USER
    }

    /**
     * Every access to the Mapbox map in this class goes through get(), which can throw
     * UnauthorizedApiAccessRuntimeException.
     */
    private interface MapboxProvider {
        MapboxMap get();
    }

    public interface OnIndoorStateChangeListener {
        void onIndoorLevelActivated(IndoorBuilding indoorBuilding);

        default void onIndoorBuildingFocused() {

        }
    }

    /**
     * Receives indoor, location, style and mode events. It is registered as blue dot and indoor
     * listener only while location updates run.
     */
    interface MapCallbacks extends BlueDotListener, OnIndoorStateChangeListener {
        void onIndoorActiveChanged(boolean active);

        void onLocationChanged(Location location);

        void onStyleLoaded();

        void onUserMoved();

        void onProviderChanged();

        void onMapModeChanged(MapMode mode);

        void onBlueDotModeChanged(BlueDotMode mode);

        void onLocationProviderChanged(String provider);
    }

    private final MapboxProvider mapProvider;
    private final MarkerManager markerManager;
    private final LocationListener locationListener;
    private final LiveUpdateReceiver liveUsersManager;
    private final GeofenceTestOverlay polygonManager;
    private final Context context;
    private final FenrelioMapOptions mapOptions;
    private final SdkConfig sdkConfig;
    private final MapCallbacks callbacks;
    private final Handler handler = new Handler();

    private boolean locationTrackingEnabled = false;
    private boolean fakeLocationsAllowed = true;
    private final RouteOptionsFactory routeOptionsFactory =
        new DefaultRouteOptionsFactory();
    /**
     * Null when no filter is registered, never an empty list.
     */
    private List<MarkerFilter> markerListeners = null;
    private final List<MapboxMap.OnMapClickListener> mapClickListeners =
        new ArrayList<>();
    private MapMode mapMode = MapMode.NORMAL;
    private BlueDotMode blueDotMode = BlueDotMode.NORMAL;
    private boolean headingActive = false;
    /**
     * Used for the camera only while headingActive is true.
     */
    private float lastBearing = 0;
    private IndoorStateController indoorManager = null;
    private LocationRequest locationRequest = LocationRequest.create();
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private String lastProvider = "";
    private final boolean verboseAnimations;

    FenrelioMap(
        Context context,
        final MapboxMap mapboxMap,
        FenrelioMapOptions mapOptions,
        SdkConfig sdkConfig,
        MapCallbacks callbacks
    ) {
        this.context = context;
        this.mapOptions = mapOptions;
        this.sdkConfig = sdkConfig;
        this.callbacks = callbacks;

        // Tilt gestures start disabled and max zoom at 21. setTiltGesturesEnabled and
        // setMaxZoomLevel can change both later.
        mapboxMap.getUiSettings().setTiltGesturesEnabled(false);
        mapboxMap.setMaxZoomPreference(21);

        mapboxMap.addOnCameraIdleListener(
            () -> indoorManager.startTracking()
        );
        // Any drag leaves follow and heading modes, so later location updates do not pull the
        // camera back from where the user moved it.
        mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(@NonNull MoveGestureDetector m) {
                if (mapMode != MapMode.NORMAL) {
                    setMapMode(MapMode.NORMAL);
                }
                setBlueDotMode(BlueDotMode.NORMAL);
                callbacks.onUserMoved();
            }

            @Override
            public void onMove(@NonNull MoveGestureDetector m) {
            }

            @Override
            public void onMoveEnd(@NonNull MoveGestureDetector m) {
            }
        });

        mapProvider = () -> {
            if (TokenGuard.isSafeEnvironment()) {
                throw new UnauthorizedApiAccessRuntimeException(
                );
            }

            return mapboxMap;
        };
        markerManager = new MarkerManager(this);

        setMapClickHandler(mapboxMap);

        // createIndoorManager, MarkerManager and the listener factories receive this before the
        // constructor finishes. Fields assigned further down (liveUsersManager, polygonManager,
        // verboseAnimations) are still unset while they run.
        this.locationListener = createLocationListener();
        this.indoorManager = createIndoorManager(this);
        this.liveUsersManager = new LiveUpdateReceiver(createLiveUsersListener());
        this.polygonManager = new GeofenceTestOverlay(createPolygonListener());

        // providerReceiver is a field initializer, and Java runs those before the constructor
        // body, so it is already non-null here. locationListener is assigned above, so a provider
        // broadcast arriving right after registration can restart updates with it.
        registerProviderReceiver(context);

        // The extra camera logging listeners are attached only when this developer option is on at
        // construction. verboseAnimations is fixed afterwards.
        boolean verboseMode = DeveloperOptions.isVerboseMapAnimationsEnabled(
            sdkConfig.getDeveloperOptions()
        );

        this.verboseAnimations = verboseMode;
        if (verboseMode) {
            mapboxMap.addOnCameraMoveCancelListener(
                () -> Monitor.w("Camera animation was canceled!")
            );
            mapboxMap.addOnCameraIdleListener(
                () -> Monitor.d("Camera is idle")
            );
        }
    }

    private void logCameraAnimationCanceled() {
        if (verboseAnimations) {
            Monitor.d("Camera animation canceled");
        }
    }

    /**
     * Also logs a stack trace, so the caller that started an animation can be found.
     */
    private void logCameraAnimationStarted() {
        if (verboseAnimations) {
            Monitor.d("Camera animation started");
            Monitor.logStackTrace();
        }
    }

    /**
     * Mirrors startLocationUpdates, and callbacks is removed both as a blue dot listener and as an
     * indoor state listener.
     */
    private void stopLocationUpdates() {
        LocationServices.getLocationProvider().removeLocationUpdates(
                locationListener
        );
        LocationServices.removeBlueDotListener(callbacks);
        removeOnIndoorStateChangeListener(callbacks);
    }

    /**
     * Uses locationRequest as it is at this moment. A later setLocationRequest takes effect only
     * on the next start.
     */
    private void startLocationUpdates() {
        LocationServices.getLocationProvider().requestLocationUpdates(
            locationRequest,
            locationListener
        );
        LocationServices.addBlueDotListener(callbacks);
        addOnIndoorStateChangeListener(callbacks);
    }

    /**
     * Exceptions from unregistering are discarded, so destroyReceivers never propagates them.
     */
    private void unregisterProviderReceiver() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                providerReceiver
            );
        } catch (Exception e) {}
    }

    @Deprecated
    public FenrelioAnnotation addAnnotation(
        FenrelioAnnotationOptions options
    ) {
        return indoorManager.addAnnotation(options);
    }

    /**
     * Only options built with FenrelioLayerOptions are added, and others are skipped without
     * error. The result can therefore be shorter than the input, and an empty input gives an empty
     * list.
     */
    @Deprecated
    public List<FenrelioAnnotation> addAnnotations(
        List<FenrelioAnnotationOptions> options
    ) {
        List<FenrelioAnnotation> annotations = new ArrayList<>();

        for (FenrelioAnnotationOptions item : options) {
            if (item.getMapboxOptions() instanceof FenrelioLayerOptions) {
                annotations.add(addLayer(item));
            }
        }

        return annotations;
    }

    public void addHighlight(String layerId, String featureId) {
        indoorManager.updateLayerSource(
            layerId,
            featureId
        );
    }

    public void addImage(String name, @NonNull Bitmap bitmap) {
        mapProvider.get().getStyle().addImage(name, bitmap);
    }

    public void addImage(String name, @DrawableRes int drawableResId) {
        mapProvider.get().getStyle().addImage(
            name,
            DrawableUtils.toBitmap(
                context.getResources(),
                drawableResId
            )
        );
    }

    public void addImage(String name, @NonNull Drawable drawable) {
        mapProvider.get().getStyle().addImage(name, drawable);
    }

    /**
     * The layer goes onto the style first and is registered with the indoor controller only
     * afterwards. If the style call throws, the controller never sees the layer. Layers added
     * straight to the style bypass this registration.
     */
    public void addLayer(@NonNull Layer layer) {
        mapProvider.get().getStyle().addLayer(layer);
        indoorManager.addLayer(layer);
    }

    @Deprecated
    public FenrelioLayer addLayer(FenrelioAnnotationOptions options) {
        // Unlike addAnnotations, which skips these, this overload rejects them.
        if (!(options.getMapboxOptions() instanceof FenrelioLayerOptions)) {
            throw new IllegalArgumentException(
                "FenrelioAnnotationOptions" + " must be "
                + "instantiated with " +
                "FenrelioLayerOptions"
            );
        }

        FenrelioAnnotation annotation = indoorManager.addAnnotation(options);
        // The cast relies on the controller returning a FenrelioLayer for layer options.
        return (FenrelioLayer) annotation;
    }

    public void addLayerAbove(@NonNull Layer layer, String below) {
        mapProvider.get().getStyle().addLayerAbove(layer, below);
        indoorManager.addLayer(layer);
    }

    public void addLayerAt(@NonNull Layer layer, int index) {
        mapProvider.get().getStyle().addLayerAt(layer, index);
        indoorManager.addLayer(layer);
    }

    public void addLayerBelow(@NonNull Layer layer, String above) {
        mapProvider.get().getStyle().addLayerBelow(layer, above);
        indoorManager.addLayer(layer);
    }

    /**
     * Add a marker to this map.
     *
     * @param markerOptions A marker options object that defines how to render
     *                      the marker.
     * @return Your newly created {@link Marker}.
     */
    public Marker addMarker(MarkerOptions markerOptions) {
        return markerManager.addMarker(markerOptions);
    }

    /**
     * Add marker listener that is invoked every time a marker is clicked.
     *
     * @param listener A callback to be invoked every time a marker is clicked.
     */
    public void addMarkerListener(@NonNull MarkerFilter listener) {
        // Created lazily. Null means no filters, and the click handler relies on that to skip the
        // marker lookup.
        if (markerListeners == null) {
            markerListeners = new ArrayList<>();
        }

        markerListeners.add(listener);
    }

    /**
     * Add a list of markers to this map.
     *
     * @param markerOptions A list of {@link MarkerOptions} defining marker.
     * @return A list of {@link Marker} objects.
     */
    public List<Marker> addMarkers(List<MarkerOptions> markerOptions) {
        return markerManager.addMarkers(markerOptions);
    }

    /**
     * Attach a listener to the FenrelioMap that will be notified when the camera view has finished changing.
     *
     * @param listener a {@link MapboxMap.OnCameraIdleListener} to handle camera idle events
     */
    public void addOnCameraIdleListener(
        @NonNull MapboxMap.OnCameraIdleListener listener
    ) {
        mapProvider.get().addOnCameraIdleListener(listener);
    }

    /**
     * Attach a listener to the FenrelioMap that will be notified when the camera view has cancelled.
     *
     * @param listener a {@link MapboxMap.OnCameraMoveCanceledListener} to handle camera cancel events
     */
    public void addOnCameraMoveCancelListener(
        @NonNull MapboxMap.OnCameraMoveCanceledListener listener
    ) {
        mapProvider.get().addOnCameraMoveCancelListener(listener);
    }

    /**
     * Attach a listener to the FenrelioMap that will be notified when the camera view has changed.
     *
     * @param listener a {@link MapboxMap.OnCameraMoveListener} to handle camera move events
     */
    public void addOnCameraMoveListener(
        @NonNull MapboxMap.OnCameraMoveListener listener
    ) {
        mapProvider.get().addOnCameraMoveListener(listener);
    }

    /**
     * Attach a listener to the FenrelioMap that will be notified when the camera view has started changing.
     *
     * @param listener a {@link MapboxMap.OnCameraMoveStartedListener} to handle camera move events
     */
    public void addOnCameraMoveStartedListener(
        @NonNull MapboxMap.OnCameraMoveStartedListener listener
    ) {
        mapProvider.get().addOnCameraMoveStartedListener(listener);
    }

    /**
     * Attach a listener to the FenrelioMap that will be notified when the map is flinged.
     *
     * @param listener a {@link MapboxMap.OnFlingListener} to handle map fling events
     */
    public void addOnFlingListener(@NonNull MapboxMap.OnFlingListener listener) {
        mapProvider.get().addOnFlingListener(listener);
    }

    /**
     * Register a level change listener that is called when a new building and
     * level is selected.
     *
     * @param listener A callback to be invoked when the
     *                 active level changes.
     */
    public void addOnIndoorStateChangeListener(
        OnIndoorStateChangeListener listener
    ) {
        indoorManager.addIndoorListener(listener);
    }

    /**
     * Attach a listener to the FenrelioMap that will be notified when the map is pressed.
     *
     * @param listener a {@link MapboxMap.OnMapClickListener} to handle map click events
     */
    public void addOnMapClickListener(
        @NonNull MapboxMap.OnMapClickListener listener
    ) {
        mapClickListeners.add(listener);
    }

    /**
     * Attach a listener to the FenrelioMap that will be notified when the map is long pressed.
     *
     * @param listener a {@link com.mapbox.mapboxsdk.maps.MapboxMap.OnMapLongClickListener} to
     *                 handle map long click events
     */
    public void addOnMapLongClickListener(
        @NonNull MapboxMap.OnMapLongClickListener listener
    ) {
        mapProvider.get().addOnMapLongClickListener(listener);
    }

    /**
     * Attach a listener to the FenrelioMap that will be notified when the map's movement state has transitioned.
     *
     * @param listener a {@link MapboxMap.OnMoveListener} to handle map move events
     */
    public void addOnMoveListener(@NonNull MapboxMap.OnMoveListener listener) {
        mapProvider.get().addOnMoveListener(listener);
    }

    public void addPolygon(@NonNull MetaFeature polygon, int alpha) {
        polygonManager.addFeature(polygon, alpha);
    }

    public void addSource(@NonNull Source source) {
        mapProvider.get().getStyle().addSource(source);
    }

    /**
     * Animates the movement of the camera from the current position to the position defined in the update.
     * <p>
     * During the animation, a call to {@link #getCameraPosition()} returns an intermediate location of the camera.
     * </p>
     * <p>
     * This automatically calls indoor tracking stop.
     * </p>
     *
     * @param update     The change that should be applied to the camera.
     * @param durationMs The duration of the animation in milliseconds.
     */
    public void animateCamera(@NonNull CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, (MapboxMap.CancelableCallback) null);
    }

    /**
     * Animates the movement of the camera from the current position to the position defined in the update and calls an optional callback on completion.
     * <p>
     * During the animation, a call to {@link #getCameraPosition()} returns an intermediate location of the camera.
     * </p>
     * <p>
     * This automatically calls indoor tracking stop.
     * </p>
     * @param update     The change that should be applied to the camera.
     * @param durationMs The duration of the animation in milliseconds.
     * @param callback   An optional callback to be notified from the main thread when the animation stops. If the animation stops due to its natural completion, the callback will
     *                   be notified with {@link MapboxMap.CancelableCallback#onFinish()}. If the animation stops due to interruption by a later camera movement or a user gesture,
     *                   {@link MapboxMap.CancelableCallback#onCancel()} will be called. The callback should not attempt to move or animate the camera in its cancellation method.
     *                   If a callback isn't required, leave it as null.
     */
    public void animateCamera(
        @NonNull CameraUpdate update,
        int durationMs,
        @Nullable MapboxMap.CancelableCallback callback
    ) {
        // Tracking is stopped after the animation is issued. The idle listener from the
        // constructor turns it back on when the camera settles.
        logCameraAnimationStarted();
        mapProvider.get()
            .animateCamera(
                update,
                durationMs,
                wrapCallback(callback)
            );
        indoorManager.stopTracking();
    }

    /**
     * Remove all highlighted buildings on the map.
     */
    public void clearAllHighlights() {
        indoorManager.clearMapLayers();
    }

    /**
     * Moves the camera from the current position to the position defined in the update, with an ease animation.
     * <p>
     * This automatically calls indoor tracking stop.
     * </p>
     *
     * @param update The change that should be applied to the camera.
     */
    public void easeCamera(@NonNull CameraUpdate update) {
        logCameraAnimationStarted();
        // Wrapping even without a user callback keeps cancel logging active.
        mapProvider.get().easeCamera(update, wrapCallback(null));
        indoorManager.stopTracking();
    }

    /**
     * Moves the camera from the current position to the position defined in the update, with an ease animation.
     * <p>
     * This automatically calls indoor tracking stop.
     * </p>
     *
     * @param update     The change that should be applied to the camera.
     * @param durationMs The duration of the animation in milliseconds.
     */
    public void easeCamera(@NonNull CameraUpdate update, int durationMs) {
        logCameraAnimationStarted();
        mapProvider.get().easeCamera(update, durationMs, wrapCallback(null));
        indoorManager.stopTracking();
    }

    /**
     * Returns an annotation from current FenrelioMap instance.
     * <p>
     * To update annotation, call {@link #update(FenrelioLayerOptions)}. To
     * remove annotation, call {@link #removeAnnotation(FenrelioAnnotation)}.
     *
     * @param id The id of the requested annotations.
     * @return An annotation or {@code null} if an annotation with the specific
     * id doesn't exist.
     */
    @Deprecated
    public FenrelioAnnotation getAnnotation(long id) {
        return indoorManager.getAnnotation(id);
    }

    /**
     * Returns the annotations of current FenrelioMap instance.
     * <p>
     * To update annotation, call {@link #update(FenrelioLayerOptions)}. To
     * remove annotation, call {@link #removeAnnotation(FenrelioAnnotation)}.
     *
     * @return A list of all annotations on the map.
     */
    @Deprecated
    public List<FenrelioAnnotation> getAnnotations() {
        return indoorManager.getAnnotations();
    }

    public CameraPosition getCameraPosition() {
        return CameraPositionUtils.identity(mapProvider.get().getCameraPosition());
    }

    /**
     * Returns the currently active building.
     *
     * @return A building model or {@code null} if no building is viewed for
     * indoor usage.
     */
    public IndoorBuilding getFocusedBuilding() {
        return indoorManager.getActiveBuilding();
    }

    public Bitmap getImage(@NonNull String name) {
        return mapProvider.get().getStyle().getImage(name);
    }

    public Layer getLayer(@NonNull String layerId) {
        return mapProvider.get().getStyle().getLayer(layerId);
    }

    public List<Layer> getLayers() {
        return mapProvider.get().getStyle().getLayers();
    }

    /**
     * Returns the {@link FenrelioMapOptions} that described current runtime
     * state of the map.
     *
     * @return Current map configuration.
     */
    public FenrelioMapOptions getMapOptions() {
        return mapOptions;
    }

    /**
     * Get all the markers on the map.
     *
     * @return A list of {@link Marker} objects.
     */
    public List<Marker> getMarkers() {
        return markerManager.getMarkers();
    }

    /**
     * Gets a {@link MetaFeature} located at the passed coordinates. If no
     * such is found {@code null} is returned instead.
     *
     * @param latLng The geographical coordinates to query.
     * @return The most top-level feature located at the coordinates, or
     * {@code null}
     */
    public MetaFeature getRenderedMetaFeature(LatLng latLng) {
        return MapUtils.getRenderedMetaFeature(
            this,
            latLng
        );
    }

    /**
     * Gets a list features located at the passed coordinates.
     *
     * @param latLng The geographical coordinates to query.
     * @return The list of feature located at the coordinates.
     */
    public List<MetaFeature> getRenderedMetaFeatures(LatLng latLng) {
        return MapUtils.getRenderedMetaFeatures(this, latLng);
    }

    /**
     * Gets a {@link MetaFeature} located at the passed coordinates
     * located in provided
     * layer names. If no such is found {@code null} is returned instead.
     *
     * @param layerIds    The id of multiple layers to query.
     *
     * @return The most top-level feature located at the coordinates, or
     * {@code null}
     */
    public MetaFeature getRenderedMetaFeature(LatLng latLng, String... layerIds) {
        return MapUtils.getRenderedMetaFeature(this, latLng, layerIds);
    }

    /**
     * Gets a list features located at the passed coordinates located in provided layer names.
     *
     * @param layerIds    The id of multiple layers to query.
     *
     * @return The list of feature located at the coordinates.
     */
    public List<MetaFeature> getRenderedMetaFeatures(LatLng latLng, String... layerIds) {
        return MapUtils.getRenderedMetaFeatures(this, latLng, layerIds);
    }

    public Source getSource(@NonNull String sourceId) {
        return mapProvider.get().getStyle().getSource(sourceId);
    }

    public <T extends Source>  T getSourceAs(@NonNull String sourceId) {
        return mapProvider.get().getStyle().getSourceAs(sourceId);
    }

    public List<Source> getSources() {
        return mapProvider.get().getStyle().getSources();
    }

    public boolean hasLayer(String id) {
        return MapUtils.containsLayer(this, id);
    }

    public boolean hasSource(String id) {
        return MapUtils.containsSource(this, id);
    }

    /**
     * Returns the state of the compass.
     *
     * @return True if compass is enabled, false if disabled.
     */
    public boolean isCompassEnabled() {
        return mapProvider.get().getUiSettings().isCompassEnabled();
    }

    void clearLiveUsers() {
        this.liveUsersManager.unregister();
    }

    /**
     * Repositions the camera according to the instructions defined in the
     * update.
     * The move is instantaneous, and a subsequent getCameraPosition() will
     * reflect the new position.
     * See CameraUpdateFactory for a set of updates.
     * <p>
     * This automatically calls indoor tracking stop.
     * </p>
     *
     * @param update The change that should be applied to the camera.
     */
    public void moveCamera(@NonNull CameraUpdate update) {
        moveCamera(update, (MapboxMap.CancelableCallback) null);
    }

    /**
     * Repositions the camera according to the instructions defined in the update and calls an optional callback on completion.
     * The move is instantaneous, and a subsequent getCameraPosition() will reflect the new position. See CameraUpdateFactory for a set of updates.
     *
     * @param update   update contains the change that should be applied to the camera.
     * @param callback An optional callback to be notified from the main thread when the animation stops. If the animation completes due to its natural completion, the
     *                 callback will be notified with {@link MapboxMap.CancelableCallback#onFinish()}. If the animation stops due to interruption by a later camera movement or
     *                 a user gesture, {@link MapboxMap.CancelableCallback#onCancel()} will be called. The callback should not attempt to move or animate the camera in its cancellation
     *                 method. If a callback isn't required, leave it as null.
     */
    public void moveCamera(
        @NonNull CameraUpdate update,
        @Nullable MapboxMap.CancelableCallback callback
    ) {
        logCameraAnimationStarted();
        mapProvider.get().moveCamera(update, wrapCallback(callback));
        indoorManager.stopTracking();
    }

    /**
     * Registers live users again when live map options or live SDK config are enabled.
     */
    void refreshLiveUsers() {
        // Registers only when live data is configured, otherwise leaves the receiver untouched.
        if (mapOptions.getLiveMapOptions() != null ||
            sdkConfig != null && sdkConfig.isLiveEnabled()) {
            this.liveUsersManager.register();
        }
    }

    /**
     * Refreshes the active indoor level.
     */
    void updateIndoorState() {
        indoorManager.refreshActiveLevel();
    }

    /**
     * Apply margins to the UI elements depending on resources configs.
     */
    void applyUiMargins() {
        int top = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_top);
        int bottom = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_bottom);
        int left = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_left);
        int right = context.getResources().getDimensionPixelSize(R.dimen.map_widget_compass_margin_right);

        MapboxMap mapboxMap = mapProvider.get();

        // The attribution gets only left and bottom margins, and the compass gets left, top and
        // right.
        mapboxMap.getUiSettings().setAttributionMargins(left, 0, 0, bottom);
        mapboxMap.getUiSettings().setCompassMargins(left, top, right, 0);
        mapboxMap.getUiSettings().setLogoEnabled(false);
        mapboxMap.getUiSettings().setLogoEnabled(false);
    }

    /**
     * Pan the viewport to {@link Location}.
     *
     * @param location Location to pan to.
     */
    public void panToLocation(Location location) {
        // Zooms in to at least 18 but never zooms out. A camera at 16 goes to 18, one at 19.5
        // stays at 19.5. The pan lasts 1000 ms.
        double zoom = Math.max(18, mapProvider.get().getCameraPosition().zoom);
        moveCameraToLocation(location, 1000, zoom, null);
    }

    /**
     * Helper method for panning the viewport to the user's location.
     */
    public void panToUser() {
        // Does nothing when no current location is known.
        Location userLocation = indoorManager.getCurrentLocation();

        if (userLocation != null) {
            panToLocation(userLocation);
        }
    }

    /**
     * Resumes the location updates if location tracking is enabled and re-enters indoor mode.
     */
    void resumeLocationUpdates() {
        // Indoor mode is always re-entered, but location updates restart only if tracking was
        // enabled.
        if (locationTrackingEnabled) {
            startLocationUpdates();
        }

        indoorManager.enterIndoor();
    }

    /**
     * Get the data from a rendered feature for every feature that intersects
     * with the area described by the given point.
     *
     * @param pointF Point size of a location to query features.
     * @param layers The layers which should be queried.
     * @return List of all features that match the given arguments.
     */
    @NonNull
    public List<Feature> queryRenderedFeatures(
        @NonNull PointF pointF,
        @Nullable String... layers
    ) {
        return mapProvider.get().queryRenderedFeatures(pointF, layers);
    }

    /**
     * Remove all markers from the map.
     */
    public void removeAllMarkers() {
        markerManager.refresh();
    }

    /**
     * Remove an annotation from the current FenrelioMap.
     *
     * @param annotation The annotation to remove.
     */
    @Deprecated
    public void removeAnnotation(FenrelioAnnotation annotation) {
        // A null annotation is ignored.
        if (annotation != null) {
            indoorManager.removeAnnotation(annotation);
        }
    }

    /**
     * Remove a collection of annotations from the current map.
     *
     * @param annotations The annotations to remove.
     */
    @Deprecated
    public void removeAnnotations(List<FenrelioAnnotation> annotations) {
        indoorManager.removeAnnotations(annotations);
    }

    public boolean removeLayer(@NonNull String layerId) {
        Layer layerToDelete = mapProvider.get().getStyle().getLayer(layerId);
        boolean removed = mapProvider.get().getStyle().removeLayer(
            layerToDelete
        );

        // The indoor controller is told only when the style actually removed the layer, keeping
        // both in step.
        if (removed) {
            indoorManager.removeLayer(layerToDelete);
        }

        return removed;
    }

    public boolean removeLayer(@NonNull Layer layer) {
        boolean removed = mapProvider.get().getStyle().removeLayer(layer);

        if (removed) {
            indoorManager.removeLayer(layer);
        }

        return removed;
    }

    /**
     * Removes a marker from the map.
     *
     * @param marker The marker to remove.
     */
    public void removeMarker(Marker marker) {
        markerManager.removeMarker(marker);
    }

    /**
     * Remove marker listener.
     *
     * @param listener A listener to be deregistered.
     */
    public void removeMarkerListener(@NonNull MarkerFilter listener) {
        if (markerListeners != null) {
            markerListeners.remove(listener);

            // Reset to null so clicks stop doing a marker hit test once the last filter is gone.
            if (markerListeners.isEmpty()) {
                markerListeners = null;
            }
        }
    }

    /**
     * Removes a list of markers from the map.
     *
     * @param marker A list of markers to be removed.
     */
    public void removeMarkers(List<Marker> marker) {
        markerManager.removeMarkers(marker);
    }

    /**
     * Remove a listener added using {@link #addOnCameraIdleListener(MapboxMap.OnCameraIdleListener)}.
     *
     * @param listener the listener to remove
     */
    public void removeOnCameraIdleListener(
        @NonNull MapboxMap.OnCameraIdleListener listener
    ) {
        mapProvider.get().removeOnCameraIdleListener(listener);
    }

    /**
     * Remove a listener added using {@link #addOnCameraMoveCancelListener(MapboxMap.OnCameraMoveCanceledListener)}.
     *
     * @param listener the listener to remove
     */
    public void removeOnCameraMoveCancelListener(
        @NonNull MapboxMap.OnCameraMoveCanceledListener listener
    ) {
        mapProvider.get().removeOnCameraMoveCancelListener(listener);
    }

    /**
     * Remove a listener added using {@link #addOnCameraMoveListener(MapboxMap.OnCameraMoveListener)}.
     *
     * @param listener the listener to remove
     */
    public void removeOnCameraMoveListener(
        @NonNull MapboxMap.OnCameraMoveListener listener
    ) {
        mapProvider.get().removeOnCameraMoveListener(listener);
    }

    /**
     * Remove a listener added using {@link #addOnCameraMoveStartedListener(MapboxMap.OnCameraMoveStartedListener)} .
     *
     * @param listener the listener to remove
     */
    public void removeOnCameraMoveStartedListener(
        @NonNull MapboxMap.OnCameraMoveStartedListener listener
    ) {
        mapProvider.get().removeOnCameraMoveStartedListener(listener);
    }

    /**
     * Remove a listener added using {@link #addOnFlingListener(MapboxMap.OnFlingListener)}.
     *
     * @param listener the listener to remove
     */
    public void removeOnFlingListener(@NonNull MapboxMap.OnFlingListener listener) {
        mapProvider.get().removeOnFlingListener(listener);
    }

    /**
     * Remove a listener added using
     * {@link #addOnIndoorStateChangeListener(OnIndoorStateChangeListener)}.
     *
     * @param listener A callback to be deregistered
     */
    public void removeOnIndoorStateChangeListener(
        OnIndoorStateChangeListener listener
    ) {
        indoorManager.removeIndoorListener(listener);
    }

    /**
     * Remove a listener added using {@link #addOnMapClickListener(MapboxMap.OnMapClickListener)}.
     *
     * @param listener the listener to remove
     */
    public void removeOnMapClickListener(
        @NonNull MapboxMap.OnMapClickListener listener
    ) {
        mapClickListeners.remove(listener);
    }

    /**
     * Remove a listener added using {@link #addOnMapLongClickListener(MapboxMap.OnMapLongClickListener)}.
     *
     * @param listener the listener to remove
     */
    public void removeOnMapLongClickListener(
        @NonNull MapboxMap.OnMapLongClickListener listener
    ) {
        mapProvider.get().removeOnMapLongClickListener(listener);
    }

    /**
     * Remove a listener added using {@link #addOnMoveListener(MapboxMap.OnMoveListener)}.
     *
     * @param listener the listener to remove
     */
    public void removeOnMoveListener(@NonNull MapboxMap.OnMoveListener listener) {
        mapProvider.get().removeOnMoveListener(listener);
    }

    public void removePolygon(MetaFeature polygon) {
        polygonManager.removeFeature(polygon);
    }

    public void removeSource(@NonNull String sourceId) {
        mapProvider.get().getStyle().removeSource(sourceId);
    }

    /**
     * Stop location updates and exit indoor mode.
     */
    void stopTracking() {
        stopLocationUpdates();

        if (indoorManager != null) {
            indoorManager.exitIndoor();
        }
    }

    /**
     * Set the active building and active level.
     *
     * @param ref Building reference.
     * @param level Level ordinal.
     */
    public void setActiveLevel(String ref, int level) {
        indoorManager.selectBuildingLevel(ref, level);
    }

    /**
     * Set whether all gestures are enabled.
     * @param enabled True if enabled and false if not enabled.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        mapProvider.get().getUiSettings().setAllGesturesEnabled(enabled);
    }

    /**
     * Change currently active Blue Dot mode
     * @param mode BluedotMode.NORMAL or BluedotMode.HEADING
     */
    public void setBlueDotMode (BlueDotMode mode) {
        // Setting the current mode again is a no-op and sends no callback.
        if (blueDotMode == mode) {
            return;
        }

        // HEADING is ignored without a compass, and no callback is sent in that case.
        if (mode == BlueDotMode.HEADING) {
            if (!CompassUtils.hasCompass(context)) {
                return;
            }
        }

        blueDotMode = mode;
        // Cleared first so that leaving HEADING stops moveCameraToLocation from using lastBearing.
        headingActive = false;

        if (mode == BlueDotMode.HEADING) {
            headingActive = true;
            // Panning immediately applies the phone heading instead of waiting for the next
            // location update.
            panToUser();
        }

        callbacks.onBlueDotModeChanged(blueDotMode);
    }

    public void setBluedotMaxAccuracy(float accuracy) {
        indoorManager.setCameraZoom(accuracy);
    }

    /**
     * Immediately moves the camera to the given camera position.
     * <p>
     * This automatically calls indoor tracking stop.
     * </p>
     *
     * @param cameraPosition The camera position to set.
     */
    public void setCameraPosition(CameraPosition cameraPosition) {
        logCameraAnimationStarted();
        // Only this path applies the stored padding, so animateCamera, easeCamera and moveCamera
        // ignore setPadding.
        mapProvider.get().setCameraPosition(withPadding(cameraPosition));
        indoorManager.stopTracking();
    }

    /**
     * Moves the map to the location of {@link MetaFeature}.
     *
     * @param metaFeature {@link MetaFeature} to which the map is set.
     */
    public void setCameraTo(MetaFeature metaFeature) {
        // A null feature is ignored, otherwise the camera jumps to the feature at zoom 18 with the
        // stored padding.
        if (metaFeature != null) {
            LatLng position = new LatLng(
                metaFeature.getLatitude(),
                metaFeature.getLongitude()
            );

            setCameraPosition(
                new CameraPosition.Builder()
                    .target(position)
                    .zoom(18)
                    .build()
            );
        }
    }

    /**
     * Sets whether the compass should be shown or hidden.
     *
     * @param enabled If set to true, the compass is shown. If set to false, the compass is hidden.
     */
    public void setCompassEnabled(boolean enabled) {
        mapProvider.get().getUiSettings().setCompassEnabled(enabled);
    }

    /**
     * Set a preferred bounding area for the camera target, so that the camera won't go outside these bounds during movement or gestures.
     *
     * @param bounds Preferred bounds to set on the camera target.
     */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        mapProvider.get().setLatLngBoundsForCameraTarget(bounds);
    }

    /**
     * Set new listener for the 'Live Users'.
     * @param listener Listener that handles user locations.
     */
    public void setLiveUserListener(@Nullable LiveUserListener listener) {
        this.liveUsersManager.setListener(listener);
    }

    /**
     * Sets a custom live user property.
     */
    public void setLiveUserProperty(
        @NonNull String userName,
        @NonNull String property,
        @NonNull String value
    ) {
        this.liveUsersManager.updateUser(userName, property, value);
    }

    /**
     * Set customer location settings.
     * @param locationRequest Location request object to be passed to Location provider.
     */
    public void setLocationRequest(LocationRequest locationRequest) {
        // Null falls back to a new default request. Updates that are already running are not
        // re-requested with the new value.
        this.locationRequest = locationRequest;

        if (locationRequest == null) {
            this.locationRequest = LocationRequest.create();
        }
    }

    public void setMapMode(MapMode mapMode) {
        // Setting the current mode again is a no-op and sends no callback. FOLLOW_USER pans right
        // away, and the callback fires after the pan has been issued.
        if (this.mapMode == mapMode) {
            return;
        }

        this.mapMode = mapMode;

        if (this.mapMode == MapMode.FOLLOW_USER) {
            panToUser();
        }

        callbacks.onMapModeChanged(this.mapMode);
    }

    /**
     * Set the maximum zoom level for the viewport.
     * <p>
     * The maximum zoom level limits the maximum zoom level (closest to the surface) that the camera can be moved to.
     * </p>
     *
     * @param maxZoom The maximum zoom level to be used.
     */
    public void setMaxZoomLevel(double maxZoom) {
        mapProvider.get().setMaxZoomPreference(maxZoom);
    }

    /**
     * Set the minimum zoom level for the viewport.
     * <p>
     * The minimum zoom level limits the minimum zoom level that the camera can be moved to.
     * </p>
     *
     * @param minZoom The minimum zoom level to be used.
     */
    public void setMinZoomLevel(double minZoom) {
        mapProvider.get().setMinZoomPreference(minZoom);
    }

    /**
     * Toggle if user location should be enabled.
     * @param enabled True to enable location display and enable location tracking.
     *                False to disable location tracking and display.
     */
    public void setMyLocationEnabled(boolean enabled) {
        setLocationEnabled(enabled);
    }

    /**
     * Set a callback that's invoked when the indoor level is changed.
     *
     * @param listener A callback to be invoked when the indoor level changes.
     * @deprecated Use {@link #addOnIndoorStateChangeListener(OnIndoorStateChangeListener)} instead.
     */
    @Deprecated
    public void setOnIndoorStateChangeListener(OnIndoorStateChangeListener listener) {
        // Adds to the listeners rather than replacing one, so calling it twice keeps both.
        indoorManager.addIndoorListener(listener);
    }

    /**
     * Copy of {@link MapboxMap#setOnMarkerClickListener(com.mapbox.mapboxsdk.maps.MapboxMap.OnMarkerClickListener)}
     * Sets a callback that's invoked when the user clicks on a marker.
     *
     * @param listener The callback that's invoked when the user clicks on a marker.
     */
    public void setOnMarkerClickListener(@Nullable MapboxMap.OnMarkerClickListener listener) {
        // Goes straight to the Mapbox map and is independent of MarkerFilter listeners.
        mapProvider.get().setOnMarkerClickListener(listener);
    }

    /**
     * Display a route on the map.
     * @param route route to display
     * @return List of FenrelioAnnotations that were added to the map
     */
    public List<FenrelioAnnotation> setRouteLine(Route route) {
        return setRouteLine(route, routeOptionsFactory);
    }

    /**
     * Display a route on the map.
     * @param route route to display
     * @return List of FenrelioAnnotations that were added to the map
     */
    public List<FenrelioAnnotation> setRouteLine(
        Route route,
        RouteOptionsFactory factory
    ) {
        // Uses the provider's user location at the time of the call.
        RoutePlanState planState = new RoutePlanState(null, 1,
            LocationServices.getLocationProvider().getUserLocation());
        return buildRouteAnnotationsWithOptions(
            route,
            planState,
            null,
            factory
        );
    }

    /**
     * Display a collection of alternative routes.
     *
     * @param routes The collection of routes to display.
     * @return List of {@link FenrelioAnnotation} containing routes and way points.
     * @see #setRouteLine(Route)
     */
    public List<FenrelioAnnotation> setRouteLines(List<Route> routes) {
        return buildRouteAnnotations(routes, routeOptionsFactory);
    }

    /**
     * Toggles the tilt gestures on the map. If set to false, the user can't adjust camera tilt using gestures.
     * @param enabled True if enabled and false if not enabled.
     */
    public void setTiltGesturesEnabled(boolean enabled) {
        mapProvider.get().getUiSettings().setTiltGesturesEnabled(enabled);
    }

    /**
     * Programmatic change of user location. Invalid locations are ignored.
     *
     * @param location Valid location object.
     * @see LocationListener
     * @see #setMyLocationEnabled(boolean)
     */
    public void setUserLocation(Location location) {
        // Invalid locations are dropped without any callback.
        if (location.isValid()) {
            this.callbacks.onLocationChanged(location);

            // onLocationProviderChanged fires only when the provider string differs from the last
            // one seen here.
            if (!lastProvider.equals(location.getProvider())) {
                lastProvider = location.getProvider();
                this.callbacks.onLocationProviderChanged(lastProvider);
            }

            // While the indoor controller reports navigating, level switching and the follow-mode
            // pan are skipped, but onLocationChanged still fires.
            if (!indoorManager.isNavigating()) {
                handleLocationUpdate(location);
            }

            if (location.getProvider().contains("fake") && fakeLocationsAllowed) {
                fakeLocationsAllowed = false;
            }
        }
    }

    /**
     * Selects the building and level of the last known user location.
     */
    void refreshIndoorLevel() {
        // Does nothing when no current location is known.
        Location location = indoorManager.getCurrentLocation();

        if (location != null) {
            indoorManager.selectBuildingLevel(
                location.getBuildingRef(),
                location.getFloorIndex()
            );
        }
    }

    /**
     * Utility method: converts the given geographical coordinates to a
     * point on the screen.
     *
     * @return Screen point relative of current map view.
     */
    public PointF toScreenLocation(LatLng location) {
        if (TokenGuard.isTokenValid()) {
            throw new UnauthorizedApiAccessRuntimeException(
            );
        }

        return mapProvider.get().getProjection().toScreenLocation(location);
    }

    /**
     * Helper method for toggling Blue Dot between NORMAL/HEADING modes.
     */
    public void toggleBlueDotMode() {
        // Without a compass this always requests NORMAL.
        if (CompassUtils.hasCompass(context)) {
            if (blueDotMode == BlueDotMode.NORMAL) {
                setBlueDotMode(BlueDotMode.HEADING);
            } else {
                setBlueDotMode(BlueDotMode.NORMAL);
            }
        } else {
            setBlueDotMode(BlueDotMode.NORMAL);
        }
    }

    public void toggleMapMode() {
        if (mapMode == MapMode.NORMAL) {
            setMapMode(MapMode.FOLLOW_USER);
        } else {
            setMapMode(MapMode.NORMAL);
        }
    }

    /**
     * Update a previously added annotation on top of the current {@link FenrelioMap}.
     *
     * @param annotationOptions An options object with values defining what the annotation should look like.
     */
    @Deprecated
    public void update(@Nullable FenrelioLayerOptions annotationOptions) {
        indoorManager.addAnnotationLayer(annotationOptions);
    }

    private IndoorStateController createIndoorManager(FenrelioMap mapParent) {
        IndoorStateController.IndoorListener controllerListener = new IndoorStateController
                .IndoorListener() {
            @Override
            public void onLevelChanged(
                IndoorLevel level,
                boolean subLevelsVisible
            ) {
                // Level changes are posted to handler, which belongs to the looper of the thread
                // that built this map. applyLevel runs before onIndoorActiveChanged(true), so
                // callbacks already see the new level.
                handler.post(() -> {
                    applyLevel(
                        level,
                        subLevelsVisible
                    );

                    callbacks.onIndoorActiveChanged(true);
                });
            }

            @Override
            public void onIndoorExited() {
                // Unlike onLevelChanged, this is not posted and runs on whatever thread the
                // controller calls it from.
                callbacks.onIndoorActiveChanged(false);
            }
        };

        IndoorStateController manager = new IndoorStateController(controllerListener);
        manager.setLayerManager(new MapFilterController(mapParent));
        manager.setTracker(new BuildingFloorDetector(mapParent));

        LayerAnnotationManager annotationManager = new LayerAnnotationManager(mapParent);
        manager.setAnnotationManager(annotationManager);

        return manager;
    }

    void setIndoorLevelsEnabled(boolean enabled) {
        indoorManager.setNavigating(enabled);
    }

    void destroyReceivers() {
        unregisterProviderReceiver();
    }

    void clearIndoorState() {
        indoorManager.resetTracker();
    }

    MapboxMap getMapboxMap() {
        return mapProvider.get();
    }

    private LocationListener createLocationListener() {
        LocationListener internalListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setUserLocation(location);
            }

            @Override
            public void onAccuracyRadiusChanged(float accuracy) {
                indoorManager.setCameraPitch(accuracy);
            }

            @Override
            public void onLocationTimeout() {
                // On timeout the stale location is cleared and follow mode ends, since there is
                // nothing left to follow.
                indoorManager.clearLocation();
                setMapMode(MapMode.NORMAL);
            }
        };

        // The wrapped listener is what gets registered and removed. It is kept in a final field so
        // start and stop always pass the same instance to the provider.
        return LocationBridge.getInstance().wrapListener(internalListener);
    }

    /**
     * The marker is both the indoor camera and a camera move listener on the map.
     */
    void addIndoorCameraListener(UserLocationMarker marker) {
        indoorManager.setCamera(marker);
        addOnCameraMoveListener(marker);
    }

    private LiveUpdateReceiver.LiveUpdateCallback createLiveUsersListener() {
        return new LiveUpdateReceiver.LiveUpdateCallback() {
            @Override
            public boolean acceptUpdate(
                @NonNull String sourceId,
                @NonNull String geoJson
            ) {
                // Returns false while the source is not on the style yet, for example before the
                // style has loaded. The cast assumes any source registered under this id is a
                // GeoJsonSource.
                if (hasSource(sourceId)) {
                    GeoJsonSource source = (GeoJsonSource) Objects.requireNonNull(
                        getSource(sourceId)
                    );
                    source.setGeoJson(geoJson);
                    return true;
                }

                return false;
            }

            @Override
            public void notifyStopped(@NonNull String sourceId) {
                // The source is emptied rather than removed, so layers that reference it stay
                // valid and can show data again on the next update.
                if (hasSource(sourceId)) {
                    GeoJsonSource source = (GeoJsonSource) Objects.requireNonNull(
                        getSource(sourceId)
                    );
                    source.setGeoJson(FeatureCollection.fromFeatures(
                        new ArrayList<>()
                    ));
                }
            }
        };
    }

    public void easeCamera(
        @NonNull CameraUpdate update,
        int durationMs,
        boolean easingInterpolator
    ) {
        easeCamera(
            update,
            durationMs,
            easingInterpolator,
            (MapboxMap.CancelableCallback) null
        );
    }

    public void easeCamera(
        @NonNull CameraUpdate update,
        int durationMs,
        boolean easingInterpolator,
        @Nullable MapboxMap.CancelableCallback callback
    ) {
        logCameraAnimationStarted();
        mapProvider.get().easeCamera(
            update,
            durationMs,
            easingInterpolator,
            wrapCallback(callback)
        );
        indoorManager.stopTracking();
    }

    /**
     * Immediately moves the camera to the given location with zoom level 18.
     * <p>
     * This automatically calls indoor tracking stop.
     * </p>
     *
     * @param location the location that gives the new target position
     */
    public void setCameraTo(Location location) {
        // A null location is ignored.
        if (location != null) {
            LatLng position = new LatLng(
                location.getLatitude(),
                location.getLongitude()
            );
            setCameraPosition(
                new CameraPosition.Builder()
                        .target(position)
                        .zoom(18)
                        .build()
            );
        }
    }

    void bindLevelPicker(LevelPickerView levelPicker) {
        indoorManager.setLevelPicker(levelPicker);
        // Picker clicks pass true for subLevelsVisible, which drops follow and heading modes
        // before the level is shown.
        levelPicker.setOnLevelClickListener((indoorLevel -> applyLevel(indoorLevel, true)));
    }

    void setIndoorAutoFocus(boolean enabled) {
        indoorManager.setLevelPickerEnabled(enabled);
    }

    void showLevel(IndoorLevel indoorLevel) {
        indoorManager.activateLevel(indoorLevel, mapOptions.shouldShowLevelOfAllBuildings());
    }

    // SDK internals:

    private void setMapClickHandler(MapboxMap mapboxMap) {
        // This is the only click listener installed on the Mapbox map. Listeners added through
        // addOnMapClickListener live in mapClickListeners and are dispatched from here, so
        // registration order decides who sees a click first.
        mapboxMap.addOnMapClickListener(mapPosition -> {
            boolean isMarkerAction = false;

            // The marker hit test runs only when at least one MarkerFilter is registered, which is
            // why markerListeners goes back to null when it empties.
            if (markerListeners != null) {
                Marker marker = markerManager.findMarkerAt(mapPosition);

                if (marker != null) {
                    for (MarkerFilter listener : markerListeners) {
                        isMarkerAction |= listener.accept(marker);
                    }
                }
            }

            // When a marker filter handled the click, the plain map click listeners are not
            // called. Otherwise the first listener returning true consumes the click and the rest
            // are skipped.
            if (!isMarkerAction) {
                for (MapboxMap.OnMapClickListener listener : mapClickListeners
                ) {
                    if (listener.onMapClick(mapPosition)) {
                        return true;
                    }
                }
            }

            return false;
        });
    }

    void setCompassOffsets(int leftOffset, int topOffset, int rightOffset, int bottomOffset) {
        MapboxMap mapboxMap = mapProvider.get();
        // Margins are rebuilt from the dimension resources on every call, so repeated calls
        // replace earlier offsets instead of adding to them. With a 16 px top dimension and
        // topOffset 40, the top margin is 56 px.
        int top = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_top);
        int bottom = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_bottom);
        int left = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_left);
        int right = context.getResources().getDimensionPixelSize(R.dimen.map_widget_compass_margin_right);

        mapboxMap.getUiSettings().setCompassMargins(left + leftOffset, top + topOffset, right + rightOffset, bottom + bottomOffset);
    }

    private void registerProviderReceiver(Context context) {
        // The same receiver is registered under two filters. A single unregisterReceiver call in
        // unregisterProviderReceiver removes both registrations.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            providerReceiver,
            new IntentFilter(
                "com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE"
            )
        );
        LocalBroadcastManager.getInstance(context).registerReceiver(
            providerReceiver,
            new IntentFilter(
                "com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED"
            )
        );
    }

    private GeofenceTestOverlay.OverlayRenderer createPolygonListener() {
        return new GeofenceTestOverlay.OverlayRenderer() {
            @Override
            public void removeSource(String sourceId) {
                if (!hasSource(sourceId)) {
                    addSource(new GeoJsonSource(sourceId));
                }
            }

            @Override
            public void addLayer(Layer layer) {
                if (!hasLayer(layer.getId())) {
                    FenrelioMap.this.addLayer(layer);
                }
            }

            @Override
            public void updateSource(String id, FeatureCollection collection) {
                GeoJsonSource source = (GeoJsonSource) getSource(id);

                if (source != null) {
                    source.setGeoJson(collection);
                }
            }
        };
    }

    private final BroadcastReceiver providerReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // WILL_CHANGE stops updates on the outgoing provider. CHANGED restarts them only
                // if tracking was on, and getLocationProvider() then returns whichever provider is
                // current.
                if (
                    intent.getAction()
                        .equals(
                            "com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE"
                        )
                ) {
                    // location provider will change
                    stopLocationUpdates();
                } else if (
                    intent.getAction()
                        .equals(
                            "com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED"
                        )
                ) {
                    if (locationTrackingEnabled) {
                        startLocationUpdates();
                    }

                    // location provider changed
                    callbacks.onProviderChanged();
                }
            }
        };

    void setMapStyle(String url, JSONObject mapStyle) {
        Style.Builder style = new Style.Builder().fromUrl(url);
        // Indoor layers, indoor mode and live users depend on style sources and layers, so they
        // are set up only inside the style-loaded callback. onStyleLoaded is fired last, after all
        // of them are in place.
        getMapboxMap().setStyle(style, mapStyleReceived -> {
            indoorManager.addLayerJson(mapStyle);
            indoorManager.enterIndoor();

            // && binds tighter than ||, so this reads: live map options are present, or the SDK
            // config exists and has live enabled. refreshLiveUsers uses the same condition.
            if (
                mapOptions.getLiveMapOptions() != null ||
                    sdkConfig != null && sdkConfig.isLiveEnabled()
            ) {
                liveUsersManager.register();
            }

            callbacks.onStyleLoaded();
        });
    }

    void setFocusedBuilding(String buildingRef) {
        indoorManager.setTrackedBuilding(buildingRef);
    }

    /**
     * Does nothing when no current location is known. The move lasts 1000 ms.
     */
    void zoomToUserLocation(double zoom) {
        Location userLocation = indoorManager.getCurrentLocation();

        if (userLocation != null) {
            moveCameraToLocation(userLocation, 1000, zoom, null);
        }
    }

    void zoomToUserLocationAnimated(
        double zoom,
        int duration,
        MapboxMap.CancelableCallback callback
    ) {
        // Does nothing when no current location is known, and the callback is then never called.
        Location userLocation = indoorManager.getCurrentLocation();

        if (userLocation != null) {
            moveCameraToLocation(userLocation, duration, zoom, callback);
        }
    }

    /**
     * Bearing precedence is phone heading while heading mode is active, then the location's own
     * bearing, then the current camera bearing.
     */
    private void moveCameraToLocation(
        Location location,
        int duration,
        double zoom,
        MapboxMap.CancelableCallback callback
    ) {
        String buildingRef = location.getBuildingRef();
        int floor = location.getFloorIndex();

        CameraPosition cameraPosition = mapProvider.get().getCameraPosition();
        double bearing = cameraPosition.bearing;

        if (headingActive) {
            bearing = lastBearing;
        } else if (location.hasBearing()) {
            bearing = location.getBearing();
        }

        // Attach encoded coordinates to the location if it has none yet.
        if (LocationBridge.getInstance().getLocationData(location).length ==
            0) {
            LocationBridge.getInstance().setLocationData(
                location,
                LocationBridge.getInstance().encodeCoordinates(
                    location.getLatitude(),
                    location.getLongitude()
                )
            );
        }

        // Compare the new location with the current camera target;
        // only animate when it moved at least 0.25 or the bearing changed.
        Location cameraLocation = LocationFactory.create("Camera");
        cameraLocation.setLatitude(
            cameraPosition.target.getLatitude()
        );
        cameraLocation.setLongitude(
            cameraPosition.target.getLongitude()
        );

        // Bearings are compared after truncation to int. A camera at 90.7 and a target of 90.2
        // both become 90, so a change that small alone does not trigger a pan.
        boolean shouldPan =
            cameraLocation.distanceTo(location) >= 0.25 ||
                (int) cameraPosition.bearing != (int) bearing;

        if (shouldPan) {
            // The target comes from the coordinates stored with the location through
            // LocationBridge, not from getLatitude/getLongitude.
            double[] coords = LocationBridge.getInstance().getCoordinates(
                location
            );
            CameraPosition cpos = new CameraPosition.Builder()
                .target(
                    new LatLng(
                        coords[0],
                        coords[1]
                    )
                )
                .zoom(zoom)
                .bearing(bearing)
                .tilt(cameraPosition.tilt)
                .build();
            animateCamera(
                CameraUpdateFactory.newCameraPosition(cpos),
                duration,
                callback
            );
        }

        // The building and level are selected even when the camera did not move.
        indoorManager.selectBuildingLevel(buildingRef, floor);
    }

    /**
     * Stores the bearing used for the camera while heading mode is active.
     *
     * @param bearing Current heading of the phone.
     */
    void setBearing(float bearing) {
        lastBearing = bearing;
    }

    /**
     * Set whether the location layer is enabled.
     * @param enabled Should the location layer be enabled. True to enable, false to disable.
     */
    private void setLocationEnabled(boolean enabled) {
        // Without BLE support, tracking is forced off whatever the caller asked for, and the stop
        // path runs.
        if (!BluetoothServices.isBleSupported(context)) {
            enabled = false;
        }

        if (enabled) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }

        // Remembered so resumeLocationUpdates and the provider-change receiver restart updates
        // only when tracking was on.
        this.locationTrackingEnabled = enabled;
        this.indoorManager.setCameraFollowing(enabled);
    }

    // Applies the stored padding to the given camera position.
    private CameraPosition withPadding(CameraPosition cameraPosition) {
        return new CameraPosition.Builder(cameraPosition)
            .padding(
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom
            )
            .build();
    }

    private MapboxMap.CancelableCallback wrapCallback(
        @Nullable MapboxMap.CancelableCallback userCallback
    ) {
        // A null user callback is allowed. Cancels are logged before being forwarded, while
        // finishes are only forwarded.
        return new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
                logCameraAnimationCanceled();

                if (userCallback != null) {
                    userCallback.onCancel();
                }
            }

            @Override
            public void onFinish() {
                if (userCallback != null) {
                    userCallback.onFinish();
                }
            }
        };
    }

    /**
     * Only stores the values and does not move the camera. They apply on the next
     * setCameraPosition, including the setCameraTo overloads.
     */
    void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    private List<FenrelioAnnotation> buildRouteAnnotations(
        List<Route> routes,
        RouteOptionsFactory factory
    ) {
        // Routes go through addAnnotations, so only layer annotations end up in the returned list.
        RoutePlanState planState = new RoutePlanState(null, 1,
            LocationServices.getLocationProvider().getUserLocation());
        return this.addAnnotations(
            RouteAnnotations.createAllRouteAnnotations(
                this.context,
                routes,
                planState,
                null,
                factory
            )
        );
    }

    List<FenrelioAnnotation> buildRouteAnnotationsWithOptions(
        Route route,
        RoutePlanState planState,
        HashMap<Waypoint,
            RouteOptionsFactory> customOptions,
        RouteOptionsFactory defaultFactory
    ) {
        return this.addAnnotations(
            RouteAnnotations.createRouteAnnotations(
                this.context,
                route,
                planState,
                customOptions,
                defaultFactory
            )
        );
    }

    void handleLocationUpdate(Location userLocation) {
        // The indoor update is posted, but the follow-mode pan below runs right away. The camera
        // can therefore move before the indoor state reflects this location.
        handler.post(() -> {
            if (mapOptions.isAutomaticallySwitchingLevels()) {
                // Treats the map as rotating while it follows the user or shows heading.
                boolean isMapRotating = mapMode == MapMode.FOLLOW_USER ||
                    blueDotMode == BlueDotMode.HEADING;
                indoorManager.onLocationChanged(
                    userLocation,
                    isMapRotating
                );
            } else {
                indoorManager.updateLocation(userLocation);
            }
        });

        if (mapMode == MapMode.FOLLOW_USER) {
            panToLocation(userLocation);
        }
    }

    private void applyLevel(
        IndoorLevel indoorLevel,
        boolean subLevelsVisible
    ) {
        // Leaves follow and heading modes so location updates do not override a level chosen this
        // way.
        if (subLevelsVisible) {
            this.setMapMode(MapMode.NORMAL);
            this.setBlueDotMode(BlueDotMode.NORMAL);
        }

        this.showLevel(indoorLevel);
    }

    public void setCameraTo(LatLng latLng) {
        // A null position is ignored.
        if (latLng != null) {
            setCameraPosition(
                    new CameraPosition.Builder()
                            .target(latLng)
                            .zoom(18)
                            .build()
            );
        }
    }
}
