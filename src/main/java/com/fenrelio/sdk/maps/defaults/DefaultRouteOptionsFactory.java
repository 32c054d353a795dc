/*
 * Supplies the default route look for two drawing styles: MarkerOptions and PolylineOptions for
 * annotation markers and lines, and PropertyValue arrays for style-layer symbols and lines.
 * Annotation icons are built from vector drawables passed through a recoloring step with
 * R.color.route. The symbol properties name images by id, so those images have to be added to the
 * style before anything draws. No returned value depends on the floor index, floor count or
 * waypoint.
 */
package com.fenrelio.sdk.maps.defaults;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.directions.RouteOptionsFactory;
import com.fenrelio.sdk.directions.Waypoint;
import com.fenrelio.sdk.utils.internal.Utils;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

public class DefaultRouteOptionsFactory implements RouteOptionsFactory {

    /**
     * Rasterizes the vector drawable and passes it to Utils.replacePixels with the drawable's
     * color and the route color, so the icons follow R.color.route.
     */
    private static Bitmap getBitmap(Context context, int resId) {
        Bitmap source = Utils.vectorToBitmap(context, resId);
        int sourceColor = Color.parseColor("#59C9EE"); // See drawables
        int targetColor = ContextCompat.getColor(context, R.color.route);
        return Utils.replacePixels(source, sourceColor, targetColor);
    }

    /**
     * Sets an icon from API 21 on; below it the options are returned without one.
     */
    private static void setDrawable(Context context, MarkerOptions markerOptions, IconFactory iconFactory, int resId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            markerOptions.icon(iconFactory.fromBitmap(getBitmap(context, resId)));
        }
    }

    @Override
    public MarkerOptions createDestinationGlOptions(Context context, int floorIndex) {
        // The returned options carry at most an icon and no position, so the caller has to place
        // the marker.
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions markerOptions = new MarkerOptions();
        setDrawable(context, markerOptions, iconFactory, R.drawable.ic_route_end_point);
        return markerOptions;
    }

    @Override
    public MarkerOptions createFloorDownGlOptions(Context context, int floorIndex) {
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions markerOptions = new MarkerOptions();
        setDrawable(context, markerOptions, iconFactory, R.drawable.ic_sp_travel_downward);
        return markerOptions;
    }

    @Override
    public MarkerOptions createFloorUpGlOptions(Context context, int floorIndex) {
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions markerOptions = new MarkerOptions();
        setDrawable(context, markerOptions, iconFactory, R.drawable.ic_sp_travel_upward);
        return markerOptions;
    }

    @Override
    public MarkerOptions createOriginGlOptions(Context context, int floorIndex) {
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions markerOptions = new MarkerOptions();
        setDrawable(context, markerOptions, iconFactory, R.drawable.ic_route_segment_start_point);
        return markerOptions;
    }

    @Override
    public PolylineOptions createRouteLineOptions(Context context, int floorIndex, int floors) {
        PolylineOptions options = new PolylineOptions();
        // Uses the same route color and width 6 as createRouteLineProperties, so both drawing
        // styles match.
        options.color(ContextCompat.getColor(context, R.color.route));
        options.width(6f);
        return options;
    }

    @Override
    public MarkerOptions createWaypointGlOptions(Context context, Waypoint waypoint, int floorIndex) {
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions markerOptions = new MarkerOptions();
        // Intermediate waypoints reuse the origin's segment start icon.
        setDrawable(context, markerOptions, iconFactory, R.drawable.ic_route_segment_start_point);
        return markerOptions;
    }

    /**
     * The drawable getters return the same resource ids that the matching create*GlOptions methods
     * turn into icons.
     */
    @Override
    public int getDestinationDrawable() {
        return R.drawable.ic_route_end_point;
    }

    @Override
    public int getFloorDownDrawable() {
        return R.drawable.ic_sp_travel_downward;
    }

    @Override
    public int getFloorUpDrawable() {
        return R.drawable.ic_sp_travel_upward;
    }

    @Override
    public int getOriginDrawable() {
        return R.drawable.ic_route_segment_start_point;
    }

    @Override
    public int getWaypointDrawable() {
        return R.drawable.ic_route_segment_start_point;
    }

    @Override
    public PropertyValue[] createDestinationProperties(Context context, int floorIndex) {
        // iconAllowOverlap keeps these symbols visible even where they collide with other symbols.
        return new PropertyValue[] {
                iconImage("route-destination-image"),
                iconAllowOverlap(true),
        };
    }

    @Override
    public PropertyValue[] createFloorDownProperties(Context context, int floorIndex) {
        return new PropertyValue[] {
                iconImage("route-floor-down-image"),
                iconAllowOverlap(true),
        };
    }

    @Override
    public PropertyValue[] createFloorUpProperties(Context context, int floorIndex) {
        return new PropertyValue[] {
                iconImage("route-floor-up-image"),
                iconAllowOverlap(true),
        };
    }

    @Override
    public PropertyValue[] createOriginProperties(Context context, int floorIndex) {
        return new PropertyValue[] {
                iconImage("route-origin-image"),
                iconAllowOverlap(true),
        };
    }

    @Override
    public PropertyValue[] createRouteLineProperties(Context context, int floorIndex, int floors) {
        return new PropertyValue[]{
                lineCap("round"),
                lineJoin("round"),
                lineWidth(6.0f),
                lineColor(ContextCompat.getColor(context, R.color.route))
        };
    }

    @Override
    public PropertyValue[] createWaypointProperties(Context context, int floorIndex) {
        return new PropertyValue[] {
                iconImage("route-waypoint-image"),
                iconAllowOverlap(true),
        };
    }

    /**
     * Deprecated single mode; line and marker modes are reported separately by the next two
     * getters.
     */
    @Override
    @Deprecated
    public int getRenderMode() {
        return 1;
    }

    @Override
    public int getLineRenderMode() {
        return 1;
    }

    @Override
    public int getMarkerRenderMode() {
        return 2;
    }

    /**
     * DefaultRoutePreviewOptionsFactory overrides only this value.
     */
    @Override
    public int getRouteLineMode() {
        return 0;
    }
}
