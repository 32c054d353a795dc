package com.fenrelio.sdk.common;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SdkConfig holds all the initialization parameters.
 */
public final class SdkConfig {

    // Region values for a cloud service
    @Retention(RetentionPolicy.SOURCE)
    public @interface ServiceRegion {
        String EU1 = "eu";
        String SEA1 = "sg";
        String SEA2 = "sg2";
    }
    /** Beacon monitoring levels for telemetry. TelemetryBeaconLevel.ALL enables monitoring of all beacons in range. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TelemetryBeaconLevel {
        String NONE = "none";
        String ALL = "all";
        String KNOWN = "known";
    }

    /** Location monitoring levels for telemetry. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TelemetryLocationLevel {
        String NONE = "none";
        String ALL = "all";
        String INDOOR = "indoor";
    }

    /** Background behavior policy for telemetry. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TelemetryBackgroundPolicy {
        String ACTIVITY = "activity";
        String PROCESS = "process";
    }

    /** Permission check trigger for activities. If value is disabled, no permission checking is done. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionCheckTrigger {
        String DISABLED = "disabled";
        String ON_MAP_ENTER = "on_map_enter";
        String ON_SDK_START = "on_sdk_start";
    }

    /** Initial state of the bottom sheet. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BottomSheetState {
        String COLLAPSED = "collapsed";
        String HALF_EXPANDED = "halfExpanded";
        String EXPANDED = "expanded";
    }

    /** Initial mode of the map. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MapMode {
        String STATIC = "static";
        String SEARCH = "search";
        String MAP_ONLY = "mapOnly";
    }

    /** Visibility of the floor switcher control */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FloorSwitcherState {
        String VISIBLE = "visible";
        String HIDDEN = "hidden";
    }

    private static SdkConfig instance;

    /**
     * Builds Builder object from config description file in assets directory.
     * @param assetsName
     * @param context
     * @return
     */
    public static Builder fromAssets(
            Context context,
            String assetsName) {
        try {
            return fromJson(FileReader.asJSONObject(context.getAssets(), assetsName), assetsName);
        } catch (JSONException e) {
            e.printStackTrace();
            Monitor.e(e);
            return null;
        }
    }

    /**
     * Gets the SdkConfig builder with default configuration.
     *
     * @param context A Context to read the default config description
     *                from asset file 'fenrelio_default_config.json'.
     * @return The builder with default configuration.
     */
    public static Builder fromDefault(Context context) {
        Builder builder = fromAssets(context, "fenrelio_default_config.json");
        if (builder != null) {
            return builder;
        } else {
            throw new Resources.NotFoundException("default config not found!");
        }
    }

    /**
     * Builds Builder object from a config description file.
     * @param file
     * @param baseId
     * @return
     */
    public static Builder fromFile(
            File file,
            String baseId) {
        return fromJson(FileReader.asJSONObject(file), baseId);
    }

    /**
     * Builds Builder object with baseId from given config description json.
     * @param config
     * @param baseId
     * @return
     */
    public static Builder fromJson(
            JSONObject config,
            String baseId) {
        try {
            Builder builder = new Builder();
            builder.baseId(baseId);
            ConfigParser.parseConfig(config, builder);
            return builder;
        } catch (JSONException e) {
            Monitor.e(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gets the default SdkConfig.
     *
     * <strong> Not usually needed by the application integrator! </strong>
     *
     * @return The default config mainly for internal usage.
     * @throws SdkNotStartedRuntimeException if config is accessed before any configuration has completed.
     */
    public static SdkConfig getDefault() {
        if (instance != null) {
            return instance;
        } else {
            throw new SdkNotStartedRuntimeException();
        }
    }

    /**
     * True if SdkConfig has been initialized
     * @return
     */
    public static boolean hasDefault() {
        return instance != null;
    }

    /**
     * Sets the global config instance.
     *
     * @param config The default config
     */
    static void setDefault(SdkConfig config) {
        Monitor.d("SdkConfig changed: " + config);
        instance = config;
    }

    private final String viewPropertyBuildingRef;
    private final int viewPropertyLayerIndex;
    private final double viewPropertyBearing;
    private final double viewPropertyPitch;
    private final double viewPropertyBoundsSWLat;
    private final double viewPropertyBoundsSWLon;
    private final double viewPropertyBoundsNELat;
    private final double viewPropertyBoundsNELon;
    private final List<String> nonSelectableCssClasses;
    private final Uri mapDataUri;
    private final String mapDefaultStylePath;
    private final Uri mapStyleUri;
    private final Uri routeDataUri;
    private final Uri allRoutesDataUri;
    private final Uri telemetryUri;
    private final Uri offlineDataUri;
    private final Uri positioningBeaconsUri;
    private final Uri positioningNddUri;
    private final Uri positioningEidUri;
    private final Uri metaDataUri;
    private final Uri metaDataBuildingUri;
    private final Uri metaDataPoisUri;
    private final Uri metaDataAssetsUri;
    private final boolean mapUsesIndoorPositioning;
    private final boolean mapUsesOutdoorPositioning;
    private final int navigationDestinationThreshold;
    private final int navigationRerouteThreshold;
    private final double viewLimitMaxZoom;
    private final double viewLimitMinZoom;
    private final double viewLimitBoundsSWLat;
    private final double viewLimitBoundsSWLon;
    private final double viewLimitBoundsNELat;
    private final double viewLimitBoundsNELon;
    private final String telemetryBeacons;
    private final String telemetryLocation;
    private final int telemetryLocationInterval;
    private final int telemetryTransmissionInterval;
    private final boolean telemetryEnabled;
    private final String telemetryApiKey;
    private final Uri liveUri;
    private final String liveApiKey;
    private final boolean liveEnabled;
    private final boolean positioningUsesAccelerometer;
    private final boolean positioningUsesGyro;
    private final boolean positioningUsesCompass;
    private final int positioningGpsThreshold;
    private final boolean updateEnabled;
    private final String[] nonSearchableCssClasses;
    private final String searchSuggestions;
    private final boolean sortSearchResultsByDistance;
    private final int liveUpdateInterval;

    private final String name;
    private final String version;
    private final String baseId;
    private final int navigationRetryCount;
    private final String apiKey;
    private final Uri assetCalculatorUri;
    private final boolean settingsEnabled;
    private final HashMap<String, List<String>> externalLinks;
    private final int developerOptions;
    private final boolean bluetoothAutoRecoveryEnabled;
    private final UUID iBeaconUUID;
    private final boolean searchEnabled;
    private final String region;
    private final String offlineBundleAsset;
    private final int offlineBundleVersion;
    private final boolean downloadOfflineBundle;
    private final boolean uninstallOfflineBundle;
    private final String telemetryUserId;
    private final String telemetryBackgroundPolicy;
    private final boolean positioningEidUpdatesEnabled;
    private final String permissionCheckTrigger;
    private final List<String> geofencingWhitelist;
    private final List<String> geofencingAutoEnabledList;
    private final int mapLocationRequestGpsThreshold;
    private final boolean testBackgroundInstructions;
    private final boolean testBackgroundService;
    private final String defaultLanguage;
    private final List<String> supportedLanguages;
    private final String initialSearchBottomSheetState;
    private final String initialMapMode;
    private final String floorSwitcherState;
    private final boolean navigationUseRouteBearing;

    /**
     * Whether the offline bundle package is downloaded on runtime.
     * @return
     */
    public boolean downloadOfflineBundle() {
        return downloadOfflineBundle;
    }

    /**
     * Gets a URI to all routes
     * @return
     */
    public Uri getAllRoutesDataUri() {
        return allRoutesDataUri;
    }

    /**
     * Gets a list of all Uris.
     * @return
     */
    public List<Uri> getAllUris() {
        List<Uri> uris = new ArrayList<>();
        uris.add(positioningNddUri);
        uris.add(positioningBeaconsUri);
        uris.add(positioningEidUri);
        uris.add(routeDataUri);
        uris.add(allRoutesDataUri);
        uris.add(mapDataUri);
        uris.add(metaDataUri);
        uris.add(mapStyleUri);
        uris.add(assetCalculatorUri);
        uris.add(liveUri);
        uris.add(offlineDataUri);
        return uris;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Returns the asset calculator URI
     *
     * @return
     */
    public Uri getAssetCalculatorUri() {
        return assetCalculatorUri;
    }

    public String getBaseId() {
        return baseId;
    }

    /**
     * Default language code. If null, no default language set.
     * @return
     */
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public int getDeveloperOptions() {
        return developerOptions;
    }

    /**
     * Returns configurable links as Map<title,List<urls>> in settings activity footer
     * @return
     */
    public HashMap<String, List<String>> getExternalLinks() {
        return externalLinks;
    }

    /**
     * Visibility of the floor switcher control
     * @return
     */
    public String getFloorSwitcherState() {
        return floorSwitcherState;
    }

    /**
     * The geofence names of these fences are always reported as entered.
     * @return
     */
    public List<String> getGeofencingAutoEnabledList() {
        return geofencingAutoEnabledList;
    }

    /**
     * Only events from these fences are reported as entered.
     * @return
     */
    public List<String> getGeofencingWhitelist() {
        return geofencingWhitelist;
    }

    /**
     * Returns the iBeacon UUID to be monitored.
     *
     * @return The iBeacon's UUID
     */
    public UUID getIBeaconUUID() {
        return iBeaconUUID;
    }

    /**
     * Initial state of map
     * @return
     */
    public String getInitialMapMode() {
        return initialMapMode;
    }

    /**
     * Initial state of bottom sheet, collapsed, partially expanded or expanded
     * @return
     */
    public String getInitialSearchBottomSheetState() {
        return initialSearchBottomSheetState;
    }

    /**
     * Returns a Live API Key.
     *
     * @return
     */
    public String getLiveApiKey() {
        return liveApiKey;
    }

    /**
     * Returns how long LiveInfo data is kept before expiring (ms)
     * @return
     */
    public int getLiveUpdateInterval() {
        return liveUpdateInterval;
    }

    public Uri getLiveUri() {
        return liveUri;
    }

    /**
     * Returns a map descriptor json Uri to be made against the given product/cloud configuration.
     *
     * @return Uri to the map descriptor
     */
    public Uri getMapDataUri() {
        return mapDataUri;
    }

    /**
     * Gets the name of the default map style asset file
     * @return
     */
    public String getMapDefaultStylePath() {
        return mapDefaultStylePath;
    }

    /**
     * The maximum horizontal accuracy of the GPS location in meters when location update is requested displaying dialog.
     * @return
     */
    public int getMapLocationRequestGpsThreshold() {
        return mapLocationRequestGpsThreshold;
    }

    /**
     * Returns a map descriptor json Uri to be made against the Mapbox service.
     *
     * @return Uri to the map descriptor
     */
    public Uri getMapStyleUri() {
        return mapStyleUri;
    }

    public Uri getMetaDataAssetsUri() {
        return metaDataAssetsUri;
    }

    public Uri getMetaDataBuildingUri() {
        return metaDataBuildingUri;
    }

    public Uri getMetaDataPoisUri() {
        return metaDataPoisUri;
    }

    /**
     * Returns a meta data json Uri to be made against the given product/cloud configuration.
     *
     * @return Uri to the meta data
     */
    public Uri getMetaDataUri() {
        return metaDataUri;
    }

    /**
     * Returns the name of the application.
     *
     * @return Application's name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns how close the user should travel to the destination for the routing ends, in meters.
     *
     * @return
     */
    public int getNavigationDestinationThreshold() {
        return navigationDestinationThreshold;
    }

    /**
     * Returns how many meters to travel off the route until a new route is calculated
     * @return
     */
    public int getNavigationRerouteThreshold() {
        return navigationRerouteThreshold;
    }

    /**
     * Returns the amount of times a routing may be retried.
     *
     * @return
     */
    public int getNavigationRetryCount() {
        return navigationRetryCount;
    }

    /**
     * Returns the option to use route line bearing instead of user location value
     * @return
     */
    public boolean getNavigationUseRouteBearing() {
        return navigationUseRouteBearing;
    }

    /**
     * Gets the list of object types that must not be searchable
     * @return
     */
    public String[] getNonSearchableCssClasses() {
        return nonSearchableCssClasses;
    }

    public List<String> getNonSelectableCssClasses() {
        return nonSelectableCssClasses;
    }

    /**
     * Offline bundle asset name
     * @return
     */
    public String getOfflineBundleAsset() {
        return offlineBundleAsset;
    }

    /**
     * Offline bundle version code
     * @return
     */
    public int getOfflineBundleVersion() {
        return offlineBundleVersion;
    }

    /**
     * Gets Uri to offline data link
     * @return
     */
    public Uri getOfflineDataUri() {
        return offlineDataUri;
    }

    /**
     * Behavior on permission checking
     * @return
     */
    public String getPermissionCheckTrigger() {
        return permissionCheckTrigger;
    }

    /**
     * Returns a positioning beacon json Uri to be made against the given product/cloud configuration.
     *
     * @return Uri to the positioning beacon data.
     */
    public Uri getPositioningBeaconsUri() {
        return positioningBeaconsUri;
    }

    public Uri getPositioningEidUri() {
        return positioningEidUri;
    }

    /**
     * Returns the maximum allowed horizontal accuracy of a GPS location, in meters.
     *
     * @return The maximum allowed horizontal accuracy of a GPS location, in meters
     */
    public int getPositioningGpsThreshold() {
        return positioningGpsThreshold;
    }

    public Uri getPositioningNddUri() {
        return positioningNddUri;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Returns a static route descriptor json Uri to be made against the given product/cloud configuration.
     *
     * @return Uri to the route descriptor
     */
    public Uri getRouteDataUri() {
        return routeDataUri;
    }

    /**
     * Gets the search shortcuts
     * @return
     */
    public JSONArray getSearchSuggestions() {
        try {
            return new JSONArray(searchSuggestions);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Language codes supported by the application, e.g. ["de-DE", "de", "fi", "sv-FI", "sv" ].
     *
     * @return
     */
    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    public String getTelemetryApiKey() {
        return telemetryApiKey;
    }

    /**
     * Behavior on telemetry when app activities are in background but the process is running
     * @return
     */
    public String getTelemetryBackgroundPolicy() {
        return telemetryBackgroundPolicy;
    }

    /**
     * Telemetry scanning level for beacons.
     *
     * @return
     */
    public String getTelemetryBeacons() {
        return telemetryBeacons;
    }

    /**
     * Telemetry location level.
     *
     * @return
     */
    public String getTelemetryLocation() {
        return telemetryLocation;
    }

    /**
     * Telemetry location sample interval in seconds.
     *
     * @return
     */
    public int getTelemetryLocationInterval() {
        return telemetryLocationInterval;
    }

    /**
     * Telemetry data transmission interval in seconds.
     *
     * @return
     */
    public int getTelemetryTransmissionInterval() {
        return telemetryTransmissionInterval;
    }

    /**
     * Returns a telemetry service Uri to be made against the given product/cloud configuration.
     *
     * @return Uri to the telemetry endpoint
     */
    public Uri getTelemetryUri() {
        return telemetryUri;
    }

    /**
     * Get current user id to be set to telemetry analytics metadata.
     * @return
     */
    public String getTelemetryUserId() {
        return telemetryUserId;
    }

    /**
     * Returns the version of the configuration.
     * @return Version of the configuration.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the maximum boundary latitude for view, in WGS84
     *
     * @return
     */
    public double getViewLimitBoundsNELat() {
        return viewLimitBoundsNELat;
    }

    /**
     * Returns the maximum boundary longitude for view, in WGS84
     *
     * @return
     */
    public double getViewLimitBoundsNELon() {
        return viewLimitBoundsNELon;
    }

    /**
     * Returns the minimum boundary latitude for view, in WGS84
     *
     * @return
     */
    public double getViewLimitBoundsSWLat() {
        return viewLimitBoundsSWLat;
    }

    /**
     * Returns the minimum boundary longitude for view, in WGS84
     *
     * @return
     */
    public double getViewLimitBoundsSWLon() {
        return viewLimitBoundsSWLon;
    }

    /**
     * Returns the maximum zoom level allowed.
     *
     * @return
     */
    public double getViewLimitMaxZoom() {
        return viewLimitMaxZoom;
    }

    /**
     * Returns the minimum zoom level allowed.
     * @return
     */
    public double getViewLimitMinZoom() {
        return viewLimitMinZoom;
    }

    /**
     * Returns the view bearing to start with
     * @return
     */
    public double getViewPropertyBearing() {
        return viewPropertyBearing;
    }

    /**
     * Returns the view bounds north-east latitude to start with
     * @return
     */
    public double getViewPropertyBoundsNELat() {
        return viewPropertyBoundsNELat;
    }

    /**
     * Returns the view bounds north-east longitude to start with
     * @return
     */
    public double getViewPropertyBoundsNELon() {
        return viewPropertyBoundsNELon;
    }

    /**
     * Returns the view bounds south-west latitude to start with
     * @return
     */
    public double getViewPropertyBoundsSWLat() {
        return viewPropertyBoundsSWLat;
    }

    /**
     * Returns the view bounds south-west longitude to start with
     * @return
     */
    public double getViewPropertyBoundsSWLon() {
        return viewPropertyBoundsSWLon;
    }

    /**
     * Returns the building ref of view to start with
     * @return
     */
    public String getViewPropertyBuildingRef() {
        return viewPropertyBuildingRef;
    }

    /**
     * Returns the floor index of view to start with
     * @return
     */
    public int getViewPropertyLayerIndex() {
        return viewPropertyLayerIndex;
    }

    /**
     * Returns the view tilt to start with
     * @return
     */
    public double getViewPropertyPitch() {
        return viewPropertyPitch;
    }

    /**
     * Toggles whether to automatically force reset Bluetooth on failures.
     *
     * @return
     */
    public boolean isBluetoothAutoRecoveryEnabled() {
        return bluetoothAutoRecoveryEnabled;
    }

    /**
     * Service for multi-device live update of position
     * @return
     */
    public boolean isLiveEnabled() {
        return liveEnabled;
    }

    /**
     * Toggles whether search feature is enabled/disabled
     * @return
     */
    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Toggles whether settings view is enabled/disabled
     * @return
     */
    public boolean isSettingsEnabled() {
        return settingsEnabled;
    }

    public boolean isSortSearchResultsByDistance() {
        return sortSearchResultsByDistance;
    }

    /**
     * Returns true, if any of the supportedLanguages starts with the given code.
     * @return
     */
    public boolean isSupportedLanguage(String code) {
        for(String lang : supportedLanguages) {
            if(lang.startsWith(code)) {
                return true;
            }
        }
        return false;
    }

    public boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }

    /**
     * If true, background instruction updated and keep screen on mechanisms get enabled
     * @return
     */
    public boolean isTestBackgroundInstructions() {
        return testBackgroundInstructions;
    }

    /**
     * If true, background services and notification mechanisms get enabled
     * @return
     */
    public boolean isTestBackgroundService() {
        return testBackgroundService;
    }

    /**
     * Toggles whether the update feature is enabled.
     *
     * @return
     */
    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

    /**
     * Whether indoor positioning starts automatically upon entering mapview.
     *
     * @return
     */
    public boolean mapUsesIndoorPositioning() {
        return mapUsesIndoorPositioning;
    }

    /**
     * Whether outdoor positioning starts automatically upon entering mapview.
     * @return
     */
    public boolean mapUsesOutdoorPositioning() {
        return mapUsesOutdoorPositioning;
    }

    public boolean positioningEidUpdatesEnabled() {
        return positioningEidUpdatesEnabled;
    }

    /**
     * Toggles whether accelerometer sensor is used in bluetooth positioning to boost accuracy.
     *
     * @return
     */
    public boolean positioningUsesAccelerometer() {
        return positioningUsesAccelerometer;
    }

    /**
     * Toggles whether compass sensor is used in bluetooth positioning to boost accuracy.
     *
     * @return
     */
    public boolean positioningUsesCompass() {
        return positioningUsesCompass;
    }

    /**
     * Toggles whether gyro sensor is used in bluetooth positioning to boost accuracy.
     *
     * @return
     */
    public boolean positioningUsesGyro() {
        return positioningUsesGyro;
    }

    @Override
    public String toString() {
        return Utils.toString(this,
                "base=" + baseId, "version=" + version);
    }

    /**
     * Uninstalls offline bundle package on runtime if the installed package has older version code.
     * @return
     */
    public boolean uninstallOfflineBundle() {
        return uninstallOfflineBundle;
    }

    private SdkConfig(Builder builder) {
        this.viewPropertyBuildingRef = builder.viewPropertyBuildingRef;
        this.viewPropertyLayerIndex = builder.viewPropertyLayerIndex;
        this.viewPropertyBearing = builder.viewPropertyBearing;
        this.viewPropertyPitch = builder.viewPropertyPitch;
        this.viewPropertyBoundsSWLat = builder.viewPropertyBoundsSWLat;
        this.viewPropertyBoundsSWLon = builder.viewPropertyBoundsSWLon;
        this.viewPropertyBoundsNELat = builder.viewPropertyBoundsNELat;
        this.viewPropertyBoundsNELon = builder.viewPropertyBoundsNELon;
        this.nonSelectableCssClasses = builder.nonSelectableCssClasses;
        this.mapDataUri = builder.mapDataUri;
        this.mapDefaultStylePath = builder.mapDefaultStylePath;
        this.mapStyleUri = builder.mapStyleUri;
        this.routeDataUri = builder.mapRouteDataUri;

        String allRoutesUri = builder.mapRouteDataUri.toString();
        if(!allRoutesUri.endsWith(File.separator)) {
            allRoutesUri = allRoutesUri + File.separator;
        }
        this.allRoutesDataUri = Uri.parse(allRoutesUri + "all_routes");

        this.telemetryUri = builder.telemetryUri;
        this.offlineDataUri = builder.offlineDataUri;
        this.positioningBeaconsUri = builder.positioningBeaconsUri;
        this.positioningNddUri = builder.positioningNddUri;
        this.positioningEidUri = builder.positioningEidUri;
        this.metaDataUri = builder.metaDataUri;
        this.metaDataBuildingUri = builder.metaDataBuildingUri;
        this.metaDataPoisUri = builder.metaDataPoisUri;
        this.metaDataAssetsUri = builder.metaDataAssetsUri;
        this.mapUsesIndoorPositioning = builder.mapUsesIndoorPositioning;
        this.mapUsesOutdoorPositioning = builder.mapUsesOutdoorPositioning;
        this.navigationDestinationThreshold = builder.navigationDestinationThreshold;
        this.navigationRerouteThreshold = builder.navigationRerouteThreshold;
        this.viewLimitMaxZoom = builder.viewLimitMaxZoom;
        this.viewLimitMinZoom = builder.viewLimitMinZoom;
        this.viewLimitBoundsSWLat = builder.viewLimitBoundsSWLat;
        this.viewLimitBoundsSWLon = builder.viewLimitBoundsSWLon;
        this.viewLimitBoundsNELat = builder.viewLimitBoundsNELat;
        this.viewLimitBoundsNELon = builder.viewLimitBoundsNELon;
        this.telemetryBeacons = builder.telemetryBeacons;
        this.telemetryLocation = builder.telemetryLocation;
        this.telemetryLocationInterval = builder.telemetryLocationInterval;
        this.telemetryTransmissionInterval = builder.telemetryTransmissionInterval;
        this.telemetryEnabled = builder.telemetryEnabled;
        this.telemetryApiKey = builder.telemetryApiKey;
        this.liveUri = builder.liveUri;
        this.liveApiKey = builder.liveApiKey;
        this.liveEnabled = builder.liveEnabled;
        this.positioningUsesAccelerometer = builder.positioningUsesAccelerometer;
        this.positioningUsesGyro = builder.positioningUsesGyro;
        this.positioningUsesCompass = builder.positioningUsesCompass;
        this.positioningGpsThreshold = builder.positioningGpsThreshold;
        this.updateEnabled = builder.updateEnabled;
        this.nonSearchableCssClasses = builder.nonSearchableCssClasses;
        this.searchSuggestions = builder.searchSuggestions;
        this.sortSearchResultsByDistance = builder.sortSearchResultsByDistance;
        this.liveUpdateInterval = builder.liveUpdateInterval;
        this.name = builder.name;
        this.version = builder.version;
        this.baseId = builder.baseId;
        this.navigationRetryCount = builder.navigationRetryCount;
        this.apiKey = builder.apiKey;
        this.assetCalculatorUri = builder.assetCalculatorUri;
        this.settingsEnabled = builder.settingsEnabled;
        this.externalLinks = builder.externalLinks;
        this.developerOptions = builder.developerOptions;
        this.bluetoothAutoRecoveryEnabled = builder.bluetoothAutoRecoveryEnabled;
        this.iBeaconUUID = builder.iBeaconUUID;
        this.searchEnabled = builder.searchEnabled;
        this.region = builder.region;
        this.offlineBundleAsset = builder.offlineBundleAsset;
        this.offlineBundleVersion = builder.offlineBundleVersion;
        this.downloadOfflineBundle = builder.downloadOfflineBundle;
        this.uninstallOfflineBundle = builder.uninstallOfflineBundle;
        this.telemetryUserId = builder.telemetryUserId;
        this.telemetryBackgroundPolicy = builder.telemetryBackgroundPolicy;
        this.positioningEidUpdatesEnabled = builder.positioningEidUpdatesEnabled;
        this.permissionCheckTrigger = builder.permissionCheckTrigger;
        this.geofencingWhitelist = builder.geofencingWhitelist;
        this.geofencingAutoEnabledList = builder.geofencingAutoEnabledList;
        this.mapLocationRequestGpsThreshold = builder.mapLocationRequestGpsThreshold;
        this.testBackgroundInstructions = builder.testBackgroundInstructions;
        this.testBackgroundService = builder.testBackgroundService;
        this.defaultLanguage = builder.defaultLanguage;
        this.supportedLanguages = builder.supportedLanguages;
        this.initialSearchBottomSheetState = builder.initialSearchBottomSheetState;
        this.initialMapMode = builder.initialMapMode;
        this.floorSwitcherState = builder.floorSwitcherState;
        this.navigationUseRouteBearing = builder.navigationUseRouteBearing;
    }


    public static final class Builder {
        private String viewPropertyBuildingRef;
        private int viewPropertyLayerIndex;
        private double viewPropertyBearing;
        private double viewPropertyPitch;
        private double viewPropertyBoundsSWLat;
        private double viewPropertyBoundsSWLon;
        private double viewPropertyBoundsNELat;
        private double viewPropertyBoundsNELon;
        private final List<String> nonSelectableCssClasses;
        private Uri mapDataUri;
        private String mapDefaultStylePath;
        private Uri mapStyleUri;
        private Uri mapRouteDataUri;
        private Uri telemetryUri;
        private Uri offlineDataUri;
        private Uri positioningBeaconsUri;
        private Uri positioningNddUri;
        private Uri positioningEidUri;
        private Uri metaDataUri;
        private Uri metaDataBuildingUri;
        private Uri metaDataPoisUri;
        private Uri metaDataAssetsUri;
        private boolean mapUsesIndoorPositioning;
        private boolean mapUsesOutdoorPositioning;
        private int navigationDestinationThreshold;
        private int navigationRerouteThreshold;
        private double viewLimitMaxZoom;
        private double viewLimitMinZoom;
        private double viewLimitBoundsSWLat;
        private double viewLimitBoundsSWLon;
        private double viewLimitBoundsNELat;
        private double viewLimitBoundsNELon;
        private String telemetryBeacons;
        private String telemetryLocation;
        private int telemetryLocationInterval;
        private int telemetryTransmissionInterval;
        private boolean telemetryEnabled;
        private String telemetryApiKey;
        private Uri liveUri;
        private String liveApiKey;
        private boolean liveEnabled;
        private int liveUpdateInterval;
        private boolean positioningUsesAccelerometer;
        private boolean positioningUsesGyro;
        private boolean positioningUsesCompass;
        private boolean positioningEidUpdatesEnabled;
        private int positioningGpsThreshold;
        private boolean updateEnabled;
        private String[] nonSearchableCssClasses;
        private String searchSuggestions;
        private boolean sortSearchResultsByDistance;
        private String permissionCheckTrigger;
        private final List<String> geofencingWhitelist;
        private final List<String> geofencingAutoEnabledList;
        private int mapLocationRequestGpsThreshold;
        private boolean testBackgroundInstructions;
        private boolean testBackgroundService;
        private String defaultLanguage;
        private List<String> supportedLanguages;
        private String initialSearchBottomSheetState;
        private String initialMapMode;
        private String floorSwitcherState;
        private boolean navigationUseRouteBearing;

        private String name;
        private String version;
        private String baseId;
        private int navigationRetryCount;
        private String apiKey;
        private Uri assetCalculatorUri;
        private boolean settingsEnabled;
        private final HashMap<String, List<String>> externalLinks;
        private int developerOptions;
        private boolean bluetoothAutoRecoveryEnabled;
        private UUID iBeaconUUID;
        private boolean searchEnabled;
        private String region;
        private String offlineBundleAsset;
        private int offlineBundleVersion;
        private boolean downloadOfflineBundle;
        private boolean uninstallOfflineBundle;
        private String telemetryUserId;
        private String telemetryBackgroundPolicy;

        public Builder() {
            viewPropertyBuildingRef = "no-building";
            viewPropertyLayerIndex = 0;
            viewPropertyBearing = Double.NaN;
            viewPropertyPitch = Double.NaN;
            viewPropertyBoundsSWLat = Double.NaN;
            viewPropertyBoundsSWLon = Double.NaN;
            viewPropertyBoundsNELat = Double.NaN;
            viewPropertyBoundsNELon = Double.NaN;
            nonSelectableCssClasses = new ArrayList<>();
            mapDataUri = null;
            mapDefaultStylePath = null;
            mapStyleUri = null;
            mapRouteDataUri = null;
            telemetryUri = null;
            offlineDataUri = null;
            positioningBeaconsUri = null;
            positioningNddUri = null;
            positioningEidUri = null;
            metaDataUri = null;
            metaDataBuildingUri = null;
            metaDataPoisUri = null;
            metaDataAssetsUri = null;
            mapUsesIndoorPositioning = true;
            mapUsesOutdoorPositioning = false;
            navigationDestinationThreshold = 3;
            navigationRerouteThreshold = 3;
            viewLimitMaxZoom = Double.NaN;
            viewLimitMinZoom = Double.NaN;
            viewLimitBoundsSWLat = Double.NaN;
            viewLimitBoundsSWLon = Double.NaN;
            viewLimitBoundsNELat = Double.NaN;
            viewLimitBoundsNELon = Double.NaN;
            telemetryBeacons = "all";
            telemetryLocation = "indoor";
            telemetryLocationInterval = 30;
            telemetryTransmissionInterval = 1800;
            telemetryEnabled = true;
            telemetryApiKey = "";
            liveUri = null;
            liveApiKey = "";
            liveEnabled = false;
            liveUpdateInterval = 4000;
            positioningUsesAccelerometer = true;
            positioningUsesGyro = false;
            positioningUsesCompass = false;
            positioningEidUpdatesEnabled = false;
            positioningGpsThreshold = 10;
            updateEnabled = false;
            nonSearchableCssClasses = null;
            searchSuggestions = null;
            sortSearchResultsByDistance = true;
            permissionCheckTrigger = PermissionCheckTrigger.ON_MAP_ENTER;
            geofencingWhitelist = new ArrayList<>();
            geofencingWhitelist.add(".*");
            geofencingAutoEnabledList = new ArrayList<>();
            defaultLanguage = null;
            supportedLanguages = new ArrayList<>();
            initialSearchBottomSheetState = BottomSheetState.HALF_EXPANDED;
            initialMapMode = MapMode.SEARCH;
            floorSwitcherState = FloorSwitcherState.VISIBLE;
            navigationUseRouteBearing = true;

            name = null;
            version = "1.0.0";
            baseId = "manual";
            navigationRetryCount = 5;
            apiKey = "";
            assetCalculatorUri = Uri.parse("https://calculator2.mapvendor.example/calculate/binary");
            settingsEnabled = true;
            externalLinks = new LinkedHashMap<>();
            developerOptions = 0;
            bluetoothAutoRecoveryEnabled = true;
            iBeaconUUID = null;
            searchEnabled = true;
            region = ServiceRegion.EU1;
            offlineBundleAsset = null;
            offlineBundleVersion = 0;
            downloadOfflineBundle = false;
            uninstallOfflineBundle = false;
            telemetryUserId = null;
            telemetryBackgroundPolicy = TelemetryBackgroundPolicy.ACTIVITY;
            mapLocationRequestGpsThreshold = 10;
            testBackgroundInstructions = false;
            testBackgroundService = false;
        }

        // Replaces the host part between the first two dots with the given region
        private static Uri replaceRegion(String region, Uri uri) {
            if (uri == null) {
                return null;
            }
            try {
                String uriString = uri.toString();
                int firstDotIndex = uriString.indexOf(".");
                int nextDotIndex = uriString.indexOf(".", firstDotIndex + 1);
                String region1 = uriString.substring(firstDotIndex, nextDotIndex + 1);
                String region2 = "." + region + ".";
                uriString = uriString.replace(region1, region2);
                return Uri.parse(uriString);
            } catch (StringIndexOutOfBoundsException e) {
                Monitor.e("Failed to replace region: " + region + ", " + uri);
            }
            return uri;
        }

        private static void setRegion(String region, Builder b) {
            b.positioningNddUri(replaceRegion(region, b.getPositioningNddUri()))
                    .positioningBeaconsUri(replaceRegion(region, b.getPositioningBeaconsUri()))
                    .positioningEidUri(replaceRegion(region, b.getPositioningEidUri()))
                    .routeDataUri(replaceRegion(region, b.getRouteDataUri()))
                    .mapDataUri(replaceRegion(region, b.getMapDataUri()))
                    .mapStyleUri(replaceRegion(region, b.getMapStyleUri()))
                    .offlineDataUri(replaceRegion(region, b.getOfflineDataUri()))
                    .metaDataUri(replaceRegion(region, b.getMetaDataUri()));
        }

        /**
         * Adds additional CSS classes that should "pass through" searches and selections.
         *
         * @return
         */
        public Builder addNonSelectableCssClass(String value) {
            this.nonSelectableCssClasses.add(value);
            return this;
        }

        /**
         * Sets the API Key.
         *
         * @param value API Key
         * @return This Builder
         */
        public Builder apiKey(String value) {
            this.apiKey = value;
            return this;
        }

        /**
         * Sets the Asset Calculator URL.
         *
         *
         * @param value
         * @return This Builder
         */
        public Builder assetCalculatorUrl(Uri value) {
            this.assetCalculatorUri = value;
            return this;
        }

        Builder baseId(String value) {
            this.baseId = value;
            return this;
        }

        /**
         * Set the automatic recovery mechanism on. If the application's ranging session with iBeacons
         * does not produce sensible data, Bluetooth is reset automatically and initiates another
         * session.
         *
         * @param value
         * @return
         */
        public Builder bluetoothAutoRecovery(boolean value) {
            this.bluetoothAutoRecoveryEnabled = value;
            return this;
        }

        /**
         * Builds the SdkConfig from the given attributes.
         *
         * @return The object being built
         */
        public SdkConfig build() {
            if(apiKey == null) {
                throw new IllegalArgumentException("Missing MapVendor API Key");
            } else if(downloadOfflineBundle && offlineBundleAsset != null) {
                throw new IllegalArgumentException("Cannot use installOfflineBundle() and downloadOfflineBundle() at the same time.");
            } else if(mapDataUri == null || mapStyleUri == null || mapRouteDataUri == null || positioningBeaconsUri == null || metaDataUri == null) {
                    throw new IllegalArgumentException("Invalid uri configuration. Consider using static factory SdkConfig.fromDefault() instead of default constructor new SdkConfig.Builder()");
            }

            setRegion(region, this);
            return new SdkConfig(this);
        }

        /**
         * Set default language code.
         *
         * @param code
         * @return This Builder
         */
        public Builder defaultLanguage(String code) {
            this.defaultLanguage = code;
            return this;
        }

        /**
         * Set developer options level
         *
         * @param level
         * @return This Builder
         */
        public Builder developerOptions(int level) {
            this.developerOptions = level;
            return this;
        }

        /**
         * Set option to download offline bundle package on runtime. Mutually
         * exclusive with 'download from local asset' (installOfflineBundle() method).
         * @return This Builder
         */
        public Builder downloadOfflineBundle(boolean enabled) {
            this.downloadOfflineBundle = enabled;
            return this;
        }

        /**
         * Visibility of the floor switcher control
         *
         * @param state
         * @return This Builder
         */
        public Builder floorSwitcherState(String state) {
            this.floorSwitcherState = state;
            return this;
        }

        /**
         * Set names of fences that are always reported as entered
         * @param fences
         * @return
         */
        public Builder geofencingAutoEnabledList(String... fences) {
            this.geofencingAutoEnabledList.clear();
            this.geofencingAutoEnabledList.addAll(Arrays.asList(fences));
            return this;
        }
        /**
         * Set names of fences that are allowed to report inside this application
         * @param fences
         * @return
         */
        public Builder geofencingWhitelist(String... fences) {
            this.geofencingWhitelist.clear();
            this.geofencingWhitelist.addAll(Arrays.asList(fences));
            return this;
        }

        String getApiKey() {
            return apiKey;
        }

        String getDefaultLanguage() {
            return defaultLanguage;
        }

        public int getDeveloperOptions() {
            return developerOptions;
        }

        HashMap<String, List<String>> getExternalLinks() {
            return externalLinks;
        }

        String getFloorSwitcherState() {
            return floorSwitcherState;
        }

        List<String> getGeofencingAutoEnabledList() {
            return geofencingAutoEnabledList;
        }

        List<String> getGeofencingWhitelist() {
            return geofencingWhitelist;
        }

        String getInitialMapMode() {
            return initialMapMode;
        }

        String getInitialSearchBottomSheetState() {
            return initialSearchBottomSheetState;
        }

        String getLiveApiKey() {
            return liveApiKey;
        }

        int getLiveUpdateInterval() {
            return liveUpdateInterval;
        }

        Uri getLiveUri() {
            return liveUri;
        }

        Uri getMapDataUri() {
            return mapDataUri;
        }

        String getMapDefaultStylePath() {
            return mapDefaultStylePath;
        }

        int getMapLocationRequestGpsThreshold() {
            return mapLocationRequestGpsThreshold;
        }

        Uri getMapStyleUri() {
            return mapStyleUri;
        }

        Uri getMetaDataUri() {
            return metaDataUri;
        }

        String getName() {
            return name;
        }

        int getNavigationDestinationThreshold() {
            return navigationDestinationThreshold;
        }

        int getNavigationRerouteThreshold() {
            return navigationRerouteThreshold;
        }

        int getNavigationRetryCount() {
            return navigationRetryCount;
        }

        boolean getNavigationUseRouteBearing() {
            return navigationUseRouteBearing;
        }

        String[] getNonSearchableCssClasses() {
            return nonSearchableCssClasses;
        }

        List<String> getNonSelectableCssClasses() {
            return nonSelectableCssClasses;
        }

        Uri getOfflineDataUri() {
            return offlineDataUri;
        }

        String getPermissionCheckTrigger() {
            return permissionCheckTrigger;
        }

        Uri getPositioningBeaconsUri() {
            return positioningBeaconsUri;
        }

        Uri getPositioningEidUri() {
            return positioningEidUri;
        }

        int getPositioningGpsThreshold() {
            return positioningGpsThreshold;
        }

        Uri getPositioningNddUri() {
            return positioningNddUri;
        }

        String getRegion() {
            return region;
        }

        Uri getRouteDataUri() {
            return mapRouteDataUri;
        }

        String getSearchSuggestions() {
            return searchSuggestions;
        }

        List<String> getSupportedLanguages() {
            return supportedLanguages;
        }

        String getTelemetryApiKey() {
            return telemetryApiKey;
        }

        String getTelemetryBeacons() {
            return telemetryBeacons;
        }

        String getTelemetryLocation() {
            return telemetryLocation;
        }

        int getTelemetryLocationInterval() {
            return telemetryLocationInterval;
        }

        int getTelemetryTransmissionInterval() {
            return telemetryTransmissionInterval;
        }

        Uri getTelemetryUri() {
            return telemetryUri;
        }

        boolean getTestBackgroundInstructions() {
            return testBackgroundInstructions;
        }

        boolean getTestBackgroundService() {
            return testBackgroundService;
        }

        boolean isLiveEnabled() {
            return liveEnabled;
        }

        boolean isPositioningEidUpdatesEnabled() {
            return positioningEidUpdatesEnabled;
        }

        boolean isPositioningUsesAccelerometer() {
            return positioningUsesAccelerometer;
        }

        boolean isPositioningUsesCompass() {
            return positioningUsesCompass;
        }

        boolean isPositioningUsesGyro() {
            return positioningUsesGyro;
        }

        boolean isTelemetryEnabled() {
            return telemetryEnabled;
        }

        double getViewLimitBoundsNELat() {
            return viewLimitBoundsNELat;
        }

        double getViewLimitBoundsNELon() {
            return viewLimitBoundsNELon;
        }

        double getViewLimitBoundsSWLat() {
            return viewLimitBoundsSWLat;
        }

        double getViewLimitBoundsSWLon() {
            return viewLimitBoundsSWLon;
        }

        double getViewLimitMaxZoom() {
            return viewLimitMaxZoom;
        }

        double getViewLimitMinZoom() {
            return viewLimitMinZoom;
        }

        double getViewPropertyBearing() {
            return viewPropertyBearing;
        }

        double getViewPropertyBoundsNELat() {
            return viewPropertyBoundsNELat;
        }

        double getViewPropertyBoundsNELon() {
            return viewPropertyBoundsNELon;
        }

        double getViewPropertyBoundsSWLat() {
            return viewPropertyBoundsSWLat;
        }

        double getViewPropertyBoundsSWLon() {
            return viewPropertyBoundsSWLon;
        }

        String getViewPropertyBuildingRef() {
            return viewPropertyBuildingRef;
        }

        int getViewPropertyLayerIndex() {
            return viewPropertyLayerIndex;
        }

        double getViewPropertyPitch() {
            return viewPropertyPitch;
        }

        /**
         * Set commonly used unique identifier for the beacons used in the application to scan from
         * received BLE broadcasts.
         *
         * @param uuid
         * @return This Builder
         */
        public Builder iBeaconUUID(UUID uuid) {
            this.iBeaconUUID = uuid;
            return this;
        }

        /**
         * Set initial mode of map
         *
         * @param mode
         * @return This Builder
         */
        public Builder initialMapMode(String mode) {
            this.initialMapMode = mode;
            return this;
        }

        /**
         * Set initial mode of the bottom sheet: collapsed,halfExpanded,expanded
         *
         * @param state
         * @return This Builder
         */
        public Builder initialSearchBottomSheetState(String state) {
            this.initialSearchBottomSheetState = state;
            return this;
        }

        /**
         * Set the offline bundle package included in the assets directory. Mutually
         * exclusive with 'download from web' (downloadOfflineBundle() method).
         * @param assetName
         * @return
         */
        public Builder installOfflineBundle(String assetName) {
            this.offlineBundleAsset = assetName;
            return this;
        }

        /**
         * Toggles the live update service.
         *
         * @param value
         * @return
         */
        public Builder liveEnabled(boolean value) {
            this.liveEnabled = value;
            return this;
        }

        /**
         * Sets Live API Key
         *
         * @param value
         * @return This Builder
         */
        public Builder liveApiKey(String value) {
            this.liveApiKey = value;
            return this;
        }

        /**
         * Set the interval to expire Live Info entries.
         *
         * @param value
         * @return This Builder
         */
        public Builder liveUpdateInterval(int value) {
            this.liveUpdateInterval = value;
            return this;
        }

        /**
         * Set the URI for the live update service.
         *
         * @param value
         * @return This Builder
         */
        public Builder liveUri(Uri value) {
            this.liveUri = value;
            return this;
        }

        /**
         * Sets where to read the map descriptor.
         *
         * @param value A valid URI to the map descriptor
         * @return This Builder
         */
        public Builder mapDataUri(Uri value) {
            this.mapDataUri = value;
            return this;
        }

        /**
         * Name of asset file for default map style.
         * @param value
         * @return
         */
        public Builder mapDefaultStylePath(String value) {
            this.mapDefaultStylePath = value;
            return this;
        }

        /**
         * The maximum horizontal accuracy of the GPS location in meters when location update is requested displaying dialog.
         *
         * @param value
         * @return
         */
        public Builder mapLocationRequestGpsThreshold(int value) {
            this.mapLocationRequestGpsThreshold = value;
            return this;
        }

        /**
         * Sets where the Mapbox hosts its styling descriptor json
         *
         * @param value A valid URI to the map style
         * @return This Builder
         */
        public Builder mapStyleUri(Uri value) {
            this.mapStyleUri = value;
            return this;
        }

        /**
         * If true, Indoor positioning will start automatically upon entering mapview.
         *
         * @param value
         * @return This Builder
         */
        public Builder mapUsesIndoorPositioning(boolean value) {
            this.mapUsesIndoorPositioning = value;
            return this;
        }

        /**
         * If true, Outdoor positioning will start automatically upon entering mapview.
         *
         * @param value
         * @return This Builder
         */
        public Builder mapUsesOutdoorPositioning(boolean value) {
            this.mapUsesOutdoorPositioning = value;
            return this;
        }

        /**
         * Sets the Url to meta data containing all needed meta information
         *
         * @param value A valid Uri to the meta data
         * @return This Builder
         */
        public Builder metaDataUri(Uri value) {
            this.metaDataUri = value;
            // Derive the buildings, pois and assets URIs
            String baseUri = metaDataUri.toString();
            if(!baseUri.endsWith(File.separator)) {
                baseUri = baseUri + File.separator;
            }
            this.metaDataBuildingUri = Uri.parse(baseUri + "buildings");
            this.metaDataPoisUri = Uri.parse(baseUri + "pois");
            this.metaDataAssetsUri = Uri.parse(baseUri + "assets");
            return this;
        }

        /**
         * Sets the name of the application to be used.
         *
         * @param value Name of the application
         * @return This Builder
         */
        public Builder name(String value) {
            this.name = value;
            return this;
        }

        /**
         * Sets the distance to the destination for which the routing will finish
         *
         * @param value The distance to the destination for which the routing will finish
         * @return This Builder
         */
        public Builder navigationDestinationThreshold(int value) {
            this.navigationDestinationThreshold = value;
            return this;
        }

        /**
         * How many meters user can travel out of route before reroute is calculated
         *
         * @param value
         * @return This Builder
         */
        public Builder navigationRerouteThreshold(int value) {
            this.navigationRerouteThreshold = value;
            return this;
        }

        /**
         * Sets the amount of times a routing may be retried, before an error is shown
         *
         * @param value Amount of retries
         * @return This Builder
         */
        public Builder navigationRetryCount(int value) {
            this.navigationRetryCount = value;
            return this;
        }

        /**
         * Option to use route line bearing instead of user location value
         *
         * @param value
         * @return This Builder
         */
        public Builder navigationUseRouteBearing(boolean value) {
            this.navigationUseRouteBearing = value;
            return this;
        }

        /**
         * List of non searchable object types
         * @param value
         * @return This Builder
         */
        public Builder nonSearchableCssClasses(String[] value) {
            this.nonSearchableCssClasses = value;
            return this;
        }

        /**
         * Set offline bundle version code
         *
         * @param offlineBundleVersion
         * @return This builder
         */
        public Builder offlineBundleVersion(int offlineBundleVersion) {
            this.offlineBundleVersion = offlineBundleVersion;
            return this;
        }

        /**
         * Sets where to read the data to manage offline support.
         *
         * @param value A valid URI to the offline data
         * @return This Builder
         */
        public Builder offlineDataUri(Uri value) {
            this.offlineDataUri = value;
            return this;
        }

        /**
         * Set option to trigger permission check. Use one of the PermissionCheckTrigger constants.
         *
         * @param trigger
         * @return This Builder
         */
        public Builder permissionCheckTrigger(String trigger) {
            this.permissionCheckTrigger = trigger;
            return this;
        }

        /**
         * Sets where to read the data to manage beacons for positioning.
         *
         * @param value A valid URI to the positioning data for Bluetooth beacons
         * @return This Builder
         */
        public Builder positioningBeaconsUri(Uri value) {
            this.positioningBeaconsUri = value;
            return this;
        }

        /**
         * Toggles EID updates for positioning.
         *
         * @param value
         * @return This Builder
         */
        public Builder positioningEidUpdatesEnabled(boolean value) {
            this.positioningEidUpdatesEnabled = value;
            return this;
        }

        /**
         * Sets where to read the EID data for positioning.
         *
         * @param value A valid URI to the EID positioning data
         * @return This Builder
         */
        public Builder positioningEidUri(Uri value) {
            this.positioningEidUri = value;
            return this;
        }

        /**
         * Sets the maximum allowed horizontal accuracy of the GPS location to be used
         *
         * @param value The maximum allowed horizontal accuracy of the GPS location to be used
         * @return This Builder
         */
        public Builder positioningGpsThreshold(int value) {
            this.positioningGpsThreshold = value;
            return this;
        }

        /**
         * Sets where to read the NDD data for positioning.
         *
         * @param value A valid URI to the NDD positioning data
         * @return This Builder
         */
        public Builder positioningNddUri(Uri value) {
            positioningNddUri = value;
            return this;
        }

        /**
         * If true, positioning can use the phone's accelerometer sensor to boost accuracy.
         *
         * @param value
         * @return This Builder
         */
        public Builder positioningUsesAccelerometer(boolean value) {
            this.positioningUsesAccelerometer = value;
            return this;
        }

        /**
         * If true, positioning can use the phone's compass sensor to boost accuracy.
         *
         * @param value
         * @return This Builder
         */
        public Builder positioningUsesCompass(boolean value) {
            this.positioningUsesCompass = value;
            return this;
        }

        /**
         * If true, positioning can use the phone's gyro sensor to boost accuracy.
         *
         * @param value
         * @return This Builder
         */
        public Builder positioningUsesGyro(boolean value) {
            this.positioningUsesGyro = value;
            return this;
        }

        /**
         * Add title-urls pair to be shown in the settings view footer.
         * @param title
         * @param urls
         * @return
         */
        public Builder putSettingsExternalLink(String title, List<String> urls) {
            externalLinks.put(title, urls);
            return this;
        }

        /**
         * Set the region to be used
         * <p>
         * Available values: see ServiceRegion
         * @param region
         * @return
         */
        public Builder region(String region) {
            this.region = region;
            return this;
        }

        /**
         * Sets where to read the data to find route information.
         *
         * @param value A valid URI to the route data access endpoint
         * @return This Builder
         */
        public Builder routeDataUri(Uri value) {
            this.mapRouteDataUri = value;
            return this;
        }

        /**
         * Toggles search feature enabled/disabled.
         *
         * @param enabled
         * @return This Builder
         */
        public Builder searchEnabled(boolean enabled) {
            this.searchEnabled = enabled;
            return this;
        }

        /**
         * If true, search results will be sorted by distance (if location available). Turn off, if units are big and distance comparisons are not so important.
         *
         * @param value
         * @return
         */
        public Builder searchSortResultsByDistance(boolean value) {
            this.sortSearchResultsByDistance = value;
            return this;
        }

        /**
         * List of search shortcuts.
         *
         * @param value
         * @return
         */
        public Builder searchSuggestions(JSONArray value) {
            this.searchSuggestions = value.toString();
            return this;
        }

        /**
         * Toggles settings view enabled/disabled
         *
         * @param enabled
         * @return This Builder
         */
        public Builder settingsEnabled(boolean enabled) {
            this.settingsEnabled = enabled;
            return this;
        }

        /**
         * Sets the language codes supported by the application.
         *
         * @param codes
         * @return
         */
        public Builder supportedLanguages(List<String> codes) {
            this.supportedLanguages = codes;
            return this;
        }

        /**
         * Sets telemetry Api Key
         *
         * @param value
         * @return This Builder
         */
        public Builder telemetryApiKey(String value) {
            this.telemetryApiKey = value;
            return this;
        }

        /**
         * Behavior on telemetry when app activities are in background but the process is running
         *
         * @param policy
         * @return This Builder
         */
        public Builder telemetryBackgroundPolicy(String policy) {
            this.telemetryBackgroundPolicy = policy;
            return this;
        }

        /**
         * Beacon scanning level for telemetry.
         *
         * @param value
         * @return This Builder
         */
        public Builder telemetryBeacons(String value) {
            this.telemetryBeacons = value;
            return this;
        }

        /**
         * Toggles the telemetry feature on/off.
         *
         * @param value
         * @return This Builder
         */
        public Builder telemetryEnabled(boolean value) {
            this.telemetryEnabled = value;
            return this;
        }

        /**
         * Location level for telemetry.
         *
         * @param value
         * @return This Builder
         */
        public Builder telemetryLocation(String value) {
            this.telemetryLocation = value;
            return this;
        }

        /**
         * Location sample interval for telemetry in seconds.
         *
         * @param value
         * @return This Builder
         */
        public Builder telemetryLocationInterval(int value) {
            this.telemetryLocationInterval = value;
            return this;
        }

        /**
         * Data transmission interval for telemetry in seconds.
         *
         * @param value
         * @return This Builder
         */
        public Builder telemetryTransmissionInterval(int value) {
            this.telemetryTransmissionInterval = value;
            return this;
        }

        /**
         * Sets where telemetry data is sent.
         *
         * @param value A valid URI to the Telemetry endpoint
         * @return This Builder
         */
        public Builder telemetryUri(Uri value) {
            this.telemetryUri = value;
            return this;
        }

        /**
         * Sets alternative user identity to be set to analytics metadata.
         * @param id
         * @return This Builder
         */
        public Builder telemetryUserId(String id) {
            this.telemetryUserId = id;
            return this;
        }

        /**
         * Sets whether a temporary instruction view set shown in the main activity
         *
         * @param enabled
         * @return This Builder
         */
        public Builder testBackgroundInstructions(boolean enabled) {
            this.testBackgroundInstructions = enabled;
            return this;
        }

        /**
         * Sets whether a temporary background activity is included in the sdk to enable reliable background handling
         *
         * @param enabled
         * @return This Builder
         */
        public Builder testBackgroundService(boolean enabled) {
            this.testBackgroundService = enabled;
            return this;
        }

        /**
         * Set option to uninstall the offline bundle package if the installed package has an older version code.
         *
         * @param enabled
         * @return This Builder
         */
        public Builder uninstallOfflineBundle(boolean enabled) {
            this.uninstallOfflineBundle = enabled;
            return this;
        }

        /**
         * Toggles the update feature.
         *
         * @param value
         * @return This Builder
         */
        public Builder updateEnabled(boolean value) {
            this.updateEnabled = value;
            return this;
        }

        boolean usesIndoorPositioning() {
            return mapUsesIndoorPositioning;
        }

        boolean usesOutdoorPositioning() {
            return mapUsesOutdoorPositioning;
        }

        /**
         * Sets the version of the application to be used.
         *
         * @param value Version of the application
         * @return This Builder
         */
        public Builder version(String value) {
            this.version = value;
            return this;
        }

        /**
         * Sets the maximum lat for the view limit range
         *
         * @param value A double that defines upper limit for Lat
         * @return This Builder
         */
        public Builder viewLimitBoundsNELat(double value) {
            this.viewLimitBoundsNELat = value;
            return this;
        }

        /**
         * Sets the upper limit for the auto configured view limit range
         *
         * @param value A double that defines upper limit for Lon
         * @return This Builder
         */
        public Builder viewLimitBoundsNELon(double value) {
            this.viewLimitBoundsNELon = value;
            return this;
        }

        /**
         * Sets the lower limit for the auto configured view limit range
         *
         * @param value A double that defines lower limit for Lat
         * @return This Builder
         */
        public Builder viewLimitBoundsSWLat(double value) {
            this.viewLimitBoundsSWLat = value;
            return this;
        }

        /**
         * Sets the lower limit for the auto configured view limit range
         *
         * @param value A double that defines lower limit for Lon
         * @return This Builder
         */
        public Builder viewLimitBoundsSWLon(double value) {
            this.viewLimitBoundsSWLon = value;
            return this;
        }

        /**
         * Sets the maximum zoom level to be used.
         *
         * @param value A double that defines the maximum zoom level to be used.
         * @return This Builder
         */
        public Builder viewLimitMaxZoom(double value) {
            this.viewLimitMaxZoom = value;
            return this;
        }

        /**
         * Sets the minimum zoom level to be used.
         *
         * @param value A double that defines the minimum zoom level to be used.
         * @return This Builder
         */
        public Builder viewLimitMinZoom(double value) {
            this.viewLimitMinZoom = value;
            return this;
        }

        /**
         * Sets the view bearing in deg to start with.
         * @param value The bearing, e.g. 58.0
         * @return This Builder
         */
        public Builder viewPropertyBearing(double value) {
            this.viewPropertyBearing = value;
            return this;
        }

        /**
         * Sets the north-east boundary latitude to start with.
         *
         * @param value The latitude, e.g. 25.1
         * @return This Builder
         */
        public Builder viewPropertyBoundsNELat(double value) {
            this.viewPropertyBoundsNELat = value;
            return this;
        }

        /**
         * Sets the north-east boundary longitude to start with.
         *
         * @param value The longitude, e.g. 25.15
         * @return This Builder
         */
        public Builder viewPropertyBoundsNELon(double value) {
            this.viewPropertyBoundsNELon = value;
            return this;
        }

        /**
         * Sets the south-west boundary latitude to start with.
         *
         * @param value The latitude, e.g. 25.1
         * @return This Builder
         */
        public Builder viewPropertyBoundsSWLat(double value) {
            this.viewPropertyBoundsSWLat = value;
            return this;
        }

        /**
         * Sets the south-west boundary longitude to start with.
         *
         * @param value The longitude, e.g. 25.15
         * @return This Builder
         */
        public Builder viewPropertyBoundsSWLon(double value) {
            this.viewPropertyBoundsSWLon = value;
            return this;
        }

        /**
         * Sets the building ref to start with. Defaults to 'no-building'.
         * @param value The ref, e.g. mybuilding_1
         * @return This Builder
         */
        public Builder viewPropertyBuildingRef(String value) {
            this.viewPropertyBuildingRef = value;
            return this;
        }

        /**
         * Sets the layer index to start with. Defaults to 0.
         *
         * @param value The index, e.g. 0
         * @return This Builder
         */
        public Builder viewPropertyLayerIndex(int value) {
            this.viewPropertyLayerIndex = value;
            return this;
        }

        /**
         * Sets the view tilt in deg to start with.
         * @param value The tilt, e.g. 58.0
         * @return This Builder
         */
        public Builder viewPropertyPitch(double value) {
            this.viewPropertyPitch = value;
            return this;
        }

        boolean downloadOfflineBundle() {
            return downloadOfflineBundle;
        }
    }
}
