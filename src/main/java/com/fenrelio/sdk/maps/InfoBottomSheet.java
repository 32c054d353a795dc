/*
 * Shows a bottom sheet for one selected map item, with its icon, title, description, building,
 * floor and a navigation or custom action button. It can also put a marker on the map and fly the
 * camera to the item. The constructor inflates the layout, wires the views, optionally adds the
 * marker and then schedules the camera move. Without an action callback, the button starts
 * navigation and stays disabled until the location provider reports a user location. A one-shot
 * location listener then enables it and refreshes the status line from SystemStatus according to
 * the SdkConfig positioning mode. Detaching empties the marker source and unregisters any pending
 * location listener.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SystemStatus;
import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.utils.internal.DrawableUtils;

import java.util.ArrayList;
import java.util.Objects;

class InfoBottomSheet extends BottomSheet {
  private View navigationButton;
  private Button navigationButtonImpl;
  private View spinningWheel;
  private final Context context;
  private final InfoBottomSheetOptions options;
  private final View view;
  /**
   * Non-null only while a one-shot location request is pending; startLocationUpdates reuses it and
   * onDetach unregisters it.
   */
  private LocationListener locationListener = null;
  /**
   * Set once the navigation button has started navigation, so doBackPressed knows to stop
   * navigation on the map view.
   */
  private boolean navigating;
  /**
   * The no-argument Handler binds to the constructing thread's looper; it only delays the camera
   * animation.
   */
  private final Handler handler = new Handler();
  /**
   * True when the options carry an action callback; the button then runs that callback, and
   * positioning status is never refreshed.
   */
  private boolean hasActionCallback = false;

  public InfoBottomSheet(Context context, BottomSheetOptions options) {
    super(context, options);
    this.context = context;
    // The cast requires the caller to pass InfoBottomSheetOptions; any other BottomSheetOptions
    // subtype throws ClassCastException here.
    this.options = (InfoBottomSheetOptions) options;

    this.view = View.inflate(context, R.layout.sp_bottomsheet_info, null);

    setOnDetachCallback(this.options.getOnDetachCallback());

    if (this.options.getOnActionCallback() != null) {
      hasActionCallback = true;
    }

    // The views and peek height are set before the marker and camera work runs.
    initViews();

    if (this.options.isAddMarker()) {
      showMarker();
    }

    animateToLocation();
  }

  private void refreshGpsStatus() {
    String status = SystemStatus.getGpsStatus(context);
    showStatus(status);
  }

  /**
   * The listener fires once: the first location enables the button, unregisters and clears the
   * listener, then re-evaluates the status line. A listener that is already pending is
   * re-requested rather than replaced.
   */
  private void startLocationUpdates(View navigationButton) {
    if (locationListener == null) {
      locationListener = LocationBridge.getInstance().wrapListener(location -> {
        navigationButton.setEnabled(true);
        options.getLocationProvider().removeLocationUpdates(locationListener);
        locationListener = null;
        refreshPositioningStatus(options.getSdkConfig());
      });
    }
    options.getLocationProvider().requestLocationUpdates(locationListener);
  }

  /**
   * Navigation is stopped first, then the sheet detaches through the callback, and only then is
   * the optional close callback run.
   */
  private void doBackPressed() {
    if (navigating) {
      options.getMapView().stopNavigation();
    }

    navigating = false;
    options.getCallback().detach();
    if (options.getCloseButtonCallback() != null) {
      options.getCloseButtonCallback().onClick();
    }
  }

  private void initViews() {
    // Close button
    view.findViewById(R.id.sp_search_item_selected_panel_close)
      .setOnClickListener(v -> doBackPressed());

    // Icon
    ImageView image = view.findViewById(R.id.sp_search_item_selected_panel_image);
    image.setImageResource(options.getIconResourceId());

    // Title
    TextView title = view.findViewById(R.id.sp_search_item_selected_panel_title);
    title.setText(options.getTitle());

    // Description/address/...
    TextView description = view.findViewById(R.id.sp_search_item_selected_panel_subtitle);
    description.setText(options.getDescription());

    // Building
    TextView building = view.findViewById(R.id.sp_search_item_selected_panel_building);
    building.setText(options.getBuildingTitle());

    // Floor
    TextView floor = view.findViewById(R.id.sp_search_item_selected_panel_floor);
    floor.setText(options.getFloor());

    navigationButton = view.findViewById(R.id.sp_search_item_selected_panel_start_navigation_button);
    navigationButtonImpl = view.findViewById(R.id.sp_search_item_selected_panel_start_navigation_button_impl);

    // Item type 0 gets no button, building or floor; any other type gets either the navigation
    // button or the custom action button.
    if (options.getItemType() != 0) {
      navigationButton.setOnClickListener(v -> {
        // Navigation mode passes the item location to the start callback and swaps the button for
        // the spinner until the sheet is rebuilt.
        if (!hasActionCallback) {
              options.getStartNavigationButtonCallback().onClick(options.getLocation());
              setNavigationInProgress(true);
              navigating = true;
            }
            else
            {
              options.getOnActionCallback().onAction();
            }
      });

      navigationButton.requestFocus();

      spinningWheel = view.findViewById(R.id.sp_search_item_selected_panel_spinning_wheel);

      // Below API 23 the directions icon is tinted in code and used as the button background.
      if (Build.VERSION.SDK_INT < 23) {
        Drawable drawable = DrawableUtils.getTintedDrawable(context.getResources(), R.drawable.ic_directions, R.color.icon);
        navigationButtonImpl.setBackground(drawable);
      }

      // In action mode the button is usable at once, custom text and icon replace the defaults
      // only when given, and the status action link is hidden.
      if(hasActionCallback)
      {
        navigationButton.setEnabled(true);

        if(options.getActionButtonText() != null) {
          navigationButtonImpl.setText(options.getActionButtonText());
        }

        if(options.getActionButtonIcon() != null) {
          navigationButtonImpl.setCompoundDrawablesWithIntrinsicBounds(options.getActionButtonIcon(), null, null, null);
        }

        navigationButtonImpl.setEnabled(true);

        TextView t = view.findViewById(R.id.sp_search_item_selected_panel_action_button);
        t.setVisibility(View.GONE);

        TextView t2 = view.findViewById(R.id.sp_search_item_selected_panel_status_text);

      }
      else{
        // Without a known user location the button starts disabled, and the one-shot listener
        // enables it on the first fix.
        if (!options.getLocationProvider().hasUserLocation()) {
          navigationButton.setEnabled(false);
          startLocationUpdates(navigationButton);
        }
        refreshPositioningStatus(options.getSdkConfig());
      }
    } else {
      navigationButton.setVisibility(View.GONE);
      navigationButtonImpl.setVisibility(View.GONE);
      building.setVisibility(View.GONE);
      floor.setVisibility(View.GONE);
    }

    // Peek height is measured only after all visibility changes, because hidden rows change the
    // sheet's height.
    measureViewAndSetPeek(view);
    setView(view);
  }

  /**
   * The source is emptied rather than removed, so a later updateMarker finds it and reuses it.
   */
  private void clearMarker() {
    if (options.getMap().hasSource("marker")) {
      Source source = options.getMap().getSource("marker");
      if (source instanceof GeoJsonSource) {
        ((GeoJsonSource) source).setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
      }
    }
  }

  /**
   * Reuses an existing "marker" GeoJSON source and sets an empty collection when the item has no
   * location. If no source exists, it adds one built from the item location.
   */
  private void updateMarker() {
    if (options.getMap().hasSource("marker")) {
      Source source = options.getMap().getSource("marker");
      if (source instanceof GeoJsonSource) {
        GeoJsonSource geoJsonSource = (GeoJsonSource) source;
        if (options.getLocation() != null) {
          FeatureCollection featureCollection = buildMarkerCollection(options);
          geoJsonSource.setGeoJson(featureCollection);
        } else {
          geoJsonSource.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
        }
      }
    } else {
      GeoJsonSource markerSource = new GeoJsonSource("marker", buildMarkerCollection(options));
      options.getMap().addSource(markerSource);
    }
  }

  /**
   * Used when the SdkConfig enables neither indoor nor outdoor positioning; the message replaces
   * any status, and the action link is hidden.
   */
  private void showRoutingNotSupported() {
    TextView message = view.findViewById(R.id.sp_search_item_selected_panel_status_text);
    message.setText(R.string.sp_routing_not_supported);
    TextView action = view.findViewById(R.id.sp_search_item_selected_panel_action_button);
    action.setVisibility(View.GONE);
  }

  @Override
  public boolean animatesCamera() {
    return true;
  }

  @Override
  public Parcelable getPayload() {
    return options.getPayload();
  }

  @Override
  public boolean onBackPressed() {
    // Runs the same teardown as the close button.
    doBackPressed();
    return true;
  }

  @Override
  public void onDetach() {
    // Removes the marker and any pending location request, so no listener outlives the sheet.
    clearMarker();
    if (locationListener != null) {
      options.getLocationProvider().removeLocationUpdates(locationListener);
      locationListener = null;
    }
  }

  @Override
  public void refresh() {
    // Status lines are skipped in action mode, but the peek height is always remeasured and pushed
    // to the callback, since the status text may have changed size.
    if(!hasActionCallback)
    refreshPositioningStatus(options.getSdkConfig());
    measureViewAndSetPeek(view);
    options.getCallback().updatePeek();
  }

  /**
   * While in progress, the button text is hidden, the spinner is shown and clicks are blocked.
   */
  private void setNavigationInProgress(boolean inProgress) {
    if (inProgress) {
      navigationButtonImpl.setVisibility(View.GONE);
      spinningWheel.setVisibility(View.VISIBLE);
      navigationButton.setEnabled(false);
    } else {
      navigationButtonImpl.setVisibility(View.VISIBLE);
      spinningWheel.setVisibility(View.GONE);
      navigationButton.setEnabled(true);
    }
  }

  /**
   * There are three outcomes. A non-OK status shows a message and an action link, except for the
   * BLE-not-supported status, which has no link. An OK status without a user location shows the
   * waiting message. An OK status with a location hides both views.
   */
  private void showStatus(String status) {
    // TODO: Move to BottomSheet
    // General device status

    final TextView statusText = view.findViewById(R.id.sp_search_item_selected_panel_status_text);
    final TextView actionButton = view.findViewById(R.id.sp_search_item_selected_panel_action_button);

    if (!Objects.equals(status, "com.fenrelio.sdk.DEVICE_STATUS_OK")) {
      statusText.setVisibility(View.VISIBLE);
      statusText.setText(getStatusMessageResId(status));

      if (status.equals("com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED")) {
        actionButton.setVisibility(View.GONE);
      } else {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(getStatusActionResId(status));
        // The action forwards to the locate-me button, so enabling GPS, Bluetooth or permissions
        // is handled there.
        actionButton.setOnClickListener(v -> options.getLocateMeButton().callOnClick());
      }
    } else { // GPS/Bluetooth etc are fine
      if (!options.getLocationProvider().hasUserLocation()) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.sp_waiting_for_location);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(null);
      } else {
        statusText.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(null);
      }
    }
  }

  @StringRes
  private static int getStatusActionResId(String status) {
    switch (status) {
      case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
        return R.string.sp_action_enable_gps;
      case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
        return R.string.sp_action_enable_bluetooth;
      case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
        return R.string.sp_action_grant_permissions;
      default:
        return R.string.sp_internal_error;
    }
  }

  private void refreshDeviceStatus() {
    String status = SystemStatus.getDeviceStatus(context);
    showStatus(status);
  }

  /**
   * Indoor positioning takes precedence: if both modes are on, the device status is shown rather
   * than the GPS status.
   */
  private void refreshPositioningStatus(SdkConfig config) {
    if (config.mapUsesIndoorPositioning()) {
      refreshDeviceStatus();
    } else if (config.mapUsesOutdoorPositioning()) {
      refreshGpsStatus();
    } else {
      showRoutingNotSupported();
    }
    navigationButton.requestFocus();
  }

  @StringRes
  private static int getStatusMessageResId(String status) {
    switch (status) {
      case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
        return R.string.sp_status_bluetooth_disabled;
      case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
        return R.string.sp_status_gps_disabled;
      case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
        return R.string.sp_status_no_permissions;
      case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED":
        return R.string.sp_not_supported_dialog_body;
      default:
        return R.string.sp_internal_error;
    }
  }

  /**
   * For example, a non-zero item type first switches the map to the item's building and floor
   * index and zooms to 20, while type 0 zooms to 18. The 1500 ms animation starts 200 ms later,
   * and the item location is read only when the posted task runs.
   */
  private void animateToLocation() {
    if (options.getMap() == null) {
      return;
    }
    final int zoom;
    if (options.getItemType() != 0) {
      options.getMap().setActiveLevel(options.getLocation().getBuildingRef(), options.getLocation().getFloorIndex());
      zoom = 20;
    } else {
      zoom = 18;
    }
    handler.postDelayed(
      () -> options.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(options.getLocation().getLatitude(), options.getLocation().getLongitude()), zoom), 1500), 200);

  }

  /**
   * Builds a single point feature; GeoJSON points take longitude before latitude.
   */
  private static FeatureCollection buildMarkerCollection(InfoBottomSheetOptions options) {
    return FeatureCollection.fromFeatures(new Feature[]{
      Feature.fromGeometry(Point.fromLngLat(options.getLocation().getLongitude(), options.getLocation().getLatitude()), buildMarkerProperties(options))
    });
  }

  private void showMarker() {
    // Only non-zero item types with an attached map get a marker.
    if (options.getItemType() != 0) {
      // TODO: Support levels
      if (options.getMap() != null) {
        updateMarker();
      }
    }
  }

  /**
   * The properties are the fixed icon name "category_marker", an empty css_class, and the item's
   * title, localRef, floor index (as layerIndex) and building ref.
   */
  private static JsonObject buildMarkerProperties(InfoBottomSheetOptions options) {
    JsonObject properties = new JsonObject();
    properties.add("iconImage", new JsonPrimitive("category_marker"));
    properties.add("title", new JsonPrimitive(options.getTitle()));
    properties.add("css_class", new JsonPrimitive(""));

    properties.add("localRef", new JsonPrimitive(options.getLocalRef()));
    properties.add("layerIndex", new JsonPrimitive(options.getLocation().getFloorIndex()));
    properties.add("buildingRef", new JsonPrimitive(options.getLocation().getBuildingRef()));
    return properties;
  }
}
