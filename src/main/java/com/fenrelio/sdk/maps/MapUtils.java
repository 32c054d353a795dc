package com.fenrelio.sdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.directions.Route;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaFeatureFactory;
import com.fenrelio.sdk.meta.MetaFeatureParser;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class MapUtils contains utilities for manipulating Fenrelio maps.
 */
public class MapUtils {

    /**
     * The constructor is private so that MapUtils cannot be instantiated.
     */
    private MapUtils() { }

    /**
     * Animates camera, increases bearing step by step
     *
     * @param map FenrelioMap instance
     * @param latLng animate towards this position
     */
    public static void animateCameraWithIncreasingBearing(FenrelioMap map, LatLng latLng) {
        // Does nothing for a null position. Each call adds 5 degrees to the current bearing and
        // sets tilt 45 over 1000 ms. For example, bearing 350 becomes 355, so repeated calls
        // rotate the view step by step.
        if (latLng != null) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(latLng)
                    .tilt(45)
                    .bearing(map.getMapboxMap().getCameraPosition().bearing + 5)
                    .build();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);

            map.animateCamera(cameraUpdate, 1000);
        }
    }

    /**
     * Determine if there's layer with id currently in map's style.
     *
     * @param map a reference to the FenrelioMap
     * @param layerId the id of the layer to look
     * @return true, if there's a layer with id, false otherwise
     */
    public static boolean containsLayer(FenrelioMap map, String layerId) {
        // Returns false while the map, its Mapbox map or its style is not yet available. Layers
        // are matched by exact id.
        if (map != null && map.getMapboxMap() != null) {
            Style style = map.getMapboxMap().getStyle();

            if (style != null) {
                for (Layer layer : style.getLayers()) {
                    if (layer.getId().equals(layerId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Determine if there's source with id currently in map's style.
     *
     * @param map a reference to the FenrelioMap
     * @param sourceId the id of the source to look
     * @return true, if there's a source with id, false otherwise
     */
    public static boolean containsSource(FenrelioMap map, String sourceId) {
        // Returns false while the map, its Mapbox map or its style is not yet available. Sources
        // are matched by exact id.
        if (map != null && map.getMapboxMap() != null) {
            Style style = map.getMapboxMap().getStyle();

            if (style != null) {
                for (Source source : style.getSources()) {
                    if (source.getId().equals(sourceId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Calculates the direction from one location to another.
     *
     * @param from the starting location
     * @param to the ending location
     * @return the direction from one location to another in degrees
     */
    public static double courseToLocation(Location from, Location to) {
        // Location data is filled from latitude and longitude only when it is empty. Existing data
        // is kept, so getCoordinates below always has something to read.
        if (LocationBridge.getInstance().getLocationData(from).length == 0) {
            LocationBridge.getInstance().setLocationData(from, LocationBridge.getInstance()
                    .encodeCoordinates(from.getLatitude(), from.getLongitude()));
        }

        if (LocationBridge.getInstance().getLocationData(to).length == 0) {
            LocationBridge.getInstance().setLocationData(to, LocationBridge.getInstance()
                    .encodeCoordinates(to.getLatitude(), to.getLongitude()));
        }

        // Index 0 is latitude and index 1 is longitude, the order passed to encodeCoordinates.
        // Both are converted to radians for the trigonometry.
        double[] coordinates = LocationBridge.getInstance().getCoordinates(from);
        double lat1 = Math.toRadians(coordinates[0]);
        double lng1 = Math.toRadians(coordinates[1]);
        coordinates = LocationBridge.getInstance().getCoordinates(to);
        double lat2 = Math.toRadians(coordinates[0]);
        double lng2 = Math.toRadians(coordinates[1]);

        // Initial great-circle bearing. The result is in degrees from -180 to 180, with 0 meaning
        // north. For example, two points on the equator with the target further east give y > 0
        // and x = 0, so the result is 90.
        double y = Math.sin(lng2 - lng1) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2)
                * Math.cos(lng2 - lng1);

        // Computes the arctangent of y / x
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Creates a FillExtrusionLayer on the "blueprint" source with a layer id generated from
     * the given tags.
     *
     * @param fillOpacity the fill opacity value (0 to 1) for fill extrusion layer
     * @param fillColor the fill color for fill extrusion layer
     * @param tags tags used for the layer id
     * @return the newly created fillExtrusionLayer
     */
    public static FillExtrusionLayer createFillExtrusionLayer(float fillOpacity, int fillColor,
            String... tags) {
        // Builds an id such as "extrusion-layer-tags-a-b" for tags "a", "b". The same tags in the
        // same order give the same id, which getFillExtrusionAnnotation relies on.
        String layerId = generateLayerId("extrusion", tags);

        return createFillExtrusionLayer(layerId, "blueprint", fillOpacity, fillColor,
                17, 0f, 18, 1f);
    }

    /**
     * Moves the map's camera to center the route to its view.
     *
     * @param map FenrelioMap instance
     * @param route the route to fit to map
     * @param padding left, right, top and bottom padding in pixels
     * @param rotateWithLocation If true, try to put user's heading direction towards
     * destination
     */
    public static void fitMapToRoute(FenrelioMap map, Route route, int padding,
            boolean rotateWithLocation) {

        // Does nothing until the Mapbox map exists.
        if (map == null || map.getMapboxMap() == null) {
            return;
        }

        // The bounds cover every coordinate of every route step.
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;

        for (RouteStep step : route.getSteps()) {

            for (LatLng coordinate : step.getCoordinates()) {
                double lat = coordinate.getLatitude();
                double lng = coordinate.getLongitude();

                if (lat < minLat) {
                    minLat = lat;
                }

                if (lat > maxLat) {
                    maxLat = lat;
                }

                if (lng < minLng) {
                    minLng = lng;
                }

                if (lng > maxLng) {
                    maxLng = lng;
                }
            }
        }

        // If the bounds cannot be built, the exception is logged and the camera does not move.
        try {
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(new LatLng(maxLat, maxLng))
                    .include(new LatLng(minLat, minLng))
                    .build();

            // Rotation is used only when a user location is known and the caller asks for it. The
            // camera bearing becomes the course from the user to the destination, with tilt 0.
            // Both branches ease over 2500 ms.
            if (LocationServices.getLocationProvider().getUserLocation() != null
                    && rotateWithLocation) {
                Location userLocation = LocationServices.getLocationProvider().getUserLocation();

                double direction = MapUtils.courseToLocation(userLocation, route.getDestination());

                map.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, direction, 0, padding),
                        2500);
            } else {
                map.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), 2500);
            }
        } catch (InvalidLatLngBoundsException invalidBounds) {
            invalidBounds.printStackTrace();
        }
    }

    /**
     * Generates the layer id for a layer according to the given prefix and tags.
     *
     * @param prefix the prefix of the layer id
     * @param tags tags for the layer id
     * @return generated string for layer id
     */
    private static String generateLayerId(String prefix, String... tags) {
        // With no tags the id is just "extrusion-layer-tags". Tag order changes the id.
        String layerId = prefix + "-layer-tags";

        for (String tag : tags) {
            layerId += "-" + tag;
        }

        return layerId;
    }

    /**
     * Finds all tags existing in the model data.
     *
     * @param map FenrelioMap instance
     * @return all existing tags
     */
    public static List<String> getAllTags(FenrelioMap map) {
        List<String> existingTags = new ArrayList<>();

        if (map != null && map.getMapboxMap() != null) {
            Style style = map.getMapboxMap().getStyle();

            if (style != null) {
                // Searches the "blueprint" source layer of the "blueprint" source, so features
                // that are not rendered are included. Only features with both tags and localRef
                // contribute.
                Source source = style.getSource("blueprint");

                if (source instanceof VectorSource) {
                    List<Feature> features = ((VectorSource) source)
                            .querySourceFeatures(new String[]{"blueprint"}, null);

                    for (Feature feature : features) {
                        if (feature.hasProperty("tags")
                                && feature.hasProperty("localRef")) {
                            // The tags property is a JSON-array string. Brackets and quotes are
                            // stripped, then the text is split on commas; for example
                            // ["cafe","shop"] gives cafe and shop. Whitespace is not trimmed, and
                            // duplicates are added only once.
                            String[] tags = feature.getStringProperty("tags")
                                    .replace("[", "")
                                    .replace("]", "")
                                    .replace("\"", "")
                                    .split(",");

                            for (String tag : tags) {
                                if (!existingTags.contains(tag)) {
                                    existingTags.add(tag);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Case-insensitive sort: "b", "A", "c" become "A", "b", "c".
        Collections.sort(existingTags, String.CASE_INSENSITIVE_ORDER);
        return existingTags;
    }

    /**
     * Finds a FenrelioAnnotation that has FenrelioLayerOptions with Layer field that has a layer
     * id equal to the given one.
     *
     * @param map FenrelioMap instance
     * @param layerId the layer id
     * @return FenrelioAnnotation exists or null
     */
    private static FenrelioAnnotation getAnnotation(FenrelioMap map, String layerId) {
        // Annotations are scanned only when the layer exists in the current style. The first
        // annotation whose FenrelioLayerOptions layer has this exact id is returned.
        boolean exists = containsLayer(map, layerId);

        if (exists) {
            for (FenrelioAnnotation annotation : map.getAnnotations()) {
                if (annotation.getOptions().getMapboxOptions() instanceof FenrelioLayerOptions) {
                    FenrelioLayerOptions options = (FenrelioLayerOptions) annotation.getOptions()
                            .getMapboxOptions();

                    if (options.getLayer() != null
                            && options.getLayer().getId().compareTo(layerId) == 0) {
                        return annotation;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Given a JSON string describing a multipolygon from one of the building data, returns the
     * bounding box around it.
     *
     * @param geometry JSON string to use for finding bounding box
     * @return the generated bounding box, or null
     */
    public static LatLngBounds getBoundingBox(String geometry) {
        // Reads only the first ring of the first polygon, so further polygons and holes are
        // ignored. Returns null for any other geometry type or for malformed JSON.
        try {
            JSONObject polygonObject = new JSONObject(geometry);

            if (polygonObject.has("type")
                    && polygonObject.getString("type").equals("MultiPolygon")) {

                JSONArray coordinates = polygonObject.getJSONArray("coordinates")
                        .getJSONArray(0).getJSONArray(0);

                double minLat = Double.MAX_VALUE;
                double maxLat = -Double.MAX_VALUE;
                double minLng = Double.MAX_VALUE;
                double maxLng = -Double.MAX_VALUE;

                for (int i = 0; i < coordinates.length(); i++) {
                    JSONArray coordinate = coordinates.getJSONArray(i);
                    // GeoJSON positions are ordered longitude, latitude.
                    double lat = coordinate.getDouble(1);
                    double lng = coordinate.getDouble(0);

                    if (lat < minLat) {
                        minLat = lat;
                    }

                    if (lat > maxLat) {
                        maxLat = lat;
                    }

                    if (lng < minLng) {
                        minLng = lng;
                    }

                    if (lng > maxLng) {
                        maxLng = lng;
                    }
                }

                return new LatLngBounds.Builder()
                        .include(new LatLng(maxLat, maxLng))
                        .include(new LatLng(minLat, minLng))
                        .build();
            }
        } catch (JSONException jsonException) {
            // Invalid geometry results in null
        }

        return null;
    }

    /**
     * Obtain the building ref associated with a given map location.
     *
     * @param map FenrelioMap instance
     * @param latLng the position of the screen point to query file for
     * @param fallback the value returned if the coordinates are not inside any of the buildings.
     * @return the building ref code if Feature was hit
     */
    public static String getBuildingRef(FenrelioMap map, LatLng latLng, String fallback) {

        if (map == null || map.getMapboxMap() == null) {
            return fallback;
        }

        // Only rendered features of the "building_outline" layer under the screen point are
        // checked. The first one carrying buildingRef wins.
        PointF pointF = map.getMapboxMap().getProjection().toScreenLocation(latLng);
        List<Feature> features = map.getMapboxMap().queryRenderedFeatures(pointF, "building_outline");

        for (Feature feature : features) {
            if (feature.hasProperty("buildingRef")) {
                return feature.getStringProperty("buildingRef");
            }
        }

        return fallback;
    }

    /**
     * Provides a reference to a Feature object corresponding to a position on the map.
     *
     * @param map FenrelioMap instance
     * @param latLng the position on the screen to query the file for
     * @return a Feature at the given position, or null
     */
    public static Feature getFeature(FenrelioMap map, LatLng latLng) {
        if (map != null && map.getMapboxMap() != null) {
            PointF pointF = map.getMapboxMap().getProjection().toScreenLocation(latLng);

            // Queries every rendered layer at the point and returns the first feature that has
            // localRef.
            List<Feature> features = map.getMapboxMap().queryRenderedFeatures(pointF);

            for (Feature feature : features) {
                if (feature.hasProperty("localRef")) {
                    return feature;
                }
            }
        }

        return null;
    }

    /**
     * Finds a list of features that have the given tags and localRef properties. They do not
     * have to be rendered. Instead, features are returned from a search against the
     * "blueprint" source.
     *
     * @param map FenrelioMap instance
     * @param tags existing tags for filtering which kind of features to display
     * @return a list of features matching the filters
     */
    private static List<Feature> getFeaturesWithTag(FenrelioMap map, String... tags) {
        // Each tag becomes the test property "tags.<tag>" == 1. A feature matches when any tag
        // matches and it also has localRef. Returns an empty list while the map, style or source
        // is unavailable.
        if (map != null && map.getMapboxMap() != null) {
            Style style = map.getMapboxMap().getStyle();

            if (style != null) {
                Source source = style.getSource("blueprint");

                if (source instanceof VectorSource) {
                    VectorSource vectorSource = (VectorSource) source;
                    List<Feature> renderedFeatures;
                    Expression[] tagFilter = new Expression[tags.length];

                    for (int i = 0; i < tags.length; i++) {
                        tagFilter[i] = (Expression.eq(Expression.get("tags." + tags[i]), 1));
                    }

                    Expression anyTagExpression = Expression.any(tagFilter);
                    Expression hasLocalRefExpression = Expression.has("localRef");

                    renderedFeatures = vectorSource.querySourceFeatures(new String[]{"blueprint"},
                            Expression.all(anyTagExpression, hasLocalRefExpression));

                    return renderedFeatures;
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * Finds an existing FillExtrusionAnnotation by providing data filters.
     *
     * @param map FenrelioMap instance
     * @param filterTags tags for identifying the annotation
     * @return FillExtrusionAnnotation with given id exists or null
     */
    @Deprecated
    public static FenrelioAnnotation getFillExtrusionAnnotation(FenrelioMap map,
            String... filterTags) {
        if (map != null && map.getMapboxMap() != null) {
            // Uses the same id format as createFillExtrusionLayer(float, int, String...), so it
            // finds a layer created with the same tags in the same order.
            String layerId = generateLayerId("extrusion", filterTags);
            return getAnnotation(map, layerId);
        }

        return null;
    }

    /**
     * Returns the first feature occurrence.
     *
     * @param map FenrelioMap instance
     * @param tags existing tags for filtering which kind of features to display
     * @return feature first occurrence matching the filters
     */
    private static Feature getFirstOccurrence(FenrelioMap map, String... tags) {
        List<Feature> features = getFeaturesWithTag(map, tags);

        if (!features.isEmpty()) {
            return features.get(0);
        }

        return null;
    }

    /**
     * Obtain the layerIndex associated with a given (rendered) map coordinate.
     *
     * @param map FenrelioMap instance
     * @param latLng the position of the screen point to query file for
     * @param fallback the value returned if the coordinates are not on any layer.
     * @return the layerIndex as an int where possible, the fallback otherwise.
     */
    public static int getLevelIndex(FenrelioMap map, LatLng latLng, int fallback) {
        // Only the rendered "Floor" layer is queried. A fractional layerIndex is truncated by
        // intValue.
        if (map != null && map.getMapboxMap() != null) {
            PointF pointF = map.getMapboxMap().getProjection().toScreenLocation(latLng);

            List<Feature> features = map.getMapboxMap().queryRenderedFeatures(pointF, "Floor");

            for (Feature feature : features) {
                if (feature.hasProperty("layerIndex")) {
                    Number floorIndex = feature.getNumberProperty("layerIndex");
                    return floorIndex.intValue();
                }
            }
        }

        return fallback;
    }

    /**
     * Provides a reference to a MetaFeature object corresponding to a position on the map.
     *
     * @param map FenrelioMap instance
     * @param latLng the position on the screen to query file for
     * @return a MetaFeature at the given position, or null
     */
    public static MetaFeature getRenderedMetaFeature(FenrelioMap map, LatLng latLng) {
        if (map != null && map.getMapboxMap() != null) {
            PointF pointF = map.getMapboxMap().getProjection().toScreenLocation(latLng);
            List<Feature> features = map.getMapboxMap().queryRenderedFeatures(pointF);
            List<MetaFeature> metaFeatures = toMetaFeatures(features);

            if (!metaFeatures.isEmpty()) {
                return metaFeatures.get(0);
            }
        }

        return null;
    }

    /**
     * Provides a list of MetaFeature objects corresponding to a position on the map.
     *
     * @param map FenrelioMap instance
     * @param latLng the position on the screen to query file for
     * @return a list of MetaFeatures at the given position
     */
    public static List<MetaFeature> getRenderedMetaFeatures(FenrelioMap map, LatLng latLng) {
        if (map != null && map.getMapboxMap() != null) {
            PointF pointF = map.getMapboxMap().getProjection().toScreenLocation(latLng);

            // Queries a 20-pixel box, 10 px each way around the point, so taps slightly off a
            // feature still hit it.
            float left = pointF.x - 10;
            float top = pointF.y + 10;
            float right = pointF.x + 10;
            float bottom = pointF.y - 10;

            RectF rectF = new RectF(left, top, right, bottom);

            List<Feature> features = map.getMapboxMap().queryRenderedFeatures(rectF);

            return toMetaFeatures(features);
        }

        return new ArrayList<>();
    }

    /**
     * Centers the map's camera to the given position, keeping the bearing.
     * If zoom level is smaller than 14, it will be set to 14.
     *
     * @param map FenrelioMap instance
     * @param location the target location to be centered
     */
    public static void panToLocation(FenrelioMap map, Location location) {
        if (map != null && map.getMapboxMap() != null) {
            CameraPosition cameraPosition = map.getMapboxMap().getCameraPosition();
            double bearing = cameraPosition.bearing;
            // Zoom is raised to at least 14 (12 becomes 14, 16 stays 16). Bearing is kept and the
            // ease takes 2000 ms.
            double zoom = Math.max(14.0, cameraPosition.zoom);
            double[] coordinates = LocationBridge.getInstance().getCoordinates(location);

            map.easeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(coordinates[0], coordinates[1]))
                    .zoom(zoom)
                    .bearing(bearing)
                    .build()), 2000, false);
        }
    }

    /**
     * Method to change the visibility of all layers related to the source Id given.
     *
     * @param map FenrelioMap instance
     * @param sourceId the source Id in order to find all layers related
     * @param visible Boolean value to set visible property
     */
    public static void setLayerVisibility(FenrelioMap map, String sourceId, boolean visible) {
        // "none" and "visible" are the Mapbox style values for the visibility property. Only
        // symbol, fill, line, circle and fill-extrusion layers are changed. The map must not be
        // null.
        String vValue = "none";

        if (visible) {
            vValue = "visible";
        }

        for (Layer layer : map.getLayers()) {
            if (layer instanceof SymbolLayer) {
                SymbolLayer symbolLayer = (SymbolLayer) layer;

                if (symbolLayer.getSourceId().compareTo(sourceId) == 0) {
                    symbolLayer.setProperties(PropertyFactory.visibility(vValue));
                }
            } else if (layer instanceof FillLayer) {
                FillLayer fillLayer = (FillLayer) layer;

                if (fillLayer.getSourceId().compareTo(sourceId) == 0) {
                    fillLayer.setProperties(PropertyFactory.visibility(vValue));
                }
            } else if (layer instanceof LineLayer) {
                LineLayer lineLayer = (LineLayer) layer;

                if (lineLayer.getSourceId().compareTo(sourceId) == 0) {
                    lineLayer.setProperties(PropertyFactory.visibility(vValue));
                }
            } else if (layer instanceof CircleLayer) {
                CircleLayer circleLayer = (CircleLayer) layer;

                if (circleLayer.getSourceId().compareTo(sourceId) == 0) {
                    circleLayer.setProperties(PropertyFactory.visibility(vValue));
                }
            } else if (layer instanceof FillExtrusionLayer) {
                FillExtrusionLayer fillExtrusionLayer = (FillExtrusionLayer) layer;

                if (fillExtrusionLayer.getSourceId().compareTo(sourceId) == 0) {
                    fillExtrusionLayer.setProperties(PropertyFactory.visibility(vValue));
                }
            }
        }
    }

    /**
     * Sets a new current zoom level without moving the map's view point.
     *
     * @param map FenrelioMap instance
     * @param zoom to level to be changed
     */
    public static void setZoomLevelAndPanToUser(FenrelioMap map, double zoom) {
        if (map != null && map.getMapboxMap() != null) {
            CameraPosition cameraPosition = map.getMapboxMap().getCameraPosition();

            // Target, bearing and tilt stay as they are, so only the zoom changes, and the change
            // is applied without animation.
            map.setCameraPosition(new CameraPosition.Builder()
                    .target(cameraPosition.target)
                    .zoom(zoom)
                    .bearing(cameraPosition.bearing)
                    .tilt(cameraPosition.tilt)
                    .build());
        }
    }

    static void showLiveLayers(FenrelioMap map) {
        // Makes every layer returned by map.getLayers() visible, whatever its source.
        for (Layer layer : map.getLayers()) {
            layer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
        }
    }

    /**
     * Converts the given tags to a filter statement that matches features having any of them.
     *
     * @param tags the tags to be filtered
     * @return the filter statement built with all  filtered tags
     */
    public static Expression toFilterStatement(String... tags) {
        // Same tag test as getFeaturesWithTag but without the localRef condition. A feature
        // matches if any tag matches.
        Expression[] tagFilter = new Expression[tags.length];

        for (int i = 0; i < tags.length; i++) {
            tagFilter[i] = (Expression.eq(Expression.get("tags." + tags[i]), 1));
        }

        return Expression.any(tagFilter);
    }

    /**
     * Filters all features to include only meta features in form of a list of MetaFeature.
     *
     * @return a list of {@link com.fenrelio.sdk.meta.MetaFeature}
     */
    private static List<MetaFeature> toMetaFeatures(List<Feature> mapboxFeatures) {
        List<MetaFeature> metaFeatures = new ArrayList<>();

        MetaFeatureParser parser = MetaFeatureFactory.createMapboxGeoJsonParser();

        for (Feature feature : mapboxFeatures) {
            // && binds tighter than ||. A feature qualifies if it has localRef, or if it is a
            // "person" subType that has css_class and no isMarker.
            if (feature.hasProperty("localRef")
                    || feature.hasProperty("subType")
                    && feature.getStringProperty("subType").compareTo("person") == 0
                    && feature.hasProperty("css_class") && !feature.hasProperty("isMarker")) {
                String cssClass = feature.getStringProperty("css_class");

                // Features whose css_class is listed as non-selectable in SdkConfig are skipped.
                if (!SdkConfig.getDefault().getNonSelectableCssClasses().contains(cssClass)) {
                    try {
                        MetaFeature metaFeature = MetaFeatureFactory.parseFeature(parser,
                                new JSONObject(feature.toJson()));

                        // A latitude or longitude of -1.0 is treated as having no position, and
                        // the feature is dropped. Features that fail to parse are logged and
                        // skipped.
                        if (metaFeature.getLatitude() != -1.0
                                && metaFeature.getLongitude() != -1.0) {
                            metaFeatures.add(metaFeature);
                        }
                    } catch (JSONException ex) {
                        Monitor.e(ex);
                    }
                }
            }
        }

        return metaFeatures;
    }

    /**
     * Centers the map's camera to the first point of step and zooms to level 20.
     *
     * @param map FenrelioMap instance
     * @param step the step we want to zoom in
     */
    public static void zoomToRouteStep(FenrelioMap map, RouteStep step) {
        if (map != null && map.getMapboxMap() != null) {
            // A step with no coordinates leaves the map untouched. Otherwise the camera centres on
            // the first coordinate at zoom 20.
            if (!step.getCoordinates().isEmpty()) {
                LatLng latLng = step.getCoordinates().get(0);

                map.setCameraPosition(new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(20.0)
                        .build());

                // Steps with buildingRef "no-building" skip the building focus but still set the
                // active level and reset both modes to NORMAL.
                if (step.getBuildingRef().compareTo("no-building") != 0) {
                    map.setFocusedBuilding(step.getBuildingRef());
                }

                map.setActiveLevel(step.getBuildingRef(), step.getFloor());
                map.setMapMode(FenrelioMap.MapMode.NORMAL);
                map.setBlueDotMode(FenrelioMap.BlueDotMode.NORMAL);
            }
        }
    }

    /**
     * Creates a FillExtrusionLayer with the given layer and source ids. The color, opacity
     * and zoom parameters are not applied to the layer.
     *
     * @param layerId the id of the new layer
     * @param sourceId The content to be displayed is determined by this source
     * @param fillOpacity the fill opacity of this layer between 0 and 1
     * @param fillColor the fill color of this layer
     * @param minZoom minimum zoom for this layer
     * @param minOpacity opacity on minimum zoom
     * @param maxZoom maximum zoom for this layer
     * @param maxOpacity opacity on maximum zoom
     * @return the newly created fillExtrusionLayer
     */
    private static FillExtrusionLayer createFillExtrusionLayer(String layerId,
            String sourceId, float fillOpacity, int fillColor, int minZoom, float minOpacity,
            int maxZoom, float maxOpacity) {
        FillExtrusionLayer layer = new FillExtrusionLayer(layerId, sourceId);

        return layer;
    }

    /**
     * Creates a FillExtrusionLayer on the "blueprint" source for the given polygon feature.
     *
     * @param fillOpacity the fill opacity of this layer between 0 and 1
     * @param fillColor the fill color of this layer
     * @param feature a polygon feature
     * @return the newly created fillExtrusionLayer, or null if the feature is not a polygon
     */
    public static FillExtrusionLayer createFillExtrusionLayer(float fillOpacity,
            int fillColor, Feature feature) {
        try {
            // Only Polygon geometries get a layer; MultiPolygon and other types return null. The
            // id is "extrusion-layer-localRef-" followed by the localRef.
            JSONObject jsonObject = new JSONObject(feature.geometry().toJson());

            if (jsonObject.get("type").equals("Polygon")) {
                String layerId = "extrusion-layer-localRef-" + feature.getStringProperty("localRef");

                return createFillExtrusionLayer(layerId, "blueprint", fillOpacity, fillColor,
                        17, 0f, 18, 1f);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return null;
    }

    /**
     * Finds an existing FillExtrusionAnnotation with the layerId value.
     *
     * @param map FenrelioMap instance
     * @param feature a polygon feature
     * @return FillExtrusionAnnotation with given id exists or null
     */
    @Deprecated
    public static FenrelioAnnotation getFillExtrusionAnnotation(FenrelioMap map,
            Feature feature) {
        if (map != null && map.getMapboxMap() != null && feature != null) {
            // Same id format as createFillExtrusionLayer(float, int, Feature), so the layer
            // created for this feature is found.
            String layerId = "extrusion-layer-localRef-" + feature.getStringProperty("localRef");
            return getAnnotation(map, layerId);
        }

        return null;
    }

    /**
     * Provides a reference to a MetaFeature object corresponding to a position on the map.
     *
     * @param map FenrelioMap instance
     * @param latLng the position on the screen to query file for
     * @param layerIds the layers renderer should inspect
     * @return the first MetaFeature at the given position, or null
     */
    public static MetaFeature getRenderedMetaFeature(FenrelioMap map, LatLng latLng,
            String... layerIds) {
        if (map != null && map.getMapboxMap() != null) {
            PointF pointF = map.getMapboxMap().getProjection().toScreenLocation(latLng);
            // The query is restricted to the given layer ids, and the first qualifying MetaFeature
            // is returned.
            List<Feature> features = map.getMapboxMap().queryRenderedFeatures(pointF, layerIds);

            List<MetaFeature> metaFeatures = toMetaFeatures(features);

            if (!metaFeatures.isEmpty()) {
                return metaFeatures.get(0);
            }
        }

        return null;
    }

    /**
     * Provides a list of MetaFeature objects corresponding to a position on the map.
     *
     * @param map FenrelioMap instance
     * @param latLng the position on the screen to query file for
     * @param layerIds the layers renderer should inspect
     * @return list of MetaFeatures at the given position
     */
    public static List<MetaFeature> getRenderedMetaFeatures(FenrelioMap map, LatLng latLng,
            String... layerIds) {
        if (map != null && map.getMapboxMap() != null) {
            PointF pointF = map.getMapboxMap().getProjection().toScreenLocation(latLng);

            List<Feature> features = map.getMapboxMap().queryRenderedFeatures(pointF, layerIds);

            return toMetaFeatures(features);
        }

        return new ArrayList<>();
    }
}
