/*
 * Shows a route preview before navigation starts. The constructor inflates the badge layout, sets
 * the description text from the directions composer, and builds a spoken description holding the
 * total distance and travel time. It wires the get-directions button to acceptRoute and the cancel
 * button to stopping navigation. The map view's settings button is off while the sheet is shown
 * and is turned back on by cancel or back. animatesCamera reports true.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.directions.DirectionsResponse;
import com.fenrelio.sdk.directions.Route;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.directions.Waypoint;
import com.fenrelio.sdk.maps.defaults.DirectionsAssetHelper;

/**
 * Bottom sheet used to show the route preview before navigating.
 */

public class NavigationPreviewBottomSheet extends BottomSheet {

    private final NavigationPreviewBottomSheetOptions opts;

    public NavigationPreviewBottomSheet(Context context, BottomSheetOptions options) {
        super(context, options);
        this.opts = (NavigationPreviewBottomSheetOptions) options;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.route_preview_badge, null, false);

        TextView description = viewGroup.findViewById(R.id.preview_badge_description);

        description.setText(DirectionsAssetHelper.getComposer().compose(context, opts.getDirections()));
        setAccessibilityContentDescription(context, opts, description);

        // This handler and doBackPressed call the map view with no null check, so the options must
        // carry one.
        viewGroup.findViewById(R.id.get_directions_button).setOnClickListener(v -> opts.getMapView().acceptRoute());

        ImageButton buttonCancelDirections = viewGroup.findViewById(R.id.cancel_directions_button);
        buttonCancelDirections.setOnClickListener(v -> doBackPressed());

        measureViewAndSetPeek(viewGroup);

        setView(viewGroup);

        if (options.getMapView() != null) {
            options.getMapView().setSettingsButtonEnabled(false);
        }
    }

    @Override
    public boolean animatesCamera() {
        return true;
    }

    private void doBackPressed() {
        opts.getMapView().stopNavigation();
        opts.getMapView().setSettingsButtonEnabled(true);
    }

    /**
     * The directions must hold at least one route with at least one step. The totals are composed
     * with null progress, and they fill the two placeholders of the preview string in order:
     * distance, then duration.
     */
    private void setAccessibilityContentDescription(Context context, NavigationPreviewBottomSheetOptions opts, TextView description) {

        // The totals are computed from the first step of the first route
        RouteStep step = opts.getDirections().getRoutes().get(0).getSteps().get(0);

        String distance = DirectionsAssetHelper.getComposer().getTotalDistanceEstimation(context, opts.getDirections(), step, null);
        String duration = DirectionsAssetHelper.getComposer().getTotalTravelTimeEstimation(context, opts.getDirections(), step, null);
        description.setContentDescription(String.format(context.getResources().getString(R.string.sp_accessibility_route_preview), distance, duration));
    }

    /**
     * With zero or one waypoint, only the composed text is shown. Otherwise the text is the
     * composed text, then a line "via", then one line for each waypoint name. For waypoints A and
     * B plus the destination, the result is "text\nvia\nA\nB" once the trailing newline is
     * removed.
     */
    private void showDescriptionForMultipleWaypoints(Context context, RoutePlan routePlan, DirectionsResponse directions, TextView description) {
        if (routePlan.waypoints.isEmpty() || routePlan.waypoints.size() == 1) {
            description.setText(DirectionsAssetHelper.getComposer().compose(context, directions));
            return;
        }

        //Highlight all the waypoints
        StringBuffer waypoints = new StringBuffer();

        //Insert meta description
        waypoints.append(DirectionsAssetHelper.getComposer().compose(context, directions));
        waypoints.append("\n");

        //Insert 'via'
        waypoints.append("via");
        waypoints.append("\n");

        //Insert waypoints description
        for (Waypoint waypoint : routePlan.waypoints) {
            // == compares references, so a waypoint is skipped only when its location is the very
            // object held as the destination.
            if (!(waypoint.getLocation() == routePlan.destination)) {
                //If waypoint is destination, we'll use the meta description instead
                waypoints.append(waypoint.getName());
                waypoints.append("\n");
            }
        }

        //Trim the last \n
        waypoints.delete(waypoints.lastIndexOf("\n"), waypoints.length());
        description.setText(waypoints.toString());
    }

    @Override
    public boolean onBackPressed() {
        // Returns true to mark the back press as handled.
        doBackPressed();
        return true;
    }
}
