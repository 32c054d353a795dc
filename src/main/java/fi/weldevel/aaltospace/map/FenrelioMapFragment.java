/*
 * Hosts an indoor map with a horizontal, snapping list of facility cards and a door card that can
 * open doors, and routes user taps between them. The map arrives asynchronously after
 * onViewCreated. Until onMapReady stores it, the public entry points park their arguments in
 * fields, and onMapReady replays them once in a fixed order. Map taps go through handleMapClick,
 * which queries the rendered marker layers of the focused building and then fills the door card,
 * selects a facility marker with its card, or selects an entrance feature. Selection state lives
 * in selectedMarkerId, selectedFeatureId and activeDoorId, and door states arrive from an
 * activity-scoped view model.
 */
package fi.weldevel.aaltospace.map;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static fi.weldevel.aaltospace.map.OblenexHelpersKt.setErrorMessage;
import static fi.weldevel.aaltospace.map.OblenexHelpersKt.setErrorVisibility;
import static fi.weldevel.aaltospace.map.OblenexHelpersKt.setImageState;
import static fi.weldevel.aaltospace.map.OblenexHelpersKt.setOpenButtonState;
import static fi.weldevel.aaltospace.map.OblenexHelpersKt.setTextState;
import static fi.weldevel.aaltospace.map.OblenexHelpersKt.setViewBackgroundState;
import static fi.weldevel.aaltospace.map.OblenexHelpersKt.toUIError;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.squareup.picasso.Picasso;
import com.fenrelio.sdk.directions.DirectionsException;
import com.fenrelio.sdk.directions.DirectionsResponse;
import com.fenrelio.sdk.directions.RouteListener;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.directions.RouteTrackerProgress;
import com.fenrelio.sdk.directions.Waypoint;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationRequest;
import com.fenrelio.sdk.maps.FenrelioMap;
import com.fenrelio.sdk.maps.FenrelioMapView;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.utils.internal.DrawableUtils;

import fi.weldevel.aaltospace.Analytics;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.MainListener;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.oblenex.OblenexError;
import fi.weldevel.aaltospace.facilities.FacilityCardAdapter;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Door;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.FeatureProvider;
import fi.weldevel.aaltospace.utils.SnackbarHelper;
import fi.weldevel.aaltospace.utils.SnapOnScrollListener;
import fi.weldevel.aaltospace.utils.ZoomCenterCardLayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * A Mosby MVP fragment that shows the Fenrelio map, a snapping card list of nearby facilities and
 * a Oblenex door card. Requests that arrive before the map is ready are stored and replayed in
 * onMapReady.
 */
public class FenrelioMapFragment extends MvpFragment<FenrelioMapMvpView, FenrelioMapPresenter>
    implements FenrelioMapMvpView, SnapOnScrollListener.OnSnapPositionChangeListener {

    /**
     * Tag passed to ErrorLogger when directions fail in onRoutingStarted.
     */
    private static final String TAG = FenrelioMapFragment.class.getName();
    /**
     * Default camera zoom for focusCamera, showFloor and setFacilitiesAndFeatures when the caller
     * gives none. It is above the threshold of 15 in toggleJumpToList, so these camera moves count
     * as zoomed in.
     */
    private static final double ZOOM_LEVEL = 17.5;
    /**
     * Request code of the location prompt shown from onStart. onRequestPermissionsResult treats
     * every code other than BW_LOCATION_PERMISSION_REQUEST_CODE as this prompt and re-checks the
     * actual permission instead of reading the grant results.
     */
    private static final int REQUEST_CODE = 12221;
    /**
     * Request code for the location permission asked from the door card error. A grant makes the
     * view model retry, and a denial shows a snackbar.
     */
    private static final int BW_LOCATION_PERMISSION_REQUEST_CODE = 8891;
    /**
     * Public so code outside the fragment can start requests with these codes. onActivityResult
     * retries the view model on RESULT_OK for either code and otherwise shows a matching snackbar.
     * MAP_REQUEST_CHECK_SETTINGS is also used when resolving a missing-location error from the
     * door card.
     */
    public static final int MAP_REQUEST_BLUETOOTH = 8899;
    public static final int MAP_REQUEST_CHECK_SETTINGS = 8890;


    /**
     * There are two selection pairs, one for when the presenter has a location and one for when it
     * does not, and the get*LayerId and get*SourceId helpers pick between them. Each source starts
     * empty in initializeMarkers and is filled with a single feature when a marker or feature is
     * selected.
     */
    private final String selectedMarkerSourceId = "selected-marker-source-id";
    private final String selectedMarkerLayerId = "selected-marker-layer-id";
    private final String selectedMarkerLayerIdNoLocation = "selected-marker-layer-id-no-location";
    private final String selectedMarkerSourceIdNoLocation = "selected-marker-source-id-no-location";
    private final String selectedFeatureSourceId = "selected-feature-source-id";
    private final String selectedFeatureLayerId = "selected-feature-layer-id";
    private final String selectedFeatureLayerIdNoLocation = "selected-feature-layer-id-no-location";
    private final String selectedFeatureSourceIdNoLocation = "selected-feature-source-id-no-location";
    /**
     * Prefixes of per-building layer ids. The real id is the prefix plus the focused building id,
     * so "layer-id-free" with building "A" gives "layer-id-freeA". setFacilitiesAndFeatures and
     * setFeatures build the icon layer ids from equal string literals rather than these constants,
     * so a rename must change both places or handleMapClick stops finding those layers.
     */
    private static final String LAYER_FREE = "layer-id-free";
    private static final String LAYER_BOOKED = "layer-id-booked";
    private static final String LAYER_IN_USE = "layer-id-in-use";
    private static final String LAYER_UNRESERVABLE = "layer-id-unreservable";
    private static final String LAYER_CLOSED = "layer-id-closed";
    private static final String LAYER_FEATURES = "layer-id-features";
    private static final String LAYER_BW = "layer-id-oblenex";
    private static final String LAYER_FREE_TOOLTIP = "layer-id-free-tooltip";
    private static final String LAYER_BOOKED_TOOLTIP = "layer-id-booked-tooltip";
    private static final String LAYER_IN_USE_TOOLTIP = "layer-id-in-use-tooltip";
    private static final String LAYER_UNRESERVABLE_TOOLTIP = "layer-id-unreservable-tooltip";
    private static final String LAYER_CLOSED_TOOLTIP = "layer-id-closed-tooltip";
    /**
     * Property key for a marker's title. Layers filter on its presence, and selections match on
     * its value.
     */
    private static final String TITLE = "title";


    /**
     * Title of the selected facility marker. The empty string means none is selected, which is why
     * callers test length() rather than null.
     */
    private String selectedMarkerId = "";
    /**
     * Id of the selected entrance feature, or null when none is selected.
     */
    private String selectedFeatureId = null;
    /**
     * Kept so animateMarkerShow can cancel a hide that is still running. Both animators write the
     * icon size of the same layer, so a running hide would otherwise keep shrinking the marker
     * that is being shown.
     */
    private ValueAnimator removeAnimator = null;
    /**
     * True from the first directions response until the route ends, is stopped or fails. While it
     * is true, showNearbyFacilitiesList leaves the card list's visibility unchanged.
     */
    private boolean routing = false;
    /**
     * Arguments of setFacilitiesAndFeatures parked while the map is null. onMapReady replays them
     * only when both features and coordinates are non-null, and the UI-thread task clears all
     * three after applying them.
     */
    private List<Pair<MetaFeature, Facility>> features = null;
    private Pair<Double, Double> coordinates = null;
    private Double zoom;
    /**
     * Routing flag parked together with facilitySearchResult and passed on when onMapReady replays
     * that search.
     */
    private boolean startRouting = false;
    /**
     * Set by every facility search. selectMarkerAndCard consumes it to show the directions button
     * instead of the card list, then resets it.
     */
    private boolean showNavigateButton = false;
    /**
     * facilityToMark is a selection waiting for its card: selectMarkerAndCard parks it when the
     * card is not yet in the adapter, and withFocusedFloorFacilities applies it after the next
     * list update. facilitySearchResult is a search parked until the map is ready.
     */
    private BaseFacility facilityToMark, facilitySearchResult;
    /**
     * Feature halves of the two parked requests declared above, cleared at the same points.
     */
    private MetaFeature featureToMark, featureSearchResult;
    /**
     * Focus requests parked by the public focusTo* methods while the map is null. onMapReady
     * applies and clears them.
     */
    private Building focusToBuilding;
    private Floor focusToFloor;
    private Door focusToDoor;
    /**
     * Id of the door shown on the door card. updateOblenexResourceCard restyles the card only for
     * the door with this id, and null means no door is tracked.
     */
    private String activeDoorId = null;
    /**
     * Created in onCreateView. scrollToCard detaches its listener during a programmatic scroll so
     * the resulting snap does not reselect a card.
     */
    private SnapOnScrollListener snapOnScrollListener;
    /**
     * Camera task built by showFloor. It runs immediately when the map exists; otherwise
     * onMapReady runs it once and clears it.
     */
    private Runnable runnable;
    /**
     * Scoped to the hosting activity, so it outlives this fragment's views and can be shared with
     * other fragments of the same activity.
     */
    private FenrelioViewModel viewModel;
    /**
     * Latest door state from the view model, possibly null before the first value arrives.
     * handleMapClick branches on its type, and updateOblenexErrorState casts it to Error, so that
     * method may only run while it holds an Error.
     */
    private DoorsViewState doorsViewState;
    /**
     * Host activity, cast in onAttach. It supplies the injection component, the data provider, the
     * door access check and tab switching.
     */
    private MainListener activityListener;

    /**
     * The views below are bound by ButterKnife in onCreateView and exist only while a view exists,
     * which is why the lifecycle methods check mapView for null.
     */
    @BindView(R.id.map_view)
    FenrelioMapView mapView;

    @BindView(R.id.map_fragment_base)
    FrameLayout fragmentBase;

    @BindView(R.id.nearbyFacilitiesList)
    RecyclerView nearbyFacilitiesList;

    @BindView(R.id.closeDirectionsButtonCross)
    ImageButton closeDirectionsButtonCross;

    @BindView(R.id.directionsButton)
    AppCompatButton directionsButton;

    @BindView(R.id.map_spacer)
    LinearLayout spacer;

    /**
     * The bwCard* and bwError* views make up the door card. The OblenexHelpersKt setters style
     * them by door state or error.
     */
    @BindView(R.id.door_card_icon)
    ImageView bwCardDoorStatusImageView;

    @BindView(R.id.door_card_name)
    TextView bwCardDoorName;

    @BindView(R.id.door_card_status)
    TextView bwCardDoorStatusTextView;

    @BindView(R.id.door_card_container)
    ViewGroup bwCardContainer;

    @BindView(R.id.door_card_directions_button)
    AppCompatButton bwCardDirections;

    @BindView(R.id.door_card_open_button)
    AppCompatButton bwCardOpenDoor;

    @BindView(R.id.door_card_loading_indicator)
    ContentLoadingProgressBar bwCardLoadingIndicator;

    @BindView(R.id.door_card_background)
    ViewGroup bwCardBackground;

    @BindView(R.id.door_error_container)
    ViewGroup bwErrorContainer;

    @BindView(R.id.door_error_message)
    TextView bwErrorMessage;

    /**
     * Injected in onCreate before super.onCreate and handed to Mosby through createPresenter, so
     * injection must stay ahead of anything that asks for the presenter.
     */
    @Inject
    FenrelioMapPresenter presenter;

    @Inject
    Picasso picasso;

    @Inject
    IconFactory iconFactory;

    @BindView(R.id.loading_indicator)
    ContentLoadingProgressBar loadingIndicator;


    /**
     * Null until onMapReady and again after onDestroyView. The public entry points use it to
     * decide between acting now and parking their request.
     */
    private FenrelioMap map;
    /**
     * Holds the facilities shown as cards. Positions in it are what scrollToCard and
     * onSnapPositionChange work with.
     */
    private FacilityCardAdapter adapter;

    public FenrelioMapFragment() {
        // Required empty public constructor
    }

    public static FenrelioMapFragment newInstance() {
        return new FenrelioMapFragment();
    }

    /**
     * Every later call through activityListener relies on this cast, so a host that does not
     * implement MainListener fails here at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.activityListener = (MainListener) context;
        } catch (ClassCastException e) {
            throw new IllegalStateException("Could not attach a required listener");
        }
    }

    /**
     * setRetainInstance(true) keeps this instance, its parked fields and its injected objects
     * across configuration changes while only the view is rebuilt. Injection runs before
     * super.onCreate. The view model needs activityListener, which onAttach has already set.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        this.setRetainInstance(true);
        injectDeps();
        // The factory is used only when the activity has no view model of this class yet; later
        // calls return the existing one.
        viewModel = ViewModelProviders.of(requireActivity(), new FenrelioViewModelFactory(activityListener.getDataProvider())).get(FenrelioViewModel.class);
        super.onCreate(savedInstanceState);
    }

    private void injectDeps() {
        // Builds a child component with MapModule and fills the @Inject fields presenter, picasso
        // and iconFactory.
        activityListener.getComponent().plus(new MapModule()).inject(this);
    }

    /**
     * Reads the current state once so handleMapClick has a value before the next emission. It then
     * observes with the view lifecycle, so the observer goes away in onDestroyView and is added
     * again for the next view. States that arrive while the door card is hidden are only stored,
     * and the next tap on a door reads them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        doorsViewState = viewModel.getDoorsViewState().getValue();

        viewModel.getDoorsViewState().observe(getViewLifecycleOwner(), state -> {
            doorsViewState = state;
            if (bwCardContainer.getVisibility() == View.VISIBLE) {
                if (state instanceof DoorsViewState.Ready) {
                    updateOblenexResourceCard((DoorsViewState.Ready) state);
                } else if (state instanceof DoorsViewState.Loading) {
                    updateOblenexLoadingState();
                } else if (state instanceof DoorsViewState.Error) {
                    updateOblenexErrorState();
                }
            }
        });
    }

    /**
     * Applies a Ready state to an open door card. It hides the loader and error, restores the
     * status views, and restyles background, icon, text and open button from the door whose id
     * equals activeDoorId. If no door matches, the card keeps its previous styling, and the door
     * name is not touched here.
     */
    private void updateOblenexResourceCard(DoorsViewState.Ready state) {
        bwCardLoadingIndicator.setVisibility(View.GONE);
        bwErrorContainer.setVisibility(View.GONE);
        // Replaces the retry action set by updateOblenexErrorState with one that does nothing.
        bwErrorContainer.setOnClickListener(view -> {
        });
        bwCardDoorStatusImageView.setVisibility(View.VISIBLE);
        bwCardDoorStatusTextView.setVisibility(View.VISIBLE);
        Timber.d("activeDoorId is " + activeDoorId);
        if (activeDoorId != null) {
            // The state maps keys to lists of doors, and the helper searches all of those values
            // for activeDoorId.
            Door activeDoor = OblenexHelpersKt.findActiveDoor(state.getDoors().values(), activeDoorId);
            if (activeDoor != null && activeDoor.getId().equals(activeDoorId)) {
                Timber.d("Equals");
                setImageState(bwCardDoorStatusImageView, activeDoor.getState());
                setTextState(bwCardDoorStatusTextView, activeDoor.getState());
                setViewBackgroundState(bwCardBackground, activeDoor.getState());
                setOpenButtonState(bwCardOpenDoor, activeDoor.getState());
            } else {
                Timber.d("!Equals");
            }
        }
    }


    /**
     * Inflates and binds the layout, sets up the snapping card list, and builds the card adapter
     * with its callbacks.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View panel = inflater.inflate(R.layout.fragment_fenrelio_map, container, false);
        ButterKnife.bind(this, panel);

        SnapHelper snapHelper = new LinearSnapHelper();
        snapOnScrollListener = new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE);
        snapOnScrollListener.setSnapListener(this);
        nearbyFacilitiesList.addOnScrollListener(snapOnScrollListener);
        // SnapHelper.attachToRecyclerView throws if the RecyclerView already carries a fling
        // listener, so any listener is cleared first.
        nearbyFacilitiesList.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(nearbyFacilitiesList);

        closeDirectionsButtonCross.setOnClickListener(view -> showDirectionsButton(false));
        nearbyFacilitiesList.setLayoutManager(new ZoomCenterCardLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // Card callbacks: a card tap goes to the presenter, and the navigate action routes to the
        // facility only when the presenter has a location. The reservation action opens
        // MakeReservationActivity for the facility.
        adapter = new FacilityCardAdapter(requireContext(), new ArrayList<>(), picasso, (facility) -> presenter.onCardClicked(facility),
            facility -> {
                if (presenter.hasLocation()) {
                    presenter.setRoute(facility, true);
                } else {
                    renderNoLocationSnackbar();
                }
            },
            R.layout.facility_card_default, facility -> {
            startActivityForResult(MakeReservationActivity.Companion.launchIntent(requireContext(), facility), 1212);
        }, false, R.string.navigate);
        nearbyFacilitiesList.setAdapter(adapter);
        return panel;
    }

    /**
     * The map is requested only when none is held. onDestroyView clears map, so every new view
     * asks again. The loader shown here is hidden by onMapReady or by setFacilitiesAndFeatures.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // MapView lifecycle calls must be forwarded in order, starting with onCreate and the saved
        // state.
        mapView.onCreate(savedInstanceState);
        if (map == null) {
            loading(true);
            mapView.getMapAsync(presenter);

        }
    }

    /**
     * Runs on every start. Location tracking is set up when fine location is granted; otherwise
     * the system prompt is shown. A snackbar warns when Bluetooth is off or missing.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();

        checkPermissions();
        ensureBluetooth();
    }

    /**
     * Only fine location is checked, so coarse location alone counts as not granted.
     */
    private boolean hasPermissions() {
        return ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkPermissions() {
        if (hasPermissions()) {
            setupLocationTracking();
        } else {
            showPermissionPrompt();
        }
    }


    private void showPermissionPrompt() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
    }

    /**
     * Door-card requests retry the view model on grant. For any other request the actual
     * permission is checked again, which also covers a prompt that returned no results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == BW_LOCATION_PERMISSION_REQUEST_CODE) {
            // Android returns empty grant results when the request is interrupted, so the length
            // check treats that case as a denial.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewModel.retry();
            } else {
                Timber.d("BW_LOCATION_PERMISSION_REQUEST_CODE => onRequestPermissionsResult");
                SnackbarHelper.makeAdjusting(fragmentBase, R.string.doors_error_location_permission, Snackbar.LENGTH_LONG).show();
            }
        } else if (!hasPermissions()) {
            SnackbarHelper.makeAdjusting(fragmentBase, R.string.fine_location_denied_warning, Snackbar.LENGTH_LONG).show();
        } else {
            setupLocationTracking();
        }
    }

    private void setupLocationTracking() {
        presenter.setupLocationTracking();
    }

    /**
     * Only informs the user; it neither turns Bluetooth on nor retries anything. getDefaultAdapter
     * returns null on a device without Bluetooth.
     */
    private void ensureBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                SnackbarHelper.makeAdjusting(fragmentBase, R.string.bluetooth_turned_off_map_wont_work, Snackbar.LENGTH_LONG).show();
            }
        } else {
            SnackbarHelper.makeAdjusting(fragmentBase, R.string.bluetooth_not_available, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Both request codes follow one rule: RESULT_OK retries the view model, and anything else
     * shows the matching snackbar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MAP_REQUEST_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.retry();
            } else {
                Timber.d("MAP_REQUEST_BLUETOOTH => does not support bluetooth");
                SnackbarHelper.makeAdjusting(fragmentBase, R.string.doors_error_no_bluetooth, Snackbar.LENGTH_LONG).show();
            }
        } else if (requestCode == MAP_REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.retry();
            } else {
                Timber.d("MAP_REQUEST_CHECK_SETTINGS => looks like location settings are not enabled");
                SnackbarHelper.makeAdjusting(fragmentBase, R.string.doors_error_no_location, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the injected presenter rather than creating one.
     */
    @Override
    public FenrelioMapPresenter createPresenter() {
        return presenter;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.from(this.getContext()).trackScreen(this);

        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Tracking is paused here and set up again from onStart through checkPermissions.
     */
    @Override
    public void onPause() {
        super.onPause();

        presenter.pauseTracking();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Clearing map makes the next onViewCreated request a new map. It also makes the public entry
     * points park their requests until that map is ready.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
        }
        map = null;


    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    private static LocationRequest createLocationRequestWithGpsEnabled() {
        LocationRequest locationRequest = new LocationRequest().setPriority(100);
        locationRequest.setGpsThreshold(10);
        return locationRequest;
    }


    /**
     * The order matters. The map is stored first because later steps and the replayed requests
     * read it. Markers and images are registered before any parked facilities are drawn, and the
     * replays run last.
     */
    @Override
    public void onMapReady(final FenrelioMap map) {
        loading(false);
        this.map = map;

        ((ViewGroup) nearbyFacilitiesList.getParent()).removeView(nearbyFacilitiesList);
        // A view may have only one parent, so the card list is detached from the layout before the
        // map view adopts it and draws it over the map.
        mapView.addCustomView(nearbyFacilitiesList);
        centerLevelPicker();
        initializeMarkers(map);
        // Every camera move re-evaluates the card list and the jump-to-list control from the new
        // zoom.
        map.addOnCameraMoveListener(() -> {
            CameraPosition pos = map.getCameraPosition();
            toggleJumpToList(pos);
        });
        if (features != null && coordinates != null) {
            setFacilitiesAndFeatures(features, coordinates, zoom);
        }
        if (runnable != null) {
            getActivity().runOnUiThread(runnable);
            runnable = null;
        }
        // When a floor and a building were parked together, only the floor focus is applied. The
        // building is cleared so the building-only block below does not run as well.
        if (focusToFloor != null && focusToBuilding != null) {
            presenter.focusToFloor(focusToFloor);
            focusToFloor = null;
            focusToBuilding = null;
        }
        if (focusToBuilding != null) {
            presenter.focusToBuilding(focusToBuilding);
            focusToBuilding = null;
        }
        // Setting activeDoorId lets later Ready states restyle the door card that focusToDoor
        // already showed.
        if (focusToDoor != null) {
            presenter.focusToDoor(focusToDoor);
            activeDoorId = focusToDoor.getId();
            focusToDoor = null;
        }
        if (facilitySearchResult != null) {
            presenter.onSearchResult(facilitySearchResult, startRouting);
            facilitySearchResult = null;
        }
        if (featureSearchResult != null) {
            presenter.onSearchResult(featureSearchResult);
            featureSearchResult = null;
        }
    }

    private void centerLevelPicker() {

    }

    /**
     * Zoom above 15 counts as zoomed in: ZOOM_LEVEL 17.5 qualifies, and 15 itself does not.
     * Zooming out to 15 or lower hides the card list. The activity's jump-to-list control shows
     * only when zoomed in with an indoor building selected. The activity is cast to MainActivity
     * and may be null after detach.
     */
    private void toggleJumpToList(CameraPosition pos) {
        boolean isZoomedIn = pos.zoom > 15;
        if (!isZoomedIn) {
            showNearbyFacilitiesList(false);
        }

        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            boolean showJumpToList = isZoomedIn && presenter.getSelectedIndoorBuilding() != null;
            act.toggleJumpToList(showJumpToList);
        }
    }

    /**
     * Re-evaluates the list and the jump control for the current camera, and needs the map to be
     * set.
     */
    @Override
    public void onFacilityFocused() {
        toggleJumpToList(map.getCameraPosition());
    }

    /**
     * Moves the camera to the location at ZOOM_LEVEL on the UI thread. It then switches the active
     * level only when the location names a building and its floor index is not -999. For example,
     * building "A" with floor index 2 calls setActiveLevel("A", 2).
     */
    @Override
    public void focusCamera(final Location location) {
        getActivity().runOnUiThread(() -> {
            map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(ZOOM_LEVEL).build());
            String buildingRef = location.getBuildingRef();
            int floorIndex = location.getFloorIndex();
            if (buildingRef != null && floorIndex != -999) {
                map.setActiveLevel(buildingRef, floorIndex);
            }
        });
    }

    /**
     * Returns the card position for the facility, or a negative value when it has no card, in
     * which case nothing scrolls. The snap listener is detached during the scroll so the snap that
     * ends it does not trigger onSnapPositionChange and reselect. A Handler on the calling thread
     * reattaches it after 2000 ms.
     */
    @Override
    public int scrollToCard(BaseFacility facility, boolean smooth) {
        int idx = adapter.findPosition(facility);
        if (idx > -1) {
            snapOnScrollListener.setSnapListener(null);
            if (smooth) {
                nearbyFacilitiesList.smoothScrollToPosition(idx);
            } else {
                // The instant path asks the custom layout manager to jump, then notifies the
                // adapter so every visible card is rebound at the new position.
                ZoomCenterCardLayoutManager lm = (ZoomCenterCardLayoutManager) nearbyFacilitiesList.getLayoutManager();
                lm.scrollTo(idx);
                nearbyFacilitiesList.getAdapter().notifyDataSetChanged();
            }
            new Handler().postDelayed(() -> snapOnScrollListener.setSnapListener(this), 2000);
        }
        return idx;
    }

    /**
     * Replaces the cards, then applies a selection that selectMarkerAndCard parked because its
     * card was not yet in the list. Both parts must be set, and they are cleared once used.
     */
    @Override
    public void withFocusedFloorFacilities(List<Facility> newFacilities, boolean focusedBuildingIsOpen) {
        adapter.setFacilities(newFacilities);
        adapter.notifyDataSetChanged();
        if (facilityToMark != null && featureToMark != null) {
            selectAndHighlight(facilityToMark, featureToMark);
            scrollToCard(facilityToMark, false);
            facilityToMark = null;
            featureToMark = null;
        }
    }

    /**
     * There is one feature source per building, created only once. Door markers are added only
     * when Oblenex is accessible, and then only for entrances tagged "oblenex".
     */
    @Override
    public void setFeatures(List<MetaFeature> entrances) {
        // Nothing is created for an empty list, or when no building with an id is focused.
        if(entrances.size() == 0) return;

        if (map.getFocusedBuilding() == null) return;
        String id = map.getFocusedBuilding().getId();
        if (id == null) return;

        String sourceId = "feature-source-" + id;

        if (map.getSource(sourceId) == null) {
            GeoJsonSource source = new GeoJsonSource(sourceId, FeatureProvider.toFeatureCollection(entrances, FeatureProvider.MetaFeatureType.OTHER));
            map.addSource(source);
            // The layer id "layer-id-features" plus the building id equals LAYER_FEATURES plus id,
            // which handleMapClick queries. Expression.has(TITLE) keeps features without a title
            // off this layer.
            map.addAnnotation(FeatureProvider.createSymbolLayerOptionForFeature(source.getId(), "map-feature-blank", "layer-id-features" + id, Expression.has(TITLE)));
        }

        // The check runs after the feature source exists but before the door source is created. A
        // building first shown while doors are inaccessible therefore gets its door source on a
        // later call, once they are accessible.
        if (!activityListener.isOblenexAccessible()) {
            Timber.d("About to skip adding of oblenex annotations");
            return;
        }

        String oblenexSourceId = "feature-source-bw" + id;
        if (map.getSource(oblenexSourceId) == null) {
            List<MetaFeature> metaFeatureList = new ArrayList<>();
            for (MetaFeature metaFeature : entrances) {
                if (metaFeature.getTags().contains("oblenex")) {
                    metaFeatureList.add(metaFeature);
                }
            }
            GeoJsonSource source = new GeoJsonSource(oblenexSourceId, FeatureProvider.toFeatureCollection(metaFeatureList, FeatureProvider.MetaFeatureType.OBLENEX));
            map.addSource(source);
            // The layer id matches LAYER_BW plus id, which handleMapClick queries.
            map.addAnnotation(FeatureProvider.createSymbolLayerOptionForOblenex(source.getId(), "map-marker-bw", "layer-id-oblenex" + id, Expression.has(TITLE)));

        }

    }


    /**
     * The loader is hidden even when the call is only parked. With a map, the work runs on the UI
     * thread: the camera moves first, then the building's marker source is either created with its
     * layers or refreshed.
     */
    @Override
    public void setFacilitiesAndFeatures(final List<Pair<MetaFeature, Facility>> facilitiesAndFeatures, final Pair<Double, Double> coordinates, final Double zoom) {
        loading(false);
        if (map == null) {
            features = facilitiesAndFeatures;
            this.coordinates = coordinates;
            this.zoom = zoom;
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (coordinates != null) {
                // A null zoom falls back to ZOOM_LEVEL, so coordinates given with a null zoom land
                // at 17.5.
                map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(coordinates.first, coordinates.second)).zoom(zoom != null ? zoom : ZOOM_LEVEL).build());
            }

            // The camera has already moved, so an empty list still recentres the map.
            if (facilitiesAndFeatures.size() == 0) return;

            if (map.getFocusedBuilding() == null) return;
            String id = map.getFocusedBuilding().getId();
            if (id == null) return;

            // There is one marker source per focused building, created only once. Later calls for
            // a building that already has a source replace its data with the new facility list.
            String sourceId = "marker-source-" + id;
            // Layers are added in this order: closed, booked, in-use and free icons, each followed
            // by its tooltip. Last comes a tooltip for unreservable facilities, which has no icon
            // layer. Each icon layer uses an image registered in initializeMarkers.
            if (map.getSource(sourceId) == null) {
                // presenter.isOpen decides, per facility, what FeatureProvider writes for it.
                Source source = new GeoJsonSource(sourceId,
                    FeatureProvider.toFeatureCollection(getContext(), facilitiesAndFeatures, facility -> presenter.isOpen(facility)));
                map.addSource(source);
                map.addAnnotation(FeatureProvider.createSymbolLayerOption(source.getId(), "map-marker-closed", "layer-id-closed" + id, Expression.eq(Expression.get("closed"), true)));
                map.addAnnotation(FeatureProvider.createFacilityTooltip(source.getId(), LAYER_CLOSED_TOOLTIP + id,
                    Expression.eq(Expression.get("closed"), true)));
                map.addAnnotation(FeatureProvider.createSymbolLayerOption(source.getId(), "map-marker-booked", "layer-id-booked" + id, FenrelioMapFragment.buildFilter(true, "booked")));
                map.addAnnotation(FeatureProvider.createFacilityTooltip(source.getId(), LAYER_BOOKED_TOOLTIP + id,
                    FenrelioMapFragment.buildFilter(true, "booked")));
                map.addAnnotation(FeatureProvider.createSymbolLayerOption(source.getId(), "map-marker-in-use", "layer-id-in-use" + id, FenrelioMapFragment.buildFilter(true, "in_use")));
                map.addAnnotation(FeatureProvider.createFacilityTooltip(source.getId(), LAYER_IN_USE_TOOLTIP + id,
                    FenrelioMapFragment.buildFilter(true, "in_use")));
                map.addAnnotation(FeatureProvider.createSymbolLayerOption(source.getId(), "map-marker-free", "layer-id-free" + id, FenrelioMapFragment.buildFilter(true, "free")));
                map.addAnnotation(FeatureProvider.createFacilityTooltip(source.getId(), LAYER_FREE_TOOLTIP + id,
                    FenrelioMapFragment.buildFilter(true, "free")));
                map.addAnnotation(FeatureProvider.createFacilityTooltip(source.getId(), LAYER_UNRESERVABLE_TOOLTIP + id, Expression.eq(Expression.get("reservable"), false)));
            } else {
                GeoJsonSource existingSource = (GeoJsonSource) map.getSourceAs(sourceId);
                existingSource.setGeoJson(FeatureProvider.toFeatureCollection(getContext(), facilitiesAndFeatures, facility -> presenter.isOpen(facility)));
            }

            features = null;
            this.coordinates = null;
            this.zoom = null;
        });

    }

    /**
     * Matches features whose reservable property equals the flag and whose status equals the
     * string; both must hold. For example, buildFilter(true, "booked") matches reservable=true
     * with status="booked" and rejects reservable=false with status="booked".
     */
    private static Expression buildFilter(boolean reservable, String status) {
        return Expression.all(
            Expression.eq(Expression.get("reservable"), reservable),
            Expression.eq(Expression.get("status"), status));
    }

    /**
     * Registers the tap handler and every marker image that the symbol layers refer to by name. It
     * then creates four empty selection sources, each with one symbol layer anchored at the icon
     * bottom and offset by 5 upward. Returning false from the click listener leaves the tap
     * unconsumed for other listeners.
     */
    private void initializeMarkers(FenrelioMap map) {
        map.addOnMapClickListener(latLng -> {
            handleMapClick(latLng);
            return false;
        });

        // Map markers
        map.addImage("map-marker-free", DrawableUtils.toBitmap(getResources(), R.drawable.available));
        map.addImage("map-marker-in-use", DrawableUtils.toBitmap(getResources(), R.drawable.free_seats));
        map.addImage("map-marker-booked", DrawableUtils.toBitmap(getResources(), R.drawable.booked));
        map.addImage("map-marker-closed", DrawableUtils.toBitmap(getResources(), R.drawable.closed));
        map.addImage("map-marker-location-icon", DrawableUtils.toBitmap(getResources(), R.drawable.ic_map_marker));

        // Selected marker image
        map.addImage("map-marker-selected", DrawableUtils.toBitmap(getResources(), R.drawable.location_available));
        map.addImage("map-feature-selected", DrawableUtils.toBitmap(getResources(), R.drawable.location_available));
        map.addImage("map-marker-selected-no-location", DrawableUtils.toBitmap(getResources(), R.drawable.no_location));
        map.addImage("map-feature-selected-no-location", DrawableUtils.toBitmap(getResources(), R.drawable.no_location));

        map.addImage("map-feature-blank", DrawableUtils.toBitmap(getResources(), R.drawable.blank));
        map.addImage("map-marker-bw", DrawableUtils.toBitmap(getResources(), R.drawable.ic_blue_entrance));

        // Create an empty GeoJSON source using the empty feature collection
        FeatureCollection emptyFeatureCollection = FeatureCollection.fromFeatures(new Feature[]{});
        map.addSource(new GeoJsonSource(selectedMarkerSourceId, emptyFeatureCollection));

        FeatureCollection emptyFeatureCollectionFeature = FeatureCollection.fromFeatures(new Feature[]{});
        map.addSource(new GeoJsonSource(selectedFeatureSourceId, emptyFeatureCollectionFeature));

        FeatureCollection emptyFeatureCollectionNoLocation = FeatureCollection.fromFeatures(new Feature[]{});
        map.addSource(new GeoJsonSource(selectedMarkerSourceIdNoLocation, emptyFeatureCollectionNoLocation));

        FeatureCollection emptyFeatureCollectionFeatureNoLocation = FeatureCollection.fromFeatures(new Feature[]{});
        map.addSource(new GeoJsonSource(selectedFeatureSourceIdNoLocation, emptyFeatureCollectionFeatureNoLocation));

        map.addLayer(new SymbolLayer(selectedMarkerLayerId, selectedMarkerSourceId)
            .withProperties(
                iconImage("map-marker-selected"),
                iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                iconOffset(new Float[]{0f, -5f})
            ));
        map.addLayer(new SymbolLayer(selectedFeatureLayerId, selectedFeatureSourceId)
            .withProperties(
                iconImage("map-feature-selected"),
                iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                iconOffset(new Float[]{0f, -5f})
            ));
        map.addLayer(new SymbolLayer(selectedMarkerLayerIdNoLocation, selectedMarkerSourceIdNoLocation)
            .withProperties(
                iconImage("map-marker-selected-no-location"),
                iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                iconOffset(new Float[]{0f, -5f})
            ));
        map.addLayer(new SymbolLayer(selectedFeatureLayerIdNoLocation, selectedFeatureSourceIdNoLocation)
            .withProperties(
                iconImage("map-feature-selected-no-location"),
                iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                iconOffset(new Float[]{0f, -5f})
            ));
    }

    /**
     * The choice is made on every call from presenter.hasLocation(), so a selection and its later
     * deselection address the same layer only while that answer stays the same.
     */
    private String getMarkerLayerId() {
        if (!presenter.hasLocation()) {
            return selectedMarkerLayerIdNoLocation;
        } else {
            return selectedMarkerLayerId;
        }
    }

    private String getMarkerSourceId() {
        if (!presenter.hasLocation()) {
            return selectedMarkerSourceIdNoLocation;
        } else {
            return selectedMarkerSourceId;
        }
    }

    private String getFeatureLayerId() {
        if (!presenter.hasLocation()) {
            return selectedFeatureLayerIdNoLocation;
        } else {
            return selectedFeatureLayerId;
        }
    }

    private String getFeatureSourceId() {
        if (!presenter.hasLocation()) {
            return selectedFeatureSourceIdNoLocation;
        } else {
            return selectedFeatureSourceId;
        }
    }

    /**
     * Hides the door card first, then lifts the selection layers to the top. It queries every
     * per-building layer at the tapped point and handles the first feature by type. A tap on
     * nothing clears both selections and hides the card list.
     */
    private void handleMapClick(LatLng latLng) {
        if (map == null || map.getFocusedBuilding() == null)
            return;
        // Rendered-feature queries work in screen pixels, so the tapped coordinate is converted
        // first.
        PointF screenPoint = map.toScreenLocation(latLng);
        final String id = map.getFocusedBuilding().getId();
        final String layerId = getMarkerLayerId();
        final String subLayerId = getFeatureLayerId();
        final String[] queriedLayers = new String[]{
            layerId, subLayerId, LAYER_FREE + id, LAYER_FREE_TOOLTIP + id, LAYER_IN_USE + id,
            LAYER_IN_USE_TOOLTIP + id, LAYER_BOOKED + id, LAYER_BOOKED_TOOLTIP + id, LAYER_CLOSED + id, LAYER_CLOSED_TOOLTIP + id,
            LAYER_UNRESERVABLE_TOOLTIP + id, LAYER_FEATURES + id, LAYER_BW + id
        };
        hideOblenexResourceCard();
        // Either layer may be missing. The null checks here allow for that, as do the selection
        // and deselection calls further down.
        SymbolLayer layer = (SymbolLayer) map.getLayer(layerId);
        SymbolLayer subLayer = (SymbolLayer) map.getLayer(subLayerId);
        // Re-add the selection layers so they are drawn on top of the other layers
        if (layer != null) {
            map.removeLayer(layer);
            map.addLayer(layer);
        }
        if (subLayer != null) {
            map.removeLayer(subLayer);
            map.addLayer(subLayer);
        }
        List<Feature> features = map.queryRenderedFeatures(screenPoint, queriedLayers);
        // Features whose type contains "oblenex" sort first, so a door marker over a facility
        // marker wins the tap. For example, a tap that hits both a facility marker and a door
        // marker handles the door.
        Collections.sort(features, (feature1, feature2) -> {
            if (feature1.getStringProperty("type").contains("oblenex")) {
                return -1;
            }
            if (feature2.getStringProperty("type").contains("oblenex")) {
                return 1;
            }
            return 0;
        });
        if (features.size() == 0) {
            if (selectedFeatureId != null) {
                deselectFeature();
            }
            if (selectedMarkerId.length() > 0) {
                deselectMarker(layer);
            }
            showNearbyFacilitiesList(false);
            return;
        }
        // The door and facility branches always stop the loop. The entrance-feature branch stops
        // after selecting or routing, and moves on to the next hit only after its final deselect.
        for (Feature feature : features) {
            if (feature.hasProperty("type") && feature.getStringProperty("type").equals("feature-oblenex-marker")) {
                Timber.d("Click feature-oblenex-marker");
                String featureId = feature.getStringProperty("id");
                if (selectedFeatureId != null && !selectedFeatureId.equals(featureId)) {
                    deselectFeature();
                }
                nearbyFacilitiesList.setVisibility(View.GONE);
                if (bwCardContainer.getVisibility() == View.VISIBLE) {
                    hideOblenexResourceCard();
                    clearOblenexCard();
                    activeDoorId = null;
                    continue;
                }
                // The level picker and locate-me button are hidden while the door card is open;
                // hideOblenexResourceCard shows them again.
                showMapButtons(false);
                // An Error state also fails the Ready test below. The card then gets the feature
                // title and the unavailable styling alongside the error container.
                if (doorsViewState instanceof DoorsViewState.Error) {
                    Timber.d("getDoorsViewState => Error!");
                    updateOblenexErrorState();
                }
                if (doorsViewState instanceof DoorsViewState.Ready) {
                    Timber.d("about to check => ready");
                    // Doors arrive grouped in lists. They are flattened so the feature's localRef
                    // can be matched against every door id.
                    Collection<List<Door>> doorsLists = ((DoorsViewState.Ready) doorsViewState).getDoors().values();
                    List<Door> doors = new ArrayList<>();
                    for (List<Door> doorList : doorsLists) {
                        doors.addAll(doorList);
                    }
                    activeDoorId = feature.getStringProperty("localRef");
                    Optional<Door> opt = doors.stream().filter(d -> activeDoorId.equals(d.getId())).findFirst();
                    // A matching door fills the card with its live state and makes it openable.
                    // With no match the card is cleared and no door is tracked.
                    if (opt.isPresent()) {
                        fillOblenexResourceCardFrom(feature, opt.get());
                    } else {
                        activeDoorId = null;
                        clearOblenexCard();
                    }
                } else {
                    // Loading or null state: the card shows the title with the unavailable
                    // styling.
                    fillOblenexResourceCardFrom(feature);
                }
                showOblenexResourceCard();
                break;
            } else if (feature.hasProperty("type") && feature.getStringProperty("type").equals("facility-marker")) {
                String clickedTitle = feature.getStringProperty("title");
                // A marker without a title ends the whole tap handling.
                if (clickedTitle == null) return;
                // A second tap on the selected marker opens its info window through the presenter
                // instead of reselecting it.
                if (clickedTitle.equals(selectedMarkerId)) {
                    if (presenter.hasLocation()) {
                        presenter.onInfoWindowClicked(clickedTitle);
                    } else {
                        renderNoLocationSnackbar();
                    }
                } else {
                    selectMarker(feature, layer, clickedTitle);
                    if (selectedFeatureId != null) {
                        deselectFeature();
                    }
                }
                break;
            } else if (feature.hasProperty("type") && feature.getStringProperty("type").equals("feature-marker")) {
                // Change feature, if other is currently selected
                // Select feature
                Timber.d("Click feature-marker");
                String featureId = feature.getStringProperty("id");
                if (selectedFeatureId != null && !selectedFeatureId.equals(featureId)) {
                    deselectFeature();
                }
                // A first tap selects the feature and clears any facility selection. A tap on the
                // already selected feature starts a route to it.
                if (selectedFeatureId == null) {
                    selectFeature(feature, featureId, feature.getStringProperty("title"), feature.getStringProperty("buildingRef"));
                    if (selectedMarkerId.length() != 0) {
                        deselectMarker(layer);
                    }
                    selectedFeatureId = featureId;
                    break;
                } else if (selectedFeatureId.equals(featureId)) {
                    if (presenter.hasLocation()) {
                        presenter.setRoute(feature);
                    } else {
                        renderNoLocationSnackbar();
                    }
                    break;
                } else {
                    deselectFeature();
                }
            }
        }
    }

    /**
     * Fills the door card from a map feature alone. The title becomes the name, directions route
     * to the feature, and the card is styled as NOT_AVAILABLE.
     */
    private void fillOblenexResourceCardFrom(@Nullable Feature door) {
        if (door != null) {
            String title = door.getStringProperty("title");
            bwCardDoorName.setText(title);
            setOblenexResourceCardClickListener(door, null);
        }
        setViewBackgroundState(bwCardBackground, Door.State.NOT_AVAILABLE);
        setImageState(bwCardDoorStatusImageView, Door.State.NOT_AVAILABLE);
        setTextState(bwCardDoorStatusTextView, Door.State.NOT_AVAILABLE);
        setOpenButtonState(bwCardOpenDoor, Door.State.NOT_AVAILABLE);
    }

    private void fillOblenexResourceCardFrom(@NonNull Door door) {
        bwCardDoorName.setText(door.getName());
        setViewBackgroundState(bwCardBackground, door.getState());
        setImageState(bwCardDoorStatusImageView, door.getState());
        setTextState(bwCardDoorStatusTextView, door.getState());
        setOpenButtonState(bwCardOpenDoor, door.getState());
        bwCardOpenDoor.setOnClickListener(v -> viewModel.openDoor(door));
    }

    /**
     * With a feature, the name and directions come from it. Without one, the door's name is used
     * and the directions button keeps whatever listener it had, such as one set by
     * focusDoorMetaFeature. Styling and the open action always follow the door.
     */
    private void fillOblenexResourceCardFrom(@Nullable Feature feature, @NonNull Door door) {
        if (feature != null) {
            String title = feature.getStringProperty("title");
            bwCardDoorName.setText(title);
            setOblenexResourceCardClickListener(feature, null);
        } else {
            bwCardDoorName.setText(door.getName());
        }
        setViewBackgroundState(bwCardBackground, door.getState());
        setImageState(bwCardDoorStatusImageView, door.getState());
        setTextState(bwCardDoorStatusTextView, door.getState());
        setOpenButtonState(bwCardOpenDoor, door.getState());
        bwCardOpenDoor.setOnClickListener(v -> viewModel.openDoor(door));
    }


    /**
     * The feature takes precedence over the meta feature. With both null, a tap does nothing once
     * a location exists.
     */
    private void setOblenexResourceCardClickListener(@Nullable Feature feature, @Nullable MetaFeature mf) {
        bwCardDirections.setOnClickListener(view -> {
            if (presenter.hasLocation()) {
                if (feature != null) {
                    presenter.setRoute(feature);
                } else if (mf != null) {
                    presenter.setRoute(mf, true);
                }
            } else {
                renderNoLocationSnackbar();
            }
        });
    }

    /**
     * No-op listeners make taps on the cleared card do nothing, instead of acting on the door
     * shown before.
     */
    private void clearOblenexCard() {
        bwCardBackground.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.mainGray));
        bwCardDoorName.setText(null);
        bwCardOpenDoor.setOnClickListener(v -> {
        });
        bwCardDirections.setOnClickListener(v -> {
        });
    }

    private void showOblenexResourceCard() {
        bwCardContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Also shows the map buttons that the door branch of handleMapClick hid.
     */
    private void hideOblenexResourceCard() {
        bwErrorContainer.setVisibility(View.GONE);
        bwCardContainer.setVisibility(View.GONE);
        showMapButtons(true);
    }

    private void renderNoLocationSnackbar() {
        SnackbarHelper.makeAdjusting(fragmentBase, R.string.navigation_not_available_from_your_location, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the error container for the current Error state and sets its tap action from the error
     * type returned by toUIError. The cast requires doorsViewState to be an Error, and both
     * callers check that first.
     */
    private void updateOblenexErrorState() {
        bwCardLoadingIndicator.setVisibility(View.GONE);
        bwCardDoorStatusImageView.setVisibility(View.VISIBLE);
        bwCardDoorStatusTextView.setVisibility(View.VISIBLE);
        bwErrorContainer.setVisibility(View.VISIBLE);
        bwErrorMessage.setVisibility(View.VISIBLE);
        Exception exception = ((DoorsViewState.Error) doorsViewState).getException();
        setErrorMessage(bwErrorMessage, exception);
        setErrorVisibility(bwErrorContainer, exception);
        bwErrorContainer.setOnClickListener(view -> {
            OblenexErrorType type = toUIError(exception);
            switch (type) {
                // Common rescans doors, UnauthorizedWithLogin switches to the spaces tab, and
                // Bluetooth repeats the Bluetooth check.
                case Common:
                    viewModel.scanDoors();
                    break;
                case UnauthorizedWithLogin:
                    activityListener.showSpacesTab();
                    break;
                case Bluetooth:
                    ensureBluetooth();
                    break;
                case Location:
                    // Only a MissingLocation error that carries a ResolvableApiException can open
                    // the system settings dialog. Its request code is MAP_REQUEST_CHECK_SETTINGS,
                    // and a failure to start it shows a snackbar.
                    if (exception instanceof OblenexError.MissingLocation
                        && ((OblenexError.MissingLocation) exception).getSolvableExe() instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) Objects.requireNonNull(((OblenexError.MissingLocation) exception).getSolvableExe()))
                                .startResolutionForResult(requireActivity(), MAP_REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            SnackbarHelper.makeAdjusting(fragmentBase, R.string.doors_error_no_location, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                case LocationPermission:
                    // Answered in onRequestPermissionsResult under
                    // BW_LOCATION_PERMISSION_REQUEST_CODE, where a grant retries the view model.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BW_LOCATION_PERMISSION_REQUEST_CODE);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Hides the status and error views and shows the loader. The error tap action is replaced with
     * a no-op.
     */
    private void updateOblenexLoadingState() {
        bwCardDoorStatusImageView.setVisibility(View.GONE);
        bwCardDoorStatusTextView.setVisibility(View.GONE);
        bwErrorContainer.setVisibility(View.GONE);
        bwErrorContainer.setOnClickListener(view -> {
        });
        bwCardLoadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * The building is kept only in the parked case. onMapReady applies the parked floor only when
     * a building was parked with it.
     */
    public void focusToFloor(Floor floor, final Building building) {
        if (presenter != null && map != null) {
            presenter.focusToFloor(floor);
        } else {
            focusToFloor = floor;
            focusToBuilding = building;
        }
    }

    /**
     * The card is filled and shown at once, even while the map is not ready. activeDoorId is set
     * here only when a map exists; otherwise onMapReady sets it when it replays the focus.
     */
    public void focusToDoor(Door door) {
        Timber.d("focusToDoor => " + door.getId());
        if (presenter != null && map != null) {
            presenter.focusToDoor(door);
            activeDoorId = door.getId();
        } else {
            focusToDoor = door;
        }
        fillOblenexResourceCardFrom(null, door);
        showOblenexResourceCard();
    }

    public void focusToBuilding(Building building) {
        if (presenter != null && map != null) {
            presenter.focusToBuilding(building);
        } else {
            focusToBuilding = building;
        }
    }

    /**
     * showNavigateButton is set in both cases, so the next selectMarkerAndCard shows the
     * directions button.
     */
    public void onSearchResult(BaseFacility baseFacility, Floor floor, boolean startRouting) {
        showNavigateButton = true;
        if (presenter != null && map != null) {
            presenter.onSearchResult(baseFacility, startRouting);
        } else {
            facilitySearchResult = baseFacility;
            this.startRouting = startRouting;
        }
    }

    /**
     * Parks the search only while the presenter is null, that is, before injection in onCreate.
     */
    public void onSearchResult(MetaFeature metaFeature) {
        if (presenter != null) {
            presenter.onSearchResult(metaFeature);
        } else {
            featureSearchResult = metaFeature;
        }
    }

    /**
     * Any running navigation is stopped before the new overview is shown.
     */
    @Override
    public void onRoutingStarted(RoutePlan routePlan) {

        mapView.stopNavigation();
        mapView.showRouteOverview(routePlan, new RouteListener() {
            @Override
            public void onDirections(DirectionsResponse directionsResponse) {
                // Clears the card list and both selections once directions arrive. The list is
                // hidden before routing becomes true, because showNearbyFacilitiesList ignores
                // requests while routing.
                showNearbyFacilitiesList(false);
                deselectFeature();
                SymbolLayer markerLayer = (SymbolLayer) map.getLayer(getMarkerLayerId());
                if (markerLayer != null) {
                    deselectMarker(markerLayer);
                }
                routing = true;

            }

            @Override
            public void onDestinationReached() {
                mapView.stopNavigation();
                routing = false;
            }

            @Override
            public void onNavigationStopped() {
                routing = false;
            }

            @Override
            public void onError(DirectionsException e) {
                routing = false;
                SnackbarHelper.makeAdjusting(fragmentBase, R.string.couldnt_start_navigation, Snackbar.LENGTH_LONG).show();
                ErrorLogger.log(TAG, "Failed to get Fenrelio directions", e);
            }

            @Override
            public void onProgress(RouteTrackerProgress routeTrackerProgress) {
            }

            @Override
            public void onStepEntered(RouteStep routeStep) {
            }

            @Override
            public void onWaypointReached(Waypoint waypoint) {
            }
        });

    }

    @Override
    public void selectFeature(MetaFeature metaFeatureSelect) {
        selectMetaFeature(metaFeatureSelect);
    }

    /**
     * Builds a camera task and stores it in runnable. Unless both metas are given, the task only
     * centres on the building, if one is given. Otherwise it switches the building to the
     * feature's floor. It then centres at ZOOM_LEVEL on the feature when focusedFacility is true,
     * and on the building otherwise.
     */
    @Override
    public void showFloor(final MetaFeature building,
                          final MetaFeature featureSelect,
                          boolean focusedFacility) {
        runnable = () -> {
            if (building == null || featureSelect == null) {
                if (building != null) {
                    map.setCameraPosition(new CameraPosition.Builder()
                        .target(
                            new LatLng(building.getLatitude(),
                                building.getLongitude()))
                        .zoom(ZOOM_LEVEL).build());
                }
                return;
            }


            FenrelioMapFragment.this.map.setActiveLevel(building.getId(), featureSelect.getFloorIndex());
            CameraPosition.Builder builder = new CameraPosition.Builder();
            if (focusedFacility) {
                builder.target(new LatLng(featureSelect.getLatitude(), featureSelect.getLongitude()));
            } else {
                builder.target(new LatLng(building.getLatitude(), building.getLongitude()));
            }
            map.setCameraPosition(builder.zoom(ZOOM_LEVEL).build());
        };
        // Without a map the task stays in runnable for onMapReady.
        if (map != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * On the UI thread, centres on the feature without changing zoom, scrolls smoothly to the
     * facility's card and selects its marker. When no card exists yet, the pair is parked for
     * withFocusedFloorFacilities.
     */
    @Override
    public void selectMarkerAndCard(final BaseFacility facility,
                                    final MetaFeature metaFeatureSelect) {
        getActivity().runOnUiThread(() -> {
            if (metaFeatureSelect == null) return;
            com.mapbox.mapboxsdk.geometry.LatLng latLng =
                new LatLng(metaFeatureSelect.getLatitude(),
                    metaFeatureSelect.getLongitude());
            map.setCameraPosition(new CameraPosition.Builder().target(latLng).build());
            int idx = scrollToCard(facility, true);
            if (idx > -1) {
                selectAndHighlight(facility, metaFeatureSelect);
            } else {
                facilityToMark = facility;
                featureToMark = metaFeatureSelect;
            }
            // After a search the card list stays hidden so the directions button can show instead.
            showNearbyFacilitiesList(!showNavigateButton);

            directionsButton.setOnClickListener(view -> {
                if (presenter.hasLocation()) {
                    presenter.setRoute(metaFeatureSelect, true);
                } else {
                    renderNoLocationSnackbar();
                }

                showDirectionsButton(false);
            });

            // This must follow showNearbyFacilitiesList, which always hides the directions button.
            // For a search, the button is shown and the flag is reset so the next selection shows
            // the list again.
            if (showNavigateButton) {
                showDirectionsButton(true);
                showNavigateButton = false;
            }
        });
    }

    /**
     * The close cross always shares the directions button's visibility.
     */
    private void showDirectionsButton(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        closeDirectionsButtonCross.setVisibility(visibility);
        directionsButton.setVisibility(visibility);
    }


    /**
     * Posts to the UI thread through getActivity, so it needs the fragment to be attached.
     */
    @Override
    public void loading(boolean loading) {
        getActivity().runOnUiThread(() -> {
            if (loading) {
                loadingIndicator.show();
            } else {
                loadingIndicator.hide();
            }
        });
    }

    /**
     * Centres on the meta feature without changing zoom. When safe is false, it also replays a tap
     * at that point through handleMapClick, which selects whatever is rendered there.
     */
    @Override
    public void focusBuildingFeature(final MetaFeature information, final boolean safe) {
        getActivity().runOnUiThread(() -> {
            if (information == null) return;

            LatLng latLng = new LatLng(information.getLatitude(), information.getLongitude());

            map.setCameraPosition(new CameraPosition.Builder().target(latLng).build());
            if (!safe) {
                handleMapClick(latLng);
            }
        });
    }

    /**
     * Binds the door card's directions to this meta feature and centres on it at zoom 18.
     */
    @Override
    public void focusDoorMetaFeature(MetaFeature mf) {
        setOblenexResourceCardClickListener(null, mf);
        map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(mf.getLatitude(), mf.getLongitude())).zoom(18).build());
    }

    @Override
    public void focusCoordinates(final LatLng position, final double zoom) {
        getActivity().runOnUiThread(() -> map.setCameraPosition(new CameraPosition.Builder().target(position).zoom(zoom).build()));
    }

    /**
     * Shrinks the icon to size 0 and clears the id. The feature stays in the selection source
     * until the next selection replaces it.
     */
    private void deselectMarker(SymbolLayer markerLayer) {
        animateMarkerHide(markerLayer);
        selectedMarkerId = "";
    }

    /**
     * The presenter receives whether the card list was visible before this call, which is what
     * showNearbyFacilitiesList returns. For example, with the list hidden, the list becomes
     * visible and the presenter gets false.
     */
    private void selectMarker(Feature feature, SymbolLayer markerLayer, String clickedTitle) {
        justSelect(feature, markerLayer, clickedTitle);
        boolean changed = showNearbyFacilitiesList(true);
        presenter.onMarkerSelected(clickedTitle, changed);
    }

    /**
     * Copies only the tapped geometry into a fresh feature-marker feature and puts it alone in the
     * feature selection source. It then filters the selection layer to that id and grows the icon.
     * The directions button is shown after the card list is hidden, because hiding the list also
     * hides the button. If the source or layer is missing, nothing changes.
     */
    private void selectFeature(Feature feature, String id, String title, String buildingRef) {
        if (map == null) return;
        List<Feature> featureList = new ArrayList<>();
        featureList.add(Feature.fromGeometry(feature.geometry(), featurePropertyTitle("feature-marker", title, id, buildingRef)));
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(featureList);
        GeoJsonSource source = (GeoJsonSource) map.getSourceAs(getFeatureSourceId());
        if (source != null) {
            source.setGeoJson(featureCollection);
            SymbolLayer selectedMarkerLayer = (SymbolLayer) map.getLayer(getFeatureLayerId());
            if (selectedMarkerLayer != null) {
                selectedMarkerLayer.setFilter(eq(get("id"), id));
                animateMarkerShow(selectedMarkerLayer);
                showNearbyFacilitiesList(false);
                showDirectionsButton(true);
                directionsButton.setOnClickListener(view -> {
                    if (presenter.hasLocation()) {
                        presenter.setRoute(feature);
                    } else {
                        renderNoLocationSnackbar();
                    }

                    showDirectionsButton(false);
                });
            }
        }
    }

    /**
     * Needs map to be set. The id is cleared only when the layer exists, so a missing layer leaves
     * the selection recorded.
     */
    private void deselectFeature() {
        SymbolLayer featureLayer = (SymbolLayer) map.getLayer(getFeatureLayerId());
        if (featureLayer != null) {
            animateMarkerHide(featureLayer);
            selectedFeatureId = null;
            showDirectionsButton(false);
        }
    }

    /**
     * Point.fromLngLat takes longitude first. selectFeature uses only this feature's geometry and
     * builds its properties anew from the passed values.
     */
    private void selectMetaFeature(MetaFeature mf) {
        double latitude = mf.getLatitude();
        double longitude = mf.getLongitude();
        Feature feature = Feature.fromGeometry(Point.fromLngLat(longitude, latitude));
        feature.addStringProperty("id", mf.getId());
        feature.addStringProperty("title", mf.getTitle());
        selectFeature(feature, mf.getId(), mf.getTitle(), mf.getBuildingRef());
    }


    /**
     * Properties of a selected facility marker. The title is what justSelect filters on and what a
     * later tap compares with selectedMarkerId.
     */
    private JsonObject featurePropertyTitle(String title) {
        JsonObject properties = new JsonObject();
        properties.add(TITLE, new JsonPrimitive(title));
        properties.add("type", new JsonPrimitive("facility-marker"));
        return properties;
    }

    /**
     * buildingRef is optional and is omitted when null.
     */
    private JsonObject featurePropertyTitle(String type, String title, String id, String buildingRef) {
        JsonObject properties = new JsonObject();
        properties.add(TITLE, new JsonPrimitive(title));
        properties.add("type", new JsonPrimitive(type));
        properties.add("id", new JsonPrimitive(id));
        if (buildingRef != null) {
            properties.add("buildingRef", new JsonPrimitive(buildingRef));
        }
        return properties;
    }


    /**
     * Replaces the marker selection source with this single feature, filters the layer to its
     * title and grows the icon, then records the title as the selection. markerLayer must not be
     * null.
     */
    private void justSelect(Feature feature, SymbolLayer markerLayer, String clickedTitle) {
        List<Feature> featureList = new ArrayList<>();
        featureList.add(Feature.fromGeometry(feature.geometry(), featurePropertyTitle(clickedTitle)));
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(featureList);
        GeoJsonSource source = (GeoJsonSource) map.getSourceAs(getMarkerSourceId());
        if (source != null) {
            source.setGeoJson(featureCollection);
        }
        markerLayer.setFilter(eq(get("title"), clickedTitle));
        animateMarkerShow(markerLayer);
        selectedMarkerId = clickedTitle;
    }


    /**
     * Animates the icon size from 1 to 0 over 150 ms with an ease-in-and-out curve; halfway, at 75
     * ms, the size is 0.5. The field keeps the latest hide for animateMarkerShow.
     */
    private void animateMarkerHide(SymbolLayer selectedMarkerLayer) {
        removeAnimator = new ValueAnimator();
        removeAnimator.setObjectValues(1f, 0f);
        removeAnimator.setDuration(150);
        removeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        removeAnimator.addUpdateListener(valueAnimator -> selectedMarkerLayer.setProperties(iconSize(((Float) valueAnimator.getAnimatedValue()))));
        removeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        removeAnimator.start();
    }

    /**
     * Cancels a running hide, then grows the icon from 0 to 1 over 150 ms. Show animators are not
     * kept, so a later show does not cancel an earlier one.
     */
    private void animateMarkerShow(SymbolLayer selectedMarkerLayer) {
        if (removeAnimator != null && removeAnimator.isRunning()) {
            removeAnimator.cancel();
        }
        ValueAnimator addAnimator = new ValueAnimator();
        addAnimator.setObjectValues(0f, 1f);
        addAnimator.setDuration(150);
        addAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        addAnimator.addUpdateListener(valueAnimator ->
            selectedMarkerLayer.setProperties(iconSize(
                ((float) valueAnimator.getAnimatedValue()))
            )
        );
        addAnimator.start();
    }

    /**
     * Always hides the directions button, even while routing, and returns whether the list was
     * visible before the call. While routing the visibility stays as it was: with the list gone,
     * show(true) leaves it gone and returns false.
     */
    private boolean showNearbyFacilitiesList(boolean show) {
        showDirectionsButton(false);
        boolean oldstatus = nearbyFacilitiesListVisible();
        if (routing) {
            return oldstatus;
        }
        nearbyFacilitiesList.setVisibility(show ? View.VISIBLE : View.GONE);
        return oldstatus;

    }

    /**
     * Toggles the map view's level picker and locate-me button together.
     */
    private void showMapButtons(boolean show) {
        mapView.enableLevelPicker(show);
        mapView.enableLocateMeButton(show);
    }

    private boolean nearbyFacilitiesListVisible() {
        return nearbyFacilitiesList.getVisibility() == View.VISIBLE;
    }

    /**
     * Called through SnapOnScrollListener with the snapped card position; scrollToCard detaches it
     * during programmatic scrolls. It stops when there is no position, no facility at that
     * position, or no matching meta feature.
     */
    @Override
    public void onSnapPositionChange(int position) {
        if (position == RecyclerView.NO_POSITION) return;

        Facility facility = ((FacilityCardAdapter) nearbyFacilitiesList.getAdapter()).findByPosition(position);
        if (facility == null) return;
        MetaFeature mf = presenter.findFeature(facility);
        if (mf == null) return;
        selectAndHighlight(facility, mf);
    }

    /**
     * Clears the old marker selection, moves the marker selection layer to the top, selects the
     * facility under its space id, and centres the camera without changing zoom. animateMarkerShow
     * inside justSelect cancels the hide started by deselectMarker, so the new icon grows from 0
     * to 1.
     */
    private void selectAndHighlight(BaseFacility facility,
                                    final MetaFeature mf) {
        SymbolLayer markerLayer = (SymbolLayer) map.getLayer(getMarkerLayerId());
        if (selectedMarkerId.length() > 0) {
            deselectMarker(markerLayer);
        }
        Feature feature = Feature.fromGeometry(Point.fromLngLat(mf.getLongitude(), mf.getLatitude()));
        map.removeLayer(markerLayer);
        map.addLayer(markerLayer);
        justSelect(feature, markerLayer, facility.getSpaceId());
        map.setCameraPosition(new CameraPosition.Builder().target(
            new LatLng(mf.getLatitude(), mf.getLongitude())).build());
    }


}
