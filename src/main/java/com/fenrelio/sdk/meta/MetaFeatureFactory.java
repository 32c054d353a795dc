/*
 * Turns GeoJSON-style feature objects into MetaFeature instances through interchangeable
 * MetaFeatureParser strategies. parseFeatures walks the "features" array of a collection and hands
 * each element to the chosen parser. When no parser is given, it falls back to the shared default
 * parser. The default parser also maps nested floor entries through parseFloors, and the beacon
 * parser adds iBeacon fields read from "properties". The Mapbox parser reads coordinates with the
 * Mapbox-specific helpers and keeps the raw JSON string, and every parser uses sentinels such as
 * Integer.MIN_VALUE for floor and -1 for coordinates when a value is absent.
 */
package com.fenrelio.sdk.meta;

import com.fenrelio.sdk.utils.GeoJsonHelper;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory class for creating {@link MetaFeature MetaFeatures}.
 */
public final class MetaFeatureFactory {
    /**
     * One instance shared by getDefaultParser and by parseFeatures whenever the caller passes a
     * null parser.
     */
    private static final MetaFeatureParser DEFAULT_PARSER = new DefaultFeatureParser();

    /**
     * Returns a new parser on each call; it reads the common fields with the standard
     * latitude/longitude helpers and adds asset tracking id, rssi1m, major and minor.
     */
    public static MetaFeatureParser createBeaconParser() {
        return new BeaconFeatureParser();
    }

    public static MetaFeatureParser createMapboxGeoJsonParser() {
        // The lambda implements MetaFeatureParser's single method; unlike the default parser it
        // stores the whole input as a JSON string and takes coordinates from the Mapbox GeoJSON
        // layout, defaulting to -1.
        return featureJson -> new MetaFeature.Builder()
                .id(GeoJsonHelper.getId(featureJson))
                .title(GeoJsonHelper.getTitle(featureJson))
                .building(GeoJsonHelper.getBuildingReference(featureJson))
                .floor(GeoJsonHelper.getFloor(featureJson, Integer.MIN_VALUE))
                .latitude(GeoJsonHelper.getLatitudeFromMapboxGeoJson(featureJson, -1))
                .longitude(GeoJsonHelper.getLongitudeFromMapboxGeoJson(featureJson, -1))
                .icon(GeoJsonHelper.getIconUrl(featureJson))
                .subtype(GeoJsonHelper.getSubType(featureJson))
                .tags(GeoJsonHelper.getTagsList(featureJson))
                .keywords(GeoJsonHelper.getKeywordList(featureJson))
                .hasArea(GeoJsonHelper.hasArea(featureJson))
                .localRef(GeoJsonHelper.getLocalRef(featureJson))
                .optional(GeoJsonHelper.getOptional(featureJson))
                .naturalOrientation(GeoJsonHelper.getNaturalOrientation(featureJson))
                .cssClass(GeoJsonHelper.getCssClass(featureJson))
                .json(featureJson.toString())
                .build();
    }

    public static MetaFeatureParser getDefaultParser() {
        return DEFAULT_PARSER;
    }

    /**
     * Delegates without a null check, so a null parser throws here; only parseFeatures substitutes
     * the default.
     */
    public static MetaFeature parseFeature(MetaFeatureParser parser, JSONObject featureJson) {
        return parser.parseFeature(featureJson);
    }

    public static ArrayList<MetaFeature> parseFeatures(MetaFeatureParser parser, JSONObject featuresJson) {
        ArrayList<MetaFeature> metaItems = new ArrayList<>();

        // A null collection or one without a "features" key yields an empty list rather than an
        // error.
        if (featuresJson == null || !featuresJson.has("features")) {
            return metaItems;
        }

        if (parser == null) {
            parser = DEFAULT_PARSER;
        }

        // Any JSONException, for example an array element that is not an object, discards the
        // features parsed so far and returns a new empty list, so the result is all or nothing.
        try {
            JSONArray jsonFeatures = featuresJson.getJSONArray("features");
            for (int i = 0; i < jsonFeatures.length(); i++) {
                MetaFeature metaItem = parseFeature(parser, jsonFeatures.getJSONObject(i));
                metaItems.add(metaItem);
            }
        } catch (JSONException e) {
            Monitor.e(e);
            return new ArrayList<>();
        }

        return metaItems;
    }

    /**
     * Maps each floor object to a lighter MetaFeature carrying title, floor, building, subtype,
     * tags, geometry and raw JSON. Returns null when there is no floors array, which the default
     * parser passes straight to the builder. An element that is not an object is skipped while the
     * rest are still parsed, so the list can be shorter than the input.
     */
    private static ArrayList<MetaFeature> parseFloors(JSONArray floors) {
        if (floors == null) {
            return null;
        }

        ArrayList<MetaFeature> _floors = new ArrayList<>();
        for (int i = 0; i < floors.length(); i++) {
            try {
                JSONObject floor = floors.getJSONObject(i);
                MetaFeature mappedFloor = new MetaFeature.Builder()
                        .title(GeoJsonHelper.getTitle(floor))
                        .floor(GeoJsonHelper.getFloor(floor, Integer.MIN_VALUE))
                        .building(GeoJsonHelper.getBuildingReference(floor))
                        .subtype(GeoJsonHelper.getSubType(floor))
                        .tags(GeoJsonHelper.getTagsList(floor))
                        .geometryJson(GeoJsonHelper.getGeometryJson(floor))
                        .json(floor.toString())
                        .build();
                _floors.add(mappedFloor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return _floors;
    }

    private MetaFeatureFactory() {}

    /**
     * Its helpers return fallbacks instead of throwing: an empty string for a missing asset
     * tracking id, -1 for a missing or non-numeric major or minor, and 0 for a missing rssi1m.
     */
    private static class BeaconFeatureParser implements MetaFeatureParser {
        private static String getAssetTrackingId(JSONObject feature) {
            try {
                return feature.getJSONObject("properties").getString("assetTrackingId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        private static int getMajor(JSONObject feature) {
            try {
                // major is stored as a string and trimmed before parsing, so " 12 " gives 12 while
                // "12a" falls through to -1.
                return Integer.parseInt(feature.getJSONObject("properties")
                        .getJSONObject("ibeaconData").getString("major").trim());
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            return -1;
        }

        private static int getMinor(JSONObject feature) {
            try {
                return Integer.parseInt(feature.getJSONObject("properties")
                        .getJSONObject("ibeaconData").getString("minor").trim());
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            return -1;
        }

        private static int getRssi1m(JSONObject feature) {
            try {
                return feature.getJSONObject("properties").getInt("rssi1m");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public MetaFeature parseFeature(JSONObject featureJson) {
            return new MetaFeature.Builder()
                    .id(GeoJsonHelper.getId(featureJson))
                    .title(GeoJsonHelper.getTitle(featureJson))
                    .building(GeoJsonHelper.getBuildingReference(featureJson))
                    .floor(GeoJsonHelper.getFloor(featureJson, Integer.MIN_VALUE))
                    .latitude(GeoJsonHelper.getLatitude(featureJson, -1))
                    .longitude(GeoJsonHelper.getLongitude(featureJson, -1))
                    .icon(GeoJsonHelper.getIconUrl(featureJson))
                    .subtype(GeoJsonHelper.getSubType(featureJson))
                    .tags(GeoJsonHelper.getTagsList(featureJson))
                    .keywords(GeoJsonHelper.getKeywordList(featureJson))
                    .hasArea(GeoJsonHelper.hasArea(featureJson))
                    .localRef(GeoJsonHelper.getLocalRef(featureJson))

                    // Implementation that should be unique to this parser
                    .assetTrackingId(getAssetTrackingId(featureJson))
                    .rssi1m(getRssi1m(featureJson))
                    .major(getMajor(featureJson))
                    .minor(getMinor(featureJson))
                    .build();
        }
    }

    /**
     * Besides the common fields it fills the floor index and name lists, geometry, description and
     * the nested floors list built by parseFloors.
     */
    private static class DefaultFeatureParser implements MetaFeatureParser {
        @Override
        public MetaFeature parseFeature(JSONObject featureJson) {
            return new MetaFeature.Builder()
                    .id(GeoJsonHelper.getId(featureJson))
                    .title(GeoJsonHelper.getTitle(featureJson))
                    .building(GeoJsonHelper.getBuildingReference(featureJson))
                    .floor(GeoJsonHelper.getFloor(featureJson, Integer.MIN_VALUE))
                    .latitude(GeoJsonHelper.getLatitude(featureJson, -1))
                    .longitude(GeoJsonHelper.getLongitude(featureJson, -1))
                    .icon(GeoJsonHelper.getIconUrl(featureJson))
                    .subtype(GeoJsonHelper.getSubType(featureJson))
                    .tags(GeoJsonHelper.getTagsList(featureJson))
                    .keywords(GeoJsonHelper.getKeywordList(featureJson))
                    .hasArea(GeoJsonHelper.hasArea(featureJson))
                    .localRef(GeoJsonHelper.getLocalRef(featureJson))
                    .floorIndexList(GeoJsonHelper.getFloorIndexList(featureJson))
                    .floorNameList(GeoJsonHelper.getFloorNameList(featureJson))
                    .naturalOrientation(GeoJsonHelper.getNaturalOrientation(featureJson))
                    .cssClass(GeoJsonHelper.getCssClass(featureJson))

                    .geometryJson(GeoJsonHelper.getGeometryJson(featureJson))
                    .description(GeoJsonHelper.getDescription(featureJson))
                    .floors(parseFloors(GeoJsonHelper.getFloors(featureJson)))
                    .build();
        }
    }
}
