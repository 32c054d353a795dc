/*
 * Tracks one leg of a route plan, from a start location to a single waypoint: startRequest asks
 * the directions API for that leg, and the response, errors and cancellation come back through the
 * DirectionsListener methods. The first returned route is handed to this segment's own
 * RouteTracker. The tracker's callbacks (steps, progress, reroute advice, arrival) are relayed
 * only after start() registers this object as its listener. Each event is forwarded to one
 * RouteTrackerListener owner, and the flags requesting, rerouteRequested and destinationReached
 * decide which owner callback a response or error becomes.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;

/**
 * One leg of a route plan, leading from the last location to a single waypoint.
 * A plan with 3 waypoints creates 3 RouteSegment objects.
 */
class RouteSegment implements DirectionsListener, OnRouteStatusUpdate {

    //Core
    private Waypoint waypoint;
    /**
     * Handle of the pending directions request; cancel() nulls it, and onDirections drops any
     * response that arrives while it is null.
     */
    private DirectionsRequest request;
    private RouteTrackerListener listener;
    private final RouteTracker tracker;
    /**
     * Start point for the next startRequest; the owner must set it first, because it becomes the
     * request source.
     */
    private Location lastLocation = null;

    //Results
    private Route route;

    //Progress & step tracking
    private RouteStep currentStep;
    private RouteTrackerProgress progress;

    //State
    private boolean started = false;
    /**
     * True from startRequest until directions arrive, cancel() runs, or a first-request error runs
     * out of retries; owners wait until no segment is requesting.
     */
    private boolean requesting = false;
    private boolean paused = false;

    // Retry
    private int maxRetries = 0;
    /**
     * Attempts used against maxRetries; reset to 0 on success, on cancel and when a reroute is
     * abandoned.
     */
    private int retryCount = 0;

    //Rerouting request received?
    private boolean rerouteRequested = false;

    // has reached the destination
    private boolean destinationReached = false;

    void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    void setUseBearing(boolean useBearing) {
        tracker.setUseRouteBearing(useBearing);
    }

    /**
     * Resets request and tracking state but keeps route, waypoint, destinationReached and
     * listener, so a reached segment stays reached.
     */
    void cancel() {
        if (request != null) {
            request.cancel();
        }
        request = null;
        retryCount = 0;
        currentStep  = null;
        progress = null;
        rerouteRequested = false;
        started = false;
        requesting = false;
    }

     /**
      * Detaching from the tracker stops all tracker callbacks; clearing started lets a later
      * start() attach again.
      */
     void deactivate() {
        started = false;
        tracker.removeListener(this);
    }

    RouteStep getCurrentStep() {
        return currentStep;
    }

    Location getLastLocation() {
        return lastLocation;
    }

    RouteTrackerProgress getProgress() {
        return progress;
    }

    Route getRoute() {
        return route;
    }

    Waypoint getWaypoint() {
        return waypoint;
    }

    boolean isDestinationReached() {
        return destinationReached;
    }

    boolean isRequesting() {
        return requesting;
    }

    boolean isPaused() {
        return paused;
    }

    //DirectionListener

    @Override
    public void onCancelled(DirectionsRequest request) {
        requesting = false;
    }

    @Override
    public void onDestinationReached() {
        // Arrival is reported once; further arrivals are ignored until clearDestinationReached or
        // onStepEntered resets the flag.
        if (!destinationReached) {
            destinationReached = true;
            if (listener != null) {
                listener.onRouteFinished(this);
            }
        }
    }

    @Override
    public void onDirections(DirectionsResponse response) {
        // A reached segment, or a cancelled request (request null), ignores late responses.
        if (!destinationReached && request != null) {
            requesting = false;
            retryCount = 0;
            // Only the first route is used, and tracking begins at its first step.
            route = response.getRoutes().get(0);

            currentStep = route.getSteps().get(0);
            tracker.setRoute(route);

            // A response to a reroute replaces the route and reports the step change; a first
            // response is reported through onRouteCancelled, which owners use to check whether
            // every segment has its directions.
            if (rerouteRequested) {
                rerouteRequested = false;
                if (listener != null) {
                    listener.onStepChanged(this, currentStep);
                }
            } else if (listener != null) {
                listener.onRouteCancelled(this);
            }
        }
    }

    @Override
    public void onDirectionsError(DirectionsException e) {
        // With maxRetries 2, the first two errors each log e.g. "error, retry: 1/2"
        // (File.separator is "/" on Android) and report off-route true; the third error is final.
        if (retryCount < maxRetries) {
            if (listener != null) {
                listener.onOffRouteChanged(this, true);
            }
            Monitor.add("[ROUTING]", "error, retry: " + ++retryCount + File.separator + maxRetries);
        } else if (!rerouteRequested) {
            requesting = false;
            if (listener != null) {
                listener.onRouteError(this, e);
            }
        } else {
            Monitor.add("[ROUTING]", "reroute attempts failed. Keep old route and continue");
            rerouteRequested = false;
            if (listener != null) {
                listener.onOffRouteChanged(this, false);
            }
            retryCount = 0;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            listener.onLocationUpdated(this, location);
        }
    }

    @Override
    public void onProgress(RouteTrackerProgress progress) {
        // Progress is stored even after arrival, but only reported before it.
        this.progress = progress;
        if (!destinationReached && listener != null) {
            listener.onProgressUpdated(this, progress);
        }
    }

    @Override
    public void onReRouteRecommended() {
        // While paused a reroute recommendation is only logged; otherwise it is flagged so the
        // next directions response counts as a reroute, and the owner is told through
        // onRouteStarted.
        if (!paused) {
            rerouteRequested = true;
            if (listener != null) {
                listener.onRouteStarted(this);
            }
        } else {
            Monitor.add("[ROUTING]", "Navigation is paused, not rerouting.");
        }
    }

    @Override
    public void onStepEntered(RouteStep step) {
        currentStep = step;
        // Entering a step means the segment is being travelled again, so a previous arrival no
        // longer holds.
        destinationReached = false;
        if (listener != null) {
            listener.onStepCompleted(this, step);
        }
    }

    @Override
    public String toString() {
        return Utils.toString(this, "waypoint=" + waypoint, "destinationReached= " + destinationReached);
    }

    // RouteSegment methods

    void setThresholds(int goalDistanceThreshold, int rerouteThreshold) {
        tracker.setDestinationRadius(goalDistanceThreshold);
        tracker.setRerouteThreshold(rerouteThreshold);
    }

    void setTrackerLocation(Location location) {
        tracker.updateWithLocation(location);
    }

    void clearDestinationReached() {
        destinationReached = false;
    }

    void setRetryLimit(int retryLimit) {
        maxRetries = retryLimit;
    }

    /**
     * requesting is set before the request starts, because owners check isRequesting on every
     * segment to know when all directions are in; the listener passed here replaces any earlier
     * one.
     */
    void startRequest(Context context, RoutePlan plan, RouteTrackerListener listener) {
        requesting = true;
        this.listener = listener;
        final DirectionsRequest request = new DirectionsRequest.Builder()
                .setSource(lastLocation)
                .useAccessibility(plan.accessibility)
                .addDestination(waypoint.getLocation(), waypoint.getName())
                .build();

        this.request = DirectionServices.getDirectionsApi().startCalculatingDirections(context, request, this);
    }

    void setListener(RouteTrackerListener listener) {
        this.listener = listener;
    }

    void start() {
        // Guarded so the tracker never gets this listener twice.
        if (!started) {
            started = true;
            tracker.addListener(this);
        }
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    //Constructor

    RouteSegment(Waypoint waypoint) {
        this.tracker = new RouteTracker();
        this.waypoint = waypoint;
    }
}
