/*
 * Styles route line segments per waypoint, so the active segment is opaque and the others fade
 * with their distance from it. The two ints of createRouteLineProperties are read as the segment's
 * waypoint index and the active waypoint index. Cap, join and width are the same as in the default
 * factory.
 */
package com.fenrelio.sdk.maps.defaults;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.fenrelio.sdk.R;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

public class DefaultNextWaypointRouteOptionsFactory extends DefaultRouteOptionsFactory {

    /**
     * Both branches pick next_waypoint, so segments differ only in opacity.
     */
    private static int getColor(int waypoint, int activeWaypoint) {
        int resId;
        if (waypoint == activeWaypoint) {
            resId = R.color.next_waypoint;
        }
        else {
            resId = R.color.next_waypoint;
        }
        return resId;
    }

    /**
     * Distance is absolute, so segments before and after the active one fade alike: with active 2,
     * waypoints 1 and 3 get 0.3, 0 and 4 get 0.2, and 5 gets 0.1.
     */
    private static float getAlpha(int waypoint, int activeWaypoint) {
        float alpha;
        if (waypoint == activeWaypoint) {
            alpha = 1f; // Active
        }
        else {
            int diff = Math.abs(waypoint - activeWaypoint);
            if (diff == 1)
                alpha = 0.3f;
            else if (diff == 2)
                alpha = 0.2f;
            else
                alpha = 0.1f;
        }
        return alpha;
    }

    @Override
    public PropertyValue[] createRouteLineProperties(Context context, int waypointIndex, int activeWaypointIndex) {
        return new PropertyValue[]{
                lineCap("round"),
                lineJoin("round"),
                lineWidth(6.0f),
                lineColor(ContextCompat.getColor(context, getColor(waypointIndex, activeWaypointIndex))),
                lineOpacity(getAlpha(waypointIndex, activeWaypointIndex))
        };
    }
}
