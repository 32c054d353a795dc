/*
 * Static accessors that pull typed values out of GeoJSON features held as org.json JSONObjects.
 * Most lookups first check that getGeoJsonType is "Feature" or that getSubType names a building or
 * a beacon, then read a key from the properties object. Failures are absorbed instead of thrown:
 * depending on the method, the result is the empty string, a caller-supplied default, an empty
 * array or null. Coordinate readers use GeoJSON order, with index 0 for longitude and 1 for
 * latitude, and the Mapbox variants try several sources until one differs from the default.
 */
package com.fenrelio.sdk.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonHelper {

    /**
     * Returned by the string accessors when the type check fails or the key is absent.
     */
    private static final String EMPTY = "";

    private GeoJsonHelper() {}

    /**
     * Only beacon features are read for an asset tracking id; other subtypes get the empty string
     * without properties being read.
     */
    public static String getAssetTrackingId(JSONObject json ) {
        if (getSubType(json).equals("beacon")) {
            try {
                return json.getJSONObject("properties").getString("assetTrackingId");
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    public static String getBuildingReference(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getJSONObject("properties").getString("buildingRef");
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /**
     * properties.center holds JSON text, which is parsed again before coordinates[coordinate] is
     * read; a missing key, unparsable text or an out-of-range index returns the default.
     */
    public static double getCenter(JSONObject json, double defaultValue, int coordinate ) {
        try {
            String center = json.getJSONObject("properties").getString("center");
            return new JSONObject(center).getJSONArray("coordinates").getDouble(coordinate);
        }
        catch (JSONException exc) {}
        return defaultValue;
    }

    /**
     * Lookup order is properties.point.geometry.coordinates, then properties.point.coordinates;
     * the top-level geometry.coordinates is used only when properties has no point. A point
     * lacking both keys, or a feature without properties, yields the default.
     */
    public static double getCoordinate(JSONObject geoJson, double defaultValue, int coordinate ) {
        try {
            JSONObject properties = geoJson.getJSONObject("properties");
            if (geoJson.has("properties")) {
                if (properties.has("point")) {
                    JSONObject point = properties.getJSONObject("point");
                    if (point.has("geometry")) {
                        return Utils.toDouble(point.getJSONObject("geometry")
                                .getJSONArray("coordinates")
                                .getString(coordinate), defaultValue);
                    }
                    if (point.has("coordinates")) {
                        return Utils.toDouble(point.getJSONArray("coordinates")
                                .getString(coordinate), defaultValue);
                    }
                }
                else if (geoJson.has("geometry")) {
                    return Utils.toDouble(geoJson.getJSONObject("geometry")
                            .getJSONArray("coordinates").getString(coordinate),
                            defaultValue);
                }
            }
        }
        catch (JSONException exc) {}

        return defaultValue;
    }

    /**
     * Reads geometry.coordinates[coordinate] only for geometries whose type is absent or not
     * Polygon, such as a Point with a flat [longitude, latitude] pair. Polygon coordinates are
     * nested rings, so they return the default and the Mapbox readers go on to their other
     * sources.
     */
    public static double getCoordinateFromMapboxGeoJson(JSONObject geoJson, double defaultValue,
                                                        int coordinate ) {
        try {
            JSONObject geometryJson = geoJson.getJSONObject("geometry");

            if (!geometryJson.has("type")
                    || !geometryJson.getString("type")
                    .equals("Polygon")) {

                return Utils.toDouble(geometryJson.getJSONArray("coordinates")
                        .getString(coordinate), defaultValue);
            }
        }
        catch (JSONException exc) {}

        return defaultValue;
    }

    public static String getCssClass(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getJSONObject("properties").getString("css_class");
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    public static String getDescription(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getJSONObject("properties").getString("description");
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /**
     * A missing features key returns a new empty array, so callers can loop over the result
     * without a null check.
     */
    public static JSONArray getFeatures(JSONObject geoJson) {
        try {
            return geoJson.getJSONArray("features");
        }
        catch (JSONException exc) {
            exc.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Expects a geometry object whose coordinates are Polygon rings, such as the one built by
     * getPolygonJson, and returns the first position of the first ring. GeoJSON stores [longitude,
     * latitude], so index 1 becomes the LatLng latitude: [13.4, 52.5] gives latitude 52.5 and
     * longitude 13.4. Returns null when that nesting is absent.
     */
    public static LatLng getFirstLatLng(JSONObject geoJson) {
        try {
            JSONArray coordinates = geoJson
                    .getJSONArray("coordinates")
                    .getJSONArray(0).getJSONArray(0);

            return new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));

        }
        catch (JSONException exc) {
            exc.printStackTrace();
            return null;
        }
    }

    /**
     * Converts the layerIndex string from getFloor(JSONObject) with Utils.toInt. When layerIndex
     * is absent, that string is empty and is passed along with the default.
     */
    public static int getFloor(JSONObject json , int defaultValue) {
        return Utils.toInt(getFloor(json), defaultValue);
    }

    /* Only available for building features */
    public static int[] getFloorIndexList(JSONObject json ) {
        // Parses a comma-separated properties.floorIndexList, so "-1,0,1" gives {-1, 0, 1}. One
        // bad entry makes the whole result an empty array rather than a partial one. A missing key
        // becomes "", which splits into one empty token and fails, and " 1" with a leading space
        // also fails Integer.valueOf. null means the feature is not a building or has no
        // properties.
        if (getSubType(json).equals("building")) {
            try {
                String temp = json.getJSONObject("properties").optString("floorIndexList", EMPTY);
                String[] indexStrings = temp.split(",");
                int[] integers = new int[indexStrings.length];

                for (int i = 0; i < indexStrings.length; i++) {
                    try {
                        integers[i] = Integer.valueOf(indexStrings[i]);
                    }
                    catch (NumberFormatException exc) {
                        return new int[0];
                    }
                }
                return integers;
            }
            catch (JSONException exc) {
                return null;
            }
        }
        return null;
    }

    /* Only available for building features */
    public static String[] getFloorNameList(JSONObject json ) {
        // String.split keeps the single empty token for a missing key, so the result is {""}
        // rather than an empty array. It also drops trailing empty tokens, so "Ground,First,"
        // gives {"Ground", "First"}. null is returned for non-building features or missing
        // properties.
        if (getSubType(json).equals("building")) {
            try {
                return json.getJSONObject("properties").optString("floorNameList", EMPTY).split(",");
            }
            catch (JSONException exc) {
                return null;
            }
        }
        return null;
    }

    /**
     * null covers both a non-building feature and a building without a floors array.
     */
    public static JSONArray getFloors(JSONObject json ) {
        if (getSubType(json).equals("building")) {
            try {
                return json.getJSONObject("properties").getJSONArray("floors");
            }
            catch (JSONException exc) {
                return null;
            }
        }
        return null;
    }

    public static String getId(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getString("id");
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /**
     * Never null: getKeywords returns an empty array on any failure, so the list is then empty.
     */
    public static ArrayList<String> getKeywordList(JSONObject json ) {
        String[] keywords = getKeywords(json);
        ArrayList<String> keywordList = new ArrayList<String>();
        Collections.addAll(keywordList, keywords);

        return keywordList;
    }

    /**
     * Any JSON failure, including a missing properties object or keywords array, discards
     * everything read so far and yields an empty array.
     */
    public static String[] getKeywords(JSONObject json ) {
        try {
            JSONArray list = json.getJSONObject("properties").getJSONArray("keywords");

            String[] keywords = new String[list.length()];
            for (int i = 0; i < list.length(); i++) {
                keywords[i] = list.getString(i);
            }
            return keywords;
        }
        catch (JSONException exc) {}
        return new String[0];
    }

    public static double getLatitude(JSONObject geoJson, double defaultValue) {
        return getCoordinate(geoJson, defaultValue, 1);
    }

    /**
     * Reads the latitude from the geometry, falling back to the center, the point and finally
     * the properties coordinates while no value other than the default is found.
     */
    public static double getLatitudeFromMapboxGeoJson(JSONObject geoJson, double defaultValue) {
        double latitude = getCoordinateFromMapboxGeoJson(geoJson, defaultValue, 1);

        // Each later source is tried only while the value still equals the default, so a real
        // coordinate that happens to equal it counts as missing. With default 0.0 and a geometry
        // latitude of exactly 0.0, the center, point and properties coordinates are tried next.
        if (latitude == defaultValue) {
            latitude = getCenter(geoJson, defaultValue, 1);
        }
        if (latitude == defaultValue) {
            latitude = getPoint(geoJson, defaultValue, 1);
        }
        if (latitude == defaultValue) {
            latitude = getLatitude(geoJson, defaultValue);
        }

        return latitude;
    }

    public static String getLocalRef(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getJSONObject("properties")
                        .optString("localRef", EMPTY);
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    public static double getLongitude(JSONObject geoJson, double defaultValue) {
        return getCoordinate(geoJson, defaultValue, 0);
    }

    /**
     * Same chain as getLatitudeFromMapboxGeoJson with index 0: geometry, then center, point and
     * properties coordinates, each tried while the value still equals the default.
     */
    public static double getLongitudeFromMapboxGeoJson(JSONObject geoJson, double defaultValue) {
        double longitude = getCoordinateFromMapboxGeoJson(geoJson, defaultValue, 0);

        if (longitude == defaultValue) {
            longitude = getCenter(geoJson, defaultValue, 0);
        }
        if (longitude == defaultValue) {
            longitude = getPoint(geoJson, defaultValue, 0);
        }
        if (longitude == defaultValue) {
            longitude = getLongitude(geoJson, defaultValue);
        }

        return longitude;
    }

    /**
     * Yields 0.0 for non-building features, for missing properties, and for an absent or
     * non-numeric naturalOrientation, so these cases look the same as a stored zero.
     */
    public static double getNaturalOrientation(JSONObject json ) {
        if (getSubType(json).equals("building")) {
            try {
                return json.getJSONObject("properties")
                        .optDouble("naturalOrientation", 0.0);
            }
            catch (JSONException exc) {}
        }
        return 0.0;
    }

    public static String getOptional(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getJSONObject("properties")
                        .optString("optional", EMPTY);
            }
            catch (JSONException exc) {}
        }
        return EMPTY;
    }

    /**
     * Same parsing as getCenter but from properties.point, whose string is parsed as JSON before
     * coordinates[coordinate] is read. getCoordinate reads the same key as an object instead, so
     * each handles a different storage form.
     */
    public static double getPoint(JSONObject json, double defaultValue, int coordinate ) {
        try {
            String point = json.getJSONObject("properties").getString("point");
            return new JSONObject(point).getJSONArray("coordinates").getDouble(coordinate);
        }
        catch (JSONException exc) {}
        return defaultValue;
    }

    /**
     * Scans features for the first one whose id equals metaFeature.getId() and returns a new
     * object holding type Polygon and that feature's coordinates. A Polygon geometry takes
     * precedence; otherwise properties.area is used if its type is Polygon, and if it is not, the
     * scan continues with later features.
     */
    public static JSONObject getPolygonJson(MetaFeature metaFeature, JSONObject json) {

        if (json.has("features")) {
            try {
                JSONArray featuresJson = json.getJSONArray("features");
                for (int i = 0; i < featuresJson.length(); i++) {
                    JSONObject featureJson = featuresJson.getJSONObject(i);

                    if (featureJson.has("id")
                            && featureJson.getString("id")
                            .equals(metaFeature.getId())) {

                        if (featureJson.has("geometry")
                                && featureJson.getJSONObject("geometry")
                                .optString("type", "invalid")
                                .equals("Polygon")) {
                            JSONObject areaJson = new JSONObject();
                            areaJson.put("type", "Polygon");
                            areaJson.put("coordinates", featureJson.getJSONObject("geometry")
                                    .getJSONArray("coordinates"));

                            return areaJson;
                        }
                        else {
                            // A matching feature without properties.area throws here. That ends
                            // the whole scan in the catch and returns null, even if a later
                            // feature would match.
                            JSONObject areaJson = featureJson.getJSONObject("properties").getJSONObject("area");
                            if (areaJson.getString("type").equals("Polygon")) {
                                JSONObject polygonJson = new JSONObject();
                                polygonJson.put("type", "Polygon");
                                polygonJson.put("coordinates", areaJson.getJSONArray("coordinates"));

                                return polygonJson;
                            }
                        }
                    }
                }
            }
            catch (JSONException exc) {}
        }
        // null when json has no features, when no matching feature has a Polygon, or when any
        // lookup throws.
        return null;
    }

    /**
     * Building and floor features use their top-level geometry; every other subtype, including the
     * empty subtype of a non-Feature, uses properties.area. Either way the object is returned
     * serialized with toString, or as the empty string when absent.
     */
    public static String getGeometryJson(JSONObject feature ) {
        if (getSubType(feature).equals("building")
                || getSubType(feature).equals("floor")) {

            if (feature.has("geometry")) {
                try {
                    return feature.getJSONObject("geometry").toString();
                }
                catch (JSONException exc) {
                    return EMPTY;
                }
            }
        }
        else {
            try {
                return feature.getJSONObject("properties").getJSONObject("area").toString();
            }
            catch (JSONException exc) {}
        }
        return EMPTY;
    }
    /**
     * optString returns the empty string when layerIndex is absent and returns a non-string value
     * such as a number in its string form.
     */
    public static String getFloor(JSONObject json ) {
        try {
            return json.getJSONObject("properties").optString("layerIndex");
        }
        catch (JSONException exc) {
            return EMPTY;
        }
    }

    /**
     * Every Feature check in this class goes through here; a missing type gives the empty string,
     * which fails those checks.
     */
    public static String getGeoJsonType(JSONObject json ) {
        try {
            return json.getString("type");
        }
        catch (JSONException exc) {
            return EMPTY;
        }
    }

    public static String getIconUrl(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getJSONObject("properties").getString("iconURL");
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /**
     * The building, floor and beacon checks rely on this. Non-Features and features without
     * subType get the empty string, so those checks fail without an error.
     */
    public static String getSubType(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getJSONObject("properties").getString("subType");
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /**
     * Same contract as getKeywords but for properties.tags: an empty array, never null, on any
     * failure.
     */
    public static String[] getTags(JSONObject json ) {
        try {
            JSONArray tagsJson = json.getJSONObject("properties")
                    .getJSONArray("tags");

            String[] tags = new String[tagsJson.length()];

            for (int i = 0; i < tagsJson.length(); i++) {
                tags[i] = tagsJson.getString(i);
            }
            return tags;
        }
        catch (JSONException exc) {
            return new String[0];
        }
    }

    public static ArrayList<String> getTagsList(JSONObject json ) {
        String[] strings = getTags(json);
        ArrayList<String> tags = new ArrayList<>();
        Collections.addAll(tags, strings);
        return tags;
    }

    public static String getTitle(JSONObject json ) {
        if (getGeoJsonType(json).equals("Feature")) {
            try {
                return json.getJSONObject("properties").getString("title");
            }
            catch (JSONException exc) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /**
     * True only for a Feature whose properties has an area key; the value itself is not inspected.
     */
    public static boolean hasArea(JSONObject geoJson) {
        if (getGeoJsonType(geoJson).equals("Feature")) {
            try {
                return geoJson.getJSONObject("properties").has("area");
            }
            catch (JSONException exc) {}
        }
        return false;
    }
}
