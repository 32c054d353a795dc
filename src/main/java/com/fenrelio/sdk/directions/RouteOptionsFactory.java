package com.fenrelio.sdk.directions;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;

/**
 * Interface methods repeat the implicit public modifier, which the suppression silences. Each
 * deprecated create...GlOptions method has a create...Properties counterpart that returns
 * PropertyValue arrays for layer-based rendering. The mode constants overlap in value: 0 means
 * ROUTELINE_MODE_SEGMENT, LINE_RENDER_MODE_POLYLINE, MARKER_RENDER_MODE_GL and RENDER_MODE_GL.
 * Pass each constant only to the method that expects its group. No marker mode uses 1.
 */
@SuppressWarnings("UnnecessaryInterfaceModifier")
public interface RouteOptionsFactory {

    /**
     * Mapbox token syntax: {text} in a text field is replaced by each feature's "text" property.
     */
    String ROUTE_PROPERTY_TEXT = "{text}";
    /**
     * Icon image names used by the symbol properties. An image must be added to the map style
     * under the same name, or that icon is not drawn.
     */
    String ROUTE_PROPERTY_ICON_DESTINATION = "route-destination-image";
    String ROUTE_PROPERTY_ICON_ORIGIN = "route-origin-image";
    String ROUTE_PROPERTY_ICON_WAYPOINT = "route-waypoint-image";
    String ROUTE_PROPERTY_ICON_FLOOR_DOWN = "route-floor-down-image";
    String ROUTE_PROPERTY_ICON_FLOOR_UP = "route-floor-up-image";

    /**
     * Create line options for navigation route(s).
     *
     * @param context   Context for retrieving styling resources
     * @param routeId   route id
     * @param lineMode  Map display mode for the route line.
     * @return line options
     */
    @Deprecated
    public PolylineOptions createRouteLineOptions(Context context, int routeId, int lineMode);

    /**
     * Create line properties for navigation route(s).
     *
     * @param context    Context for retrieving styling resources
     * @param routeId    route id
     * @param lineMode   Map display mode for the route line.
     * @return line properties
     */
    public PropertyValue[] createRouteLineProperties(Context context, int routeId, int lineMode);

    /**
     * Create marker options for waypoint with given floor index.
     *
     * @param context Context for retrieving styling resources
     * @param waypoint waypoint
     * @param floorIndex Waypoint floor index
     * @return marker options
     */
    @Deprecated
    public MarkerOptions createWaypointGlOptions(Context context, Waypoint waypoint, int floorIndex);

    /**
     * Create properties for waypoint with given floor index.
     *
     * @param context Context for retrieving styling resources
     * @param floorIndex Waypoint floor index
     * @return waypoint properties
     */
    public PropertyValue[] createWaypointProperties(Context context, int floorIndex);

    /**
     * Create marker options for origin of navigation route.
     *
     * @param context  Context for retrieving styling resources
     * @param renderMode render mode
     * @return marker options
     */
    @Deprecated
    public MarkerOptions createOriginGlOptions(Context context, int renderMode);

    /**
     * Create properties for origin of navigation route.
     *
     * @param context  Context for retrieving styling resources
     * @param renderMode render mode
     * @return origin properties
     */
    public PropertyValue[] createOriginProperties(Context context, int renderMode);

    /**
     * Create marker options for destination of navigation route.
     *
     * @param context  Context for retrieving styling resources
     * @param renderMode render mode
     * @return marker options
     */
    @Deprecated
    public MarkerOptions createDestinationGlOptions(Context context, int renderMode);

    /**
     * Create properties for destination of navigation route.
     *
     * @param context  Context for retrieving styling resources
     * @param renderMode render mode
     * @return destination properties
     */
    public PropertyValue[] createDestinationProperties(Context context, int renderMode);

    /**
     * Create marker options for a floor up marker of navigation route.
     *
     * @param context  Context for retrieving styling resources
     * @param renderMode render mode
     * @return marker options
     */
    @Deprecated
    public MarkerOptions createFloorUpGlOptions(Context context, int renderMode);

    /**
     * Create properties for a floor up marker of navigation route.
     *
     * @param context  Context for retrieving styling resources
     * @param renderMode render mode
     * @return floor up properties
     */
    public PropertyValue[] createFloorUpProperties(Context context, int renderMode);

    /**
     * Create marker options for a floor down marker of navigation route.
     *
     * @param context  Context for retrieving styling resources
     * @param renderMode render mode
     * @return marker options
     */
    @Deprecated
    public MarkerOptions createFloorDownGlOptions(Context context, int renderMode);

    /**
     * Create properties for a floor down marker of navigation route.
     *
     * @param context  Context for retrieving styling resources
     * @param renderMode render mode
     * @return floor down properties
     */
    public PropertyValue[] createFloorDownProperties(Context context, int renderMode);

    /**
     * Get line mode of the route line.
     *
     * @return Map display mode for the route line.
     */
    int getRouteLineMode();

    /**
     * Get line render mode.
     *
     * @return line render mode
     */
    int getLineRenderMode();

    /**
     * Get render mode.
     *
     * @return render mode
     */
    @Deprecated
    int getRenderMode();

    /**
     * Get marker render mode.
     *
     * @return marker render mode
     */
    int getMarkerRenderMode();

    /**
     * Route line mode: show colored line with waypoints, origin and destination
     */
    int ROUTELINE_MODE_FULL = 1;

    /**
     * Route line mode: full route line between buildings
     */
    int ROUTELINE_MODE_FULL_BETWEEN_BUILDINGS = 2;

    /**
     * Route line mode: route line segment
     */
    int ROUTELINE_MODE_SEGMENT = 0;

    /**
     * Line renderer mode
     */
    int LINE_RENDER_MODE_POLYLINE = 0;

    /**
     * Line renderer mode
     */
    int LINE_RENDER_MODE_LINE_LAYER = 1;

    /**
     * Marker renderer mode
     */
    @Deprecated
    int MARKER_RENDER_MODE_GL = 0;

    /**
     * Marker renderer mode
     */
    int MARKER_RENDER_MODE_SYMBOL_LAYER = 2;

    /**
     * GL render mode.
     */
    @Deprecated
    int RENDER_MODE_GL = 0;

    /**
     * Normal render mode.
     */
    @Deprecated
    int RENDER_MODE_NORMAL = 1;

    /**
     * Get drawable for waypoint.
     *
     * @return waypoint drawable
     */
    public int getWaypointDrawable();

    /**
     * Get drawable for origin.
     *
     * @return origin drawable
     */
    int getOriginDrawable();

    /**
     * Get drawable for destination.
     *
     * @return destination drawable.
     */
    int getDestinationDrawable();

    /**
     * Get drawable for floor up.
     *
     * @return floor up drawable.
     */
    int getFloorUpDrawable();

    /**
     * Get drawable for floor down.
     *
     * @return floor down drawable.
     */
    int getFloorDownDrawable();
}
