package com.fenrelio.sdk.maps;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.fenrelio.sdk.utils.internal.Utils;

/**
 * This class represents a marker that can be added to the map.
 */

public final class Marker {

    /**
     * Property key set to true on every feature built by featureProperties, so marker features
     * carry a flag that other features do not. Package-private so the rest of this package reads
     * the same key.
     */
    static final String MARKER_IDENTIFIER = "isMarker";

    private final MarkerOptions options;
    private final Feature feature;

    private Marker(MarkerOptions options, Feature feature) {
        this.options = options;
        this.feature = feature;
    }

    /**
     * Creates a new marker.
     *
     * @param options marker options to set up the marker
     * @return new marker based on provided marker options
     */
    public static Marker create(MarkerOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("MarkerOptions cannot be null");
        }
        // Point.fromLngLat takes longitude first, the reverse of the coordinates(latitude,
        // longitude) order used by MarkerOptions.Builder.
        return new Marker(options, Feature.fromGeometry(Point.fromLngLat(options.getLongitude(), options.getLatitude()), featureProperties(options)));
    }

    /**
     * Every string passed to JsonPrimitive must be non-null. build() enforces this for image name,
     * title, id and buildingRef. localRef has no builder default, so it must be set before
     * create().
     */
    private static JsonObject featureProperties(MarkerOptions options) {
        JsonObject object = new JsonObject();
        object.add("iconImage", new JsonPrimitive(options.getImageName()));
        object.add("title", new JsonPrimitive(options.getTitle()));
        object.add("css_class", new JsonPrimitive(""));
        object.add("localRef", new JsonPrimitive(options.getLocalRef()));
        // The floor index is stored under the key "layerIndex".
        object.add("layerIndex", new JsonPrimitive(options.getFloorIndex()));
        object.add("buildingRef", new JsonPrimitive(options.getBuildingRef()));
        object.add("id", new JsonPrimitive(options.getId()));
        object.add(Marker.MARKER_IDENTIFIER, new JsonPrimitive(true));
        return object;
    }

    /**
     * Returns any optional extras data associated with this marker
     *
     * @return any additional information bundled as extras
     */
    public Bundle getExtras() {
        return options.getExtras();
    }

    /**
     * Returns the feature used internally for map representation.
     *
     * @return marker's internal feature
     */
    Feature getFeature() {
        return feature;
    }

    /**
     * Returns the id of this marker.
     *
     * @return marker id
     */
    public String getId() {
        return options.getId();
    }

    /**
     * Returns the reference identifier of this marker.
     *
     * @return reference identifier
     */
    public String getLocalRef() {
        return options.getLocalRef();
    }

    /**
     * Returns the options that created this marker.
     *
     * @return marker options
     */
    public MarkerOptions getMarkerOptions() {
        return options;
    }

    /**
     * Returns a string containing a concise, human-readable description of this object.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return Utils.toString(this, "opts=" + options);
    }
}
