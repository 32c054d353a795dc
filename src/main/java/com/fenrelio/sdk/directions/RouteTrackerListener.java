/*
 * Callbacks for a tracked route segment's lifecycle: start, step changes and completions,
 * progress, location, off-route changes, errors, finish and cancellation, each given the
 * RouteSegment it concerns.
 */
package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;

interface RouteTrackerListener {

    void onRouteStarted(RouteSegment route);

    void onRouteError(RouteSegment route, DirectionsException error);

    void onStepChanged(RouteSegment route, RouteStep step);

    void onProgressUpdated(RouteSegment route, RouteTrackerProgress progress);

    void onLocationUpdated(RouteSegment route, Location location);

    void onOffRouteChanged(RouteSegment route, boolean isOffRoute);

    void onRouteFinished(RouteSegment route);

    void onStepCompleted(RouteSegment route, RouteStep step);

    void onRouteCancelled(RouteSegment route);
}
