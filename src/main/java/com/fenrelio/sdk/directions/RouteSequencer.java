/*
 * Picks one waypoint from each group in turn. Each pick is the candidate whose first route has the
 * shortest estimated travel duration from the previous pick, or from the start location for the
 * first group. One directions request goes out per candidate, and a group is decided once every
 * request has answered. The groups are removed from the caller's list as they are decided. Picks
 * gather in collected and go to SequenceCallback after the last group; an empty list of groups
 * never calls back.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;

import com.fenrelio.sdk.location.Location;

import java.util.ArrayList;
import java.util.List;

final class RouteSequencer {

    private Context context;

    private int bestIndex;
    /**
     * Never cleared, so a second start on the same instance appends to the earlier picks.
     */
    private List<Waypoint> collected = new ArrayList();
    private Route bestRoute = null;
    /**
     * bestRoute, bestIndex and pendingCount belong to the current group and are reset after each
     * group is decided.
     */
    private int pendingCount = 0;

    RouteSequencer(Context context) {
        this.context = context;
    }

    void start(Location location, List<List<Waypoint>> waypointChoices,
            final SequenceCallback callback) {
        calculateSequence(location, waypointChoices, callback);
    }

    private void calculateSequence(Location location, final List<List<Waypoint>> waypointChoices,
            final SequenceCallback callback) {
        if (waypointChoices.size() == 0) {
            return;
        }

        calculateLeg(location, waypointChoices.get(0), new WaypointCallback() {
            @Override
            public void onWaypoint(Waypoint waypoint) {
                // Removing the decided group lets each step read the next group at index 0.
                waypointChoices.remove(0);
                collected.add(waypoint);

                if (waypointChoices.size() == 0) {
                    callback.onSequence(collected);
                } else {
                    // Passes this same callback, so the chain continues from the chosen waypoint's
                    // location.
                    calculateLeg(waypoint.getLocation(), waypointChoices.get(0), this);
                }
            }
        });
    }

    private void calculateLeg(Location location, List<Waypoint> waypointChoices, final WaypointCallback callback) {
        // Requests run concurrently and may answer in any order; all of them update the shared
        // fields above.
        for (final Waypoint waypoint : waypointChoices) {

            DirectionsRequest request = new DirectionsRequest.Builder()
                    .setSource(location)
                    .addDestination(waypoint.getLocation())
                    .build();

            DirectionServices.getDirectionsApi().startCalculatingDirections(context, request, new DirectionsListener() {
                @Override
                public void onDirections(DirectionsResponse response) {
                    Route route = response.getRoutes().get(0);
                    if (bestRoute == null
                            || RouteUtils.getEstimatedTravelDuration(bestRoute) > RouteUtils.getEstimatedTravelDuration(route)) {
                        bestRoute = route;
                        // indexOf returns the first equal element, so duplicate candidates resolve
                        // to the first occurrence.
                        bestIndex = waypointChoices.indexOf(waypoint);
                    }

                    // Example: three candidates answering 120, 90 and an error give bestIndex 1
                    // once the third answer arrives. If every request fails, bestIndex stays 0 and
                    // the first candidate is taken.
                    pendingCount++;
                    if (pendingCount == waypointChoices.size()) {
                        callback.onWaypoint(waypointChoices.get(bestIndex));
                        pendingCount = 0;
                        bestRoute = null;
                        bestIndex = 0;
                    }
                }

                @Override
                public void onDirectionsError(DirectionsException e) {
                    // Errors count toward completion but never change the best choice.
                    pendingCount++;
                    if (pendingCount == waypointChoices.size()) {
                        callback.onWaypoint(waypointChoices.get(bestIndex));
                        pendingCount = 0;
                        bestRoute = null;
                        bestIndex = 0;
                    }
                }

                @Override
                public void onCancelled(DirectionsRequest request) {
                    // Do nothing
                }
            });
        }
    }

    /**
     * Reports the waypoint chosen for one group.
     */
    private interface WaypointCallback {

        void onWaypoint(Waypoint waypoint);
    }

    /**
     * Receives the waypoints chosen, one per group, in group order.
     */
    interface SequenceCallback {

        void onSequence(List<Waypoint> collected);
    }
}
