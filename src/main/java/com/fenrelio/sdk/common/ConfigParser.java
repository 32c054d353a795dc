/*
 * Copies settings from a parsed config JSON into an SdkConfig.Builder, one service section at a
 * time. parseConfig hands each section under "services" to its own method, which usually applies a
 * "default" entry and then an "android" entry. Every read passes the builder's current value as
 * its fallback, so an absent key keeps what is already set, and the later "android" entry
 * overrides "default" key by key. A missing required key or a value that cannot be converted
 * raises JSONException, which leaves the builder holding whatever was applied before the failure.
 */
package com.fenrelio.sdk.common;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConfigParser is responsible to parse extra configuration from JSON and apply it to the SDK config builder.
 */
class ConfigParser {

    /**
     * Sections read with optJSONObject are skipped when absent or not objects. Sections guarded by
     * has() must be objects when present, or getJSONObject throws.
     */
    static void parseConfig(final JSONObject root, SdkConfig.Builder configBuilder) throws JSONException {
        JSONObject service = root.getJSONObject("services");
        if (service != null) {
            parseSmartMap(service.optJSONObject("smartmap"), configBuilder);
            parseTelemetry(service.optJSONObject("telemetry"), configBuilder);
            parseMetadata(service.optJSONObject("metadata"), configBuilder);
            parseOffline(service.optJSONObject("offline"), configBuilder);
            parseLive(service.optJSONObject("live"), configBuilder);
            parsePositioning(service.optJSONObject("positioning"), configBuilder);
            if (service.has("search")) {
                parseSearch(service.getJSONObject("search"), configBuilder);
            }
            if (service.has("settings")) {
                parseSettings(service.getJSONObject("settings"), configBuilder);
            }
            if (service.has("geofencing")) {
                parseGeofencing(service.getJSONObject("geofencing"), configBuilder);
            }
            if (service.has("permissions")) {
                parsePermissions(service.getJSONObject("permissions"), configBuilder);
            }
            if (service.has("background")) {
                parseBackground(service.getJSONObject("background"), configBuilder);
            }
            if (service.has("developer")) {
                parseDeveloper(service.getJSONObject("developer"), configBuilder);
            } else {
                // With no "developer" section the builder gets -2 instead of a bit mask. A
                // "developer" section without an "android" entry leaves the builder's developer
                // options untouched.
                configBuilder.developerOptions(-2);
            }
            if (service.has("region")) {
                // parseRegion gets the whole services object and reads "region" as a plain string
                // there, not as a nested section.
                parseRegion(service, configBuilder);
            }
        }
        // getBoolean throws when "update" is missing, and by then every section value has already
        // been written to the builder.
        configBuilder.updateEnabled(root.getBoolean("update"));
    }

    /**
     * The background, permissions and developer sections honour only their "android" entry, and
     * settings honours only "default".
     */
    private static void parseBackground(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseTestBackground(root, "android", builder);
        }
    }

    private static void parseGeofencing(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseGeofencingEntry(root, "default", builder);
            parseGeofencingEntry(root, "android", builder);
        }
    }

    private static void parseLive(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseLiveEntry(root, "default", builder);
            parseLiveEntry(root, "android", builder);
        }
    }

    private static void parseMetadata(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseMetaDataEntry(root, "default", builder);
            parseMetaDataEntry(root, "android", builder);
        }
    }

    private static void parsePermissions(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parsePermissionsEntry(root, "android", builder);
        }
    }

    private static void parseOffline(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseOfflineEntry(root, "default", builder);
            parseOfflineEntry(root, "android", builder);
        }
    }

    private static void parsePositioning(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parsePositioningEntry(root, "default", builder);
            parsePositioningEntry(root, "android", builder);
        }
    }

    private static void parseDeveloper(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseDeveloperOptions(root, "android", builder);
        }
    }

    private static void parseRegion(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        // Any value other than "eu", "sg" or "sg2" is ignored, and the builder keeps its region.
        String region = getString(root, "region", builder.getRegion());
        if (Objects.equals(region, "eu") || Objects.equals(region, "sg") || Objects.equals(region, "sg2")) {
            builder.region(region);
        }
    }

    private static void parseSearch(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseSearchEntry(root, "default", builder);
            parseSearchEntry(root, "android", builder);
        }
    }

    private static void parseTelemetry(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseTelemetryEntry(root, "default", builder);
            parseTelemetryEntry(root, "android", builder);
        }
    }

    /**
     * parseSettingsEntry uses optJSONObject, so a missing or non-object "default" entry is skipped
     * quietly.
     */
    private static void parseSettings(JSONObject root, SdkConfig.Builder builder) throws JSONException {
        parseSettingsEntry(root, "default", builder);
    }

    private static void parseSmartMap(final JSONObject root, SdkConfig.Builder builder) throws JSONException {
        if (root != null) {
            parseSmartMapEntry(root, "default", builder);
            parseSmartMapEntry(root, "android", builder);
        }
    }

    private static void parseGeofencingEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);

            // The current lists become arrays only to serve as fallbacks. A "whitelist" or
            // "autoEnabled" array replaces the list whole, so an "android" list does not merge
            // with a "default" one.
            List<String> whitelist = builder.getGeofencingWhitelist();
            String[] currentWhitelist = whitelist.toArray(new String[whitelist.size()]);
            builder.geofencingWhitelist(getStringArray(entry, "whitelist", currentWhitelist));

            List<String> autoEnabledList = builder.getGeofencingAutoEnabledList();
            String[] currentAutoEnabledList = autoEnabledList.toArray(new String[autoEnabledList.size()]);
            builder.geofencingAutoEnabledList(getStringArray(entry, "autoEnabled", currentAutoEnabledList));
        }
    }

    private static void parseLiveEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // Example: a default entry {"enabled": true, "interval": 30} followed by an android
            // entry {"enabled": false} leaves live disabled with the interval still at 30. The
            // android pass replaces only the keys it contains and falls back to the builder's
            // current values for the rest.
            builder.liveUri(getUri(entry, "liveURL", builder.getLiveUri()))
                    .liveApiKey(getString(entry, "liveApiKey", builder.getLiveApiKey()))
                    .liveEnabled(getBoolean(entry, "enabled", builder.isLiveEnabled()))
                    .liveUpdateInterval(getInt(entry, "interval", builder.getLiveUpdateInterval()));
        }
    }

    private static void parseMetaDataEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            builder.metaDataUri(getUri(entry, "metadataURL", builder.getMetaDataUri()));
        }
    }

    private static void parseOfflineEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // When "autoDownload" is absent, the builder's current setting is kept.
            builder.offlineDataUri(getUri(entry, "offlineDataURL", builder.getOfflineDataUri()))
                    .downloadOfflineBundle(getBoolean(entry, "autoDownload", builder.downloadOfflineBundle()));
        }
    }

    private static void parsePermissionsEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            builder.permissionCheckTrigger(getString(entry, "trigger", builder.getPermissionCheckTrigger()));
        }
    }

    private static void parsePositioningEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // Every positioning key is optional. The three URLs go through Uri.parse only when
            // present, so an absent one keeps the builder's current Uri.
            builder.positioningBeaconsUri(getUri(entry, "beaconsURL", builder.getPositioningBeaconsUri()))
                    .positioningNddUri(getUri(entry, "nddURL", builder.getPositioningNddUri()))
                    .positioningEidUri(getUri(entry, "eidURL", builder.getPositioningEidUri()))
                    .positioningUsesAccelerometer(getBoolean(entry, "useAccelerometer", builder.isPositioningUsesAccelerometer()))
                    .positioningUsesGyro(getBoolean(entry, "useGyro", builder.isPositioningUsesGyro()))
                    .positioningUsesCompass(getBoolean(entry, "useCompass", builder.isPositioningUsesCompass()))
                    .positioningGpsThreshold(getInt(entry, "gpsThresholdM", builder.getPositioningGpsThreshold()))
                    .positioningEidUpdatesEnabled(getBoolean(entry, "eidUpdatesEnabled", builder.isPositioningEidUpdatesEnabled()));
        }
    }

    private static void parseSearchEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // Search keys are checked with has() rather than read with fallbacks. A missing key
            // leaves the builder alone, and an android array of classes or suggestions replaces
            // the default one rather than adding to it.
            if (entry.has("searchSortResultsByDistance")) {
                builder.searchSortResultsByDistance(entry.getBoolean("searchSortResultsByDistance"));
            }
            if (entry.has("nonSearchableCssClasses")) {
                setNonSearchableCssClasses(entry, "nonSearchableCssClasses", builder);
            }
            if (entry.has("searchSuggestions")) {
                parseSearchSuggestions(entry, "searchSuggestions", builder);
            }
        }
    }

    private static void parseTelemetryEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            builder.telemetryUri(getUri(entry, "telemetryURL", builder.getTelemetryUri()))
                    .telemetryBeacons(getString(entry, "beacons", builder.getTelemetryBeacons()))
                    .telemetryLocation(getString(entry, "location", builder.getTelemetryLocation()))
                    .telemetryLocationInterval(getInt(entry, "locationIntervalS", builder.getTelemetryLocationInterval()))
                    .telemetryTransmissionInterval(getInt(entry, "transmissionIntervalS", builder.getTelemetryTransmissionInterval()))
                    .telemetryEnabled(getBoolean(entry, "enabled", builder.isTelemetryEnabled()))
                    .telemetryApiKey(getString(entry, "telemetryApiKey", builder.getTelemetryApiKey()));
        }
    }

    private static void parseSettingsEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        // Returns null for a missing or non-object entry, so the has() check the other entry
        // readers use is not needed here.
        JSONObject entry = root.optJSONObject(key);
        if (entry != null) {
            if (entry.has("enabled")) {
                builder.settingsEnabled(entry.getBoolean("enabled"));
            }
            if (entry.has("externalLinks")) {
                // "externalLinks" must be an array when present, or getJSONArray throws.
                parseExternalLinks(entry.getJSONArray("externalLinks"), builder);
            }
        }
    }

    private static void parseSmartMapEntry(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // View properties and limits are applied before the chained setters below. Either
            // section, when present, needs a full bounds object.
            parseViewProperties(entry, "viewProperties", builder);
            parseViewLimits(entry, "viewLimits", builder);
            // This appends, so classes from the default entry and the android entry both end up in
            // the builder. setNonSearchableCssClasses, by contrast, replaces.
            addNonSelectableCssClasses(entry, "nonSelectableCssClasses", builder);
            // bluedot may be null. The shared getters return their fallback for a null object, so
            // a missing "bluedot" keeps the indoor, outdoor and gpsThreshold values.
            JSONObject bluedot = entry.optJSONObject("bluedot");
            // The mapStyleUri argument is evaluated after mapDataUri and mapDefaultStylePath in
            // this chain have run, so it joins the values just set, or the current ones if the
            // entry omits them. They are joined with no separator, so "a/" and "b.json" give
            // "a/b.json". getList always returns a fresh list here because entry is non-null.
            builder.mapDataUri(getUri(entry, "mapDataURL", builder.getMapDataUri()))
                    .mapDefaultStylePath(getString(entry, "mapStylePath", builder.getMapDefaultStylePath()))
                    .mapStyleUri(Uri.parse(builder.getMapDataUri() + builder.getMapDefaultStylePath()))
                    .routeDataUri(getUri(entry, "routeDataURL", builder.getRouteDataUri()))
                    .navigationDestinationThreshold(getInt(entry, "navigationDestinationThresholdM", builder.getNavigationDestinationThreshold()))
                    .navigationRerouteThreshold(getInt(entry, "navigationRerouteThresholdM", builder.getNavigationRerouteThreshold()))
                    .mapUsesIndoorPositioning(getBoolean(bluedot, "indoor", builder.usesIndoorPositioning()))
                    .mapUsesOutdoorPositioning(getBoolean(bluedot, "outdoor", builder.usesOutdoorPositioning()))
                    .mapLocationRequestGpsThreshold(getInt(bluedot, "gpsThreshold", builder.getMapLocationRequestGpsThreshold()))
                    .defaultLanguage(getString(entry, "defaultLanguage", builder.getDefaultLanguage()))
                    .supportedLanguages(getList(entry, "supportedLanguages", builder.getSupportedLanguages()))
                    .initialSearchBottomSheetState(getString(entry, "initialSearchBottomSheetState", builder.getInitialSearchBottomSheetState()))
                    .floorSwitcherState(getString(entry, "floorSwitcherState", builder.getFloorSwitcherState()))
                    .navigationUseRouteBearing(getBoolean(entry, "navigationUseRouteBearing", builder.getNavigationUseRouteBearing()))
                    .initialMapMode(getString(entry, "initialMapMode", builder.getInitialMapMode()));
        }
    }

    private static void parseTestBackground(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // "test" must be an object when present, and each of its two flags keeps the builder's
            // value when absent.
            if (entry.has("test")) {
                JSONObject test = entry.getJSONObject("test");
                builder.testBackgroundInstructions(getBoolean(test, "instructions", builder.getTestBackgroundInstructions()));
                builder.testBackgroundService(getBoolean(test, "service", builder.getTestBackgroundService()));
            }
        }
    }

    private static void addNonSelectableCssClasses(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            // Each element is read with getString, and an element that cannot be read that way
            // throws part-way through, after earlier classes have been added.
            JSONArray links = root.getJSONArray(key);
            for (int i = 0; i < links.length(); i++) {
                builder.addNonSelectableCssClass(links.getString(i));
            }
        }
    }

    private static void parseSearchSuggestions(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        JSONArray arr = root.getJSONArray(key);
        // The JSONArray is handed over as is, with no check of its elements.
        builder.searchSuggestions(arr);
    }

    private static void parseViewLimits(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // When "viewLimits" is present, "bounds" with both "sw" and "ne" objects is required,
            // or getJSONObject throws before any limit is set. The zoom and lat/lng values stay
            // optional.
            JSONObject bounds = entry.getJSONObject("bounds");
            JSONObject sw = bounds.getJSONObject("sw");
            JSONObject ne = bounds.getJSONObject("ne");
            builder.viewLimitMaxZoom(getDouble(entry, "maxZoom", builder.getViewLimitMaxZoom()))
                    .viewLimitMinZoom(getDouble(entry, "minZoom", builder.getViewLimitMinZoom()))
                    .viewLimitBoundsSWLat(getDouble(sw, "lat", builder.getViewLimitBoundsSWLat()))
                    .viewLimitBoundsSWLon(getDouble(sw, "lng", builder.getViewLimitBoundsSWLon()))
                    .viewLimitBoundsNELat(getDouble(ne, "lat", builder.getViewLimitBoundsNELat()))
                    .viewLimitBoundsNELon(getDouble(ne, "lng", builder.getViewLimitBoundsNELon()));
        }
    }

    private static void parseViewProperties(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // Same rule as view limits: "bounds", "sw" and "ne" are required once "viewProperties"
            // exists. The other keys keep current values when absent.
            JSONObject bounds = entry.getJSONObject("bounds");
            JSONObject sw = bounds.getJSONObject("sw");
            JSONObject ne = bounds.getJSONObject("ne");
            builder.viewPropertyBearing(getDouble(entry, "bearing", builder.getViewPropertyBearing()))
                    .viewPropertyBuildingRef(getString(entry, "buildingRef", builder.getViewPropertyBuildingRef()))
                    .viewPropertyLayerIndex(getInt(entry, "layerIndex", builder.getViewPropertyLayerIndex()))
                    .viewPropertyPitch(getDouble(entry, "pitch", builder.getViewPropertyPitch()))
                    .viewPropertyBoundsSWLat(getDouble(sw, "lat", builder.getViewPropertyBoundsSWLat()))
                    .viewPropertyBoundsSWLon(getDouble(sw, "lng", builder.getViewPropertyBoundsSWLon()))
                    .viewPropertyBoundsNELat(getDouble(ne, "lat", builder.getViewPropertyBoundsNELat()))
                    .viewPropertyBoundsNELon(getDouble(ne, "lng", builder.getViewPropertyBoundsNELon()));
        }
    }

    private static void parseDeveloperOptions(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONObject entry = root.getJSONObject(key);
            // Unlike the other readers, these fallbacks are false rather than the builder's
            // current values. The mask is rebuilt from scratch, so a flag absent from the entry
            // ends up cleared.
            boolean enableDevMode = getBoolean(entry, "enabled", false);
            boolean monitor = getBoolean(entry, "monitor", false);
            boolean healthMonitor = getBoolean(entry, "healthMonitor", false);
            boolean persistentOfflineBundle = getBoolean(entry, "persistentOfflineBundle", false);
            boolean acceleratedCacheAgeing = getBoolean(entry, "acceleratedCacheAgeing", false);
            boolean beaconInfo = getBoolean(entry, "beaconInfo", false);
            boolean floatingSdkInfo = getBoolean(entry, "floatingSdkInfo", false);
            boolean stackTraces = getBoolean(entry, "stackTraces", false);
            boolean locationMonitor = getBoolean(entry, "locationMonitor", false);
            boolean bluetoothScannerFailureTest = getBoolean(entry, "bluetoothScannerFailureTest", false);
            boolean eidMonitor = getBoolean(entry, "eidMonitor", false);
            boolean nativeLogging = getBoolean(entry, "nativeLogging", false);
            boolean verboseFileLoader = getBoolean(entry, "verboseFileLoader", false);
            boolean strictOfflineBundleValidation = getBoolean(entry, "strictOfflineBundleValidation", false);
            boolean verboseMapAnimations = getBoolean(entry, "verboseMapAnimations", false);
            boolean verboseBluetoothServices = getBoolean(entry, "verboseBluetoothServices", false);

            // Each option is one bit; bit 0 is the developer mode switch itself
            int developerOptions = enableDevMode ? 1 : 0;
            if (monitor) {
                developerOptions = developerOptions | 0x2;
            }
            if (healthMonitor) {
                developerOptions = developerOptions | 0x4;
            }
            if (persistentOfflineBundle) {
                developerOptions = developerOptions | 0x8;
            }
            if (acceleratedCacheAgeing) {
                developerOptions = developerOptions | 0x10;
            }
            if (beaconInfo) {
                developerOptions = developerOptions | 0x20;
            }
            if (floatingSdkInfo) {
                developerOptions = developerOptions | 0x40;
            }
            if (stackTraces) {
                developerOptions = developerOptions | 0x80;
            }
            if (locationMonitor) {
                developerOptions = developerOptions | 0x100;
            }
            if (bluetoothScannerFailureTest) {
                developerOptions = developerOptions | 0x200;
            }
            if (eidMonitor) {
                developerOptions = developerOptions | 0x400;
            }
            if (nativeLogging) {
                developerOptions = developerOptions | 0x800;
            }
            if (verboseFileLoader) {
                developerOptions = developerOptions | 0x1000;
            }
            if (strictOfflineBundleValidation) {
                developerOptions = developerOptions | 0x2000;
            }
            if (verboseMapAnimations) {
                developerOptions = developerOptions | 0x4000;
            }
            if (verboseBluetoothServices) {
                developerOptions = developerOptions | 0x8000;
            }

            // Example: {"enabled": true, "monitor": true, "stackTraces": true} gives 0x1 | 0x2 |
            // 0x80 = 0x83, which is 131. An entry with only "monitor": true gives 2, since bit 0
            // stays clear.
            builder.developerOptions(developerOptions);
        }
    }

    private static void parseExternalLinks(final JSONArray externalLinks, SdkConfig.Builder builder) throws JSONException {
        for (int i = 0; i < externalLinks.length(); i++) {
            // Each element must be an object with "title", "link" and "type". If any of them is
            // missing, the loop throws and stops, with earlier links already added.
            JSONObject entry = externalLinks.getJSONObject(i);

            // Settings map strings
            List<String> linkInfo = new ArrayList<>();
            // The list order is fixed: the link sits at index 0 and the type at index 1.
            linkInfo.add(entry.getString("link"));
            linkInfo.add(entry.getString("type"));

            // Add link
            builder.putSettingsExternalLink(entry.getString("title"), linkInfo);
        }
    }

    private static void setNonSearchableCssClasses(final JSONObject root, final String key, SdkConfig.Builder builder) throws JSONException {
        if (root.has(key)) {
            JSONArray classes = root.getJSONArray(key);
            // The result array has exactly the JSON array's length. An empty JSON array still
            // replaces the classes with an empty array.
            String[] cssClasses = new String[classes.length()];
            for (int i = 0; i < classes.length(); i++) {
                cssClasses[i] = classes.getString(i);
            }
            builder.nonSearchableCssClasses(cssClasses);
        }
    }

    /**
     * Each shared getter returns the fallback when the object is null or lacks the key, which is
     * why section readers can pass optJSONObject results straight in. A present key holding an
     * unconvertible value throws JSONException.
     */
    private static Uri getUri(JSONObject root, String key, Uri defaultUri) throws JSONException {
        String uri;
        if (root != null && root.has(key)) {
            uri = root.getString(key);
        } else {
            return defaultUri;
        }
        // Uri.parse does not validate, so any string in the JSON is accepted as a Uri.
        return Uri.parse(uri);
    }

    private static String getString(JSONObject root, String key, String defaultValue) throws JSONException {
        if (root != null && root.has(key)) {
            return root.getString(key);
        } else {
            return defaultValue;
        }
    }

    private static String[] getStringArray(JSONObject root, String key, String[] defaultValue) throws JSONException {
        if (root != null && root.has(key)) {
            JSONArray arr = root.getJSONArray(key);
            String[] res = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                res[i] = arr.getString(i);
            }
            return res;
        }
        return defaultValue;
    }

    /**
     * With a non-null object the result is always a fresh ArrayList, even when the key is absent
     * and the fallback is copied. With a null object the fallback list itself is returned.
     */
    private static List getList(JSONObject root, String key, List<String> defaultValue) throws JSONException {
        if (root != null) {
            return new ArrayList(Arrays.asList(getStringArray(root, key, defaultValue.toArray(new String[0]))));
        } else {
            return defaultValue;
        }
    }

    private static boolean getBoolean(JSONObject root, String key, boolean defaultValue) throws JSONException {
        if (root != null && root.has(key)) {
            return root.getBoolean(key);
        } else {
            return defaultValue;
        }
    }

    private static int getInt(JSONObject root, String key, int defaultValue) throws JSONException {
        if (root != null && root.has(key)) {
            return root.getInt(key);
        } else {
            return defaultValue;
        }
    }

    private static double getDouble(JSONObject root, String key, double defaultValue) throws JSONException {
        if (root != null && root.has(key)) {
            return root.getDouble(key);
        } else {
            return defaultValue;
        }
    }
}
