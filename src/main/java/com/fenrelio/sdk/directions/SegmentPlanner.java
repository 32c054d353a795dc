/*
 * Prepares a replacement set of RouteSegments for a reroute: start creates one segment per
 * waypoint of the plan. The first location sets each segment's start and launches all requests; it
 * can be the plan origin, the provider's user location, or one passed later to onLocation. Every
 * segment reports to a listener from createListener. Once no segment is still requesting, the
 * whole list goes to RerouteCallback.onSuccess, while any final segment error calls onFailure;
 * clear cancels and detaches all segments.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a fresh set of segments for a reroute and reports once all of them have directions.
 */
final class SegmentPlanner {

    private Context context;
    private RoutePlanState planState;
    private List<RouteSegment> segments = new ArrayList<>();
    private RerouteCallback listener = null;
    /**
     * Only the first location assigns start points and launches requests; later ones are ignored.
     */
    private boolean firstLocation = true;

    interface RerouteCallback {

        void onSuccess(List<RouteSegment> result);

        void onFailure();
    }

    private void startSegments() {
        for (RouteSegment segment : segments) {
            if (!segment.isDestinationReached()) {
                segment.startRequest(context, planState.getPlan(), createListener());
            }
        }
    }

    /**
     * With neither an origin nor a known user location, nothing is requested until onLocation is
     * called from outside.
     */
    private void startFromOrigin(RoutePlanState routePlanState) {
        if (routePlanState.getPlan().origin != null) {
            onLocation(routePlanState.getPlan().origin);
        } else if (LocationServices.getLocationProvider().hasUserLocation()) {
            onLocation(LocationServices.getLocationProvider().getUserLocation());
        }
    }

    void start(Context context, RoutePlanState routePlanState, RerouteCallback callback) {
        this.context = context;
        planState = routePlanState;
        listener = callback;
        addSegments(routePlanState);
        startFromOrigin(routePlanState);
    }

    private void addSegments(RoutePlanState routePlanState) {
        final List<Waypoint> waypoints = routePlanState.getPlan().waypoints;
        final RoutePlan plan = routePlanState.getPlan();

        // An empty waypoint list is only logged; no segments are created and no request is made.
        if (waypoints.isEmpty()) {
            Monitor.add("[ ERROR ]", "No Waypoints added, cannot route");
        }
        for (int i = 0; i < waypoints.size(); ++i) {
            final RouteSegment segment = new RouteSegment(waypoints.get(i));
            segment.setThresholds(plan.goalDistanceThreshold, plan.rerouteThreshold);
            segment.setUseBearing(plan.useRouteBearing);
            // A fixed origin disables retries (limit 0); otherwise plan.retryCount applies.
            segment.setRetryLimit(plan.origin == null ? plan.retryCount : 0);
            segments.add(segment);
        }
    }

    /**
     * Chains the unreached segments: with waypoints A, B and C all pending, A starts at origin, B
     * at A's location and C at B's.
     */
    private void assignLocations(Location origin) {
        final List<RouteSegment> waypoints = new ArrayList();
        for (RouteSegment segment : segments) {
            if (!segment.isDestinationReached()) {
                waypoints.add(segment);
            }
        }

        for (int i = 0; i < waypoints.size(); ++i) {
            waypoints.get(i).setLastLocation(i == 0 ? origin : waypoints.get(i - 1).getWaypoint().getLocation());
        }
    }

    public void onLocation(Location location) {
        if (firstLocation) {
            assignLocations(location);
            startSegments();
        }
        firstLocation = false;
    }

    private RouteTrackerListener createListener() {
        return new RouteTrackerListener() {
            @Override
            public void onStepChanged(RouteSegment segment, RouteStep step) { }

            @Override
            public void onStepCompleted(RouteSegment segment, RouteStep step) { }

            @Override
            public void onProgressUpdated(RouteSegment segment, RouteTrackerProgress progress) { }

            @Override
            public void onLocationUpdated(RouteSegment segment, Location location) { }

            @Override
            public void onRouteStarted(RouteSegment segment) { }

            @Override
            public void onRouteFinished(RouteSegment segment) { }

            // Each segment calls this when its first directions arrive; success is reported only
            // by the call that finds no segment still requesting.
            @Override
            public void onRouteCancelled(RouteSegment segment) {
                for (RouteSegment next : segments) {
                    if (next.isRequesting()) {
                        return;
                    }
                }
                listener.onSuccess(segments);
            }

            // Segments retry on their own first, so this is a final error and fails the whole
            // reroute.
            @Override
            public void onRouteError(RouteSegment segment, DirectionsException exception) {
                listener.onFailure();
            }

            @Override
            public void onOffRouteChanged(RouteSegment segment, boolean offRoute) { }
        };
    }

    /**
     * Each segment is deactivated, cancelled and detached, so no late tracker or directions
     * callback reaches the callback.
     */
    public void clear() {
        for (RouteSegment segment : segments) {
            segment.deactivate();
            segment.cancel();
            segment.setListener(null);
        }
        segments.clear();
    }
}
