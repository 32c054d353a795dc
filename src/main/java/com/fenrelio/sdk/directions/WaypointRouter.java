/*
 * Navigates a route plan through several waypoints, giving each waypoint its own RouteSegment.
 * startRoutingWithAnnotations creates the segments, ordering the waypoints with RouteSequencer
 * first when waypointOptions are set. A fixed origin, the user location or the first location
 * received then chains their start points and starts every directions request. When the last
 * pending segment reports through onRouteCancelled, completeRoute merges the unreached segments'
 * steps into one route with WaypointRouteStep markers, creates annotations and a response, and
 * calls onPlanReady. Later locations go to the current segment's tracker, whose events return here
 * as RouteTrackerListener callbacks; setRouteSpec swaps in segments prepared by a SegmentPlanner,
 * and setRunning tears everything down.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.maps.FenrelioAnnotation;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Routes a plan through its waypoints, one RouteSegment per waypoint.
 */
final class WaypointRouter implements DirectionsComponent, RouteTrackerListener {

    private final Context context;

    //State
    private boolean active = false; // is actively navigating
    /**
     * Set by resolveRerouteHandler from routeCallback.shouldReroute; while true, locations neither
     * start requests nor reach the tracker.
     */
    private boolean rerouting = false; // rerouting is handled by the app
    /**
     * While true, the next location given to handleLocation starts segment requests (or feeds the
     * pending SegmentPlanner) instead of being tracked; onOffRouteChanged sets it to the off-route
     * value.
     */
    private boolean initializing = true;
    private RoutingListener routeCallback;
    private AnnotationCallback annotator;
    private final List<FenrelioAnnotation> annotations = new ArrayList<>();

    //Steps
    private final ArrayList<RouteStep> steps = new ArrayList<>();
    /**
     * Shared placeholder returned by getCurrentStep and getSteps while a step is pending or no
     * segment is current.
     */
    private final static RouteStep emptyStep = new RerouteStep();

    //Core
    private DirectionsResponse response = null;
    private RouteOptionsFactory optionsFactory;
    private RoutePlan plan;
    private RoutePlanState planSource;
    private Route route;

    //Multisegment
    private List<Waypoint> waypoints;
    private final List<RouteSegment> segments = new ArrayList<>();
    private RouteSegment currentSegment = null;

    /**
     * While true, getCurrentStep, getProgress and getSteps return placeholders instead of segment
     * data.
     */
    private boolean stepPending = false;

    //Rerouting
    private SegmentPlanner rerouter = null;

    WaypointRouter(Context context) {
        this.context = context;
    }

    /**
     * Old segments are deactivated, cancelled and detached before the lists are swapped, so their
     * callbacks no longer reach this router.
     */
    private void applyRerouteSegments(List<RouteSegment> rerouted) {
        initializing = false;
        steps.clear();
        response = null;
        currentSegment = null;
        for (RouteSegment segment : segments) {
            segment.deactivate();
            segment.cancel();
            segment.setListener(null);
        }
        segments.clear();
        segments.addAll(rerouted);
        findCurrentSegment();
        if (currentSegment != null) {
            // The new segments report here only once a current segment is found; onStepChanged
            // then rebuilds steps, annotations and the response.
            for (RouteSegment segment : segments) {
                segment.setListener(this);
            }
            currentSegment.start();
            onStepChanged(currentSegment, currentSegment.getCurrentStep());
        } else {
            Monitor.add("[ ERROR ]", "Did not find current Route segment!");
            routeCallback.onPlanError(planSource.getPlan(), new DirectionsException("Reroute was successful but couldn't resolve current route segment"));
        }
        rerouter = null;
    }

    private void handleLocation(Location location) {
        // Example: after onOffRouteChanged(true) with SDK rerouting, the next location clears
        // initializing and re-requests every unreached segment from that location; with app
        // rerouting, every location goes to feedLocation.
        if (initializing && !rerouting) {
            initializing = false;
            if (rerouter != null) {
                rerouter.onLocation(location);
            } else {
                assignSegmentLocations(location);
                startSegments();
            }
        } else {
            feedLocation(location);
        }
    }

    /**
     * The old segment is detached from its tracker first, so only the new one produces tracker
     * events.
     */
    private void setCurrentSegment(RouteSegment segment) {
        if (currentSegment != null) {
            currentSegment.deactivate();
        }
        currentSegment = segment;
    }

    private void resolveRerouteHandler() {
        rerouting = routeCallback.shouldReroute(planSource.getPlan());
        if (rerouting) {
            Monitor.add("[ROUTING]", "rerouting handled by the APP: " + this);
        } else {
            Monitor.add("[ROUTING]", "rerouting handled by the SDK: " + this);
        }
    }

    private void clearAnnotations() {
        // Needs a non-null annotator; the current annotations are handed over before the local
        // list is emptied.
        annotator.onAnnotations(annotations);
        annotations.clear();
    }

    /**
     * Concatenates the steps of each unreached segment that has a route, each followed by a marker
     * step. Example: segments A (reached), B and C, with C at plan.destination, give B's steps,
     * marker B (waypoint), C's steps, marker C (destination); only an exact distance of 0 counts
     * as the destination.
     */
    private Route buildRoute() {
        final List<RouteStep> routeSteps = new ArrayList<>();
        for (RouteSegment segment : segments) {
            if (!segment.isDestinationReached() && segment.getRoute() != null) {
                Route segmentRoute = segment.getRoute();
                routeSteps.addAll(segmentRoute.getSteps());
                boolean isDestination = plan.destination.distanceTo(segment.getWaypoint().getLocation()) == 0;
                routeSteps.add(new WaypointRouteStep(segment.getWaypoint(), isDestination, plan.name));
            }
        }
        try {
            if (Monitor.isIsEnabled()) {
                Monitor.add("[ROUTING]", "Route Steps:");
                for (RouteStep step : routeSteps) {
                    Monitor.add("[ROUTING]", "... " + step);
                }
            }
            return new RouteImpl(plan.destination, routeSteps);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        // A JSONException from RouteImpl is printed and ends in null, which applyRoute reports as
        // a plan error.
        return null;
    }

    /**
     * Every segment gets the next-segment factory, then the current segment's entry is overwritten
     * with the current-segment factory; currentSegment must be set.
     */
    private HashMap<Waypoint, RouteOptionsFactory> buildOptionsByWaypoint() {
        final HashMap<Waypoint, RouteOptionsFactory> factoryMap = new HashMap<>();
        for (RouteSegment segment : segments) {
            factoryMap.put(segment.getWaypoint(), plan.nextRouteSegmentOptionsFactory);
        }
        factoryMap.put(currentSegment.getWaypoint(), plan.currentRouteSegmentOptionsFactory);
        return factoryMap;
    }

    /**
     * With a fixed origin, requests start at once and initializing is cleared; with no origin and
     * no known user location, nothing starts until updateLocation supplies a location.
     */
    private void startFromOrigin() {
        final Location origin = plan.origin;
        if (origin != null) {
            initializing = false;
            assignSegmentLocations(origin);
            startSegments();
        } else if (LocationServices.getLocationProvider().hasUserLocation()) {
            handleLocation(LocationServices.getLocationProvider().getUserLocation());
        }
    }

    private void createSegments() {
        if (waypoints.isEmpty()) {
            Monitor.add("[ ERROR ]", "No Waypoints added, cannot route");
        }
        for (int i = 0; i < waypoints.size(); ++i) {
            final RouteSegment segment = new RouteSegment(waypoints.get(i));
            segment.setThresholds(plan.goalDistanceThreshold, plan.rerouteThreshold);
            segment.setUseBearing(plan.useRouteBearing);
            segment.setRetryLimit(plan.origin == null ? plan.retryCount : 0);
            segments.add(segment);
        }
    }

    private void startSegments() {
        for (RouteSegment segment : segments) {
            if (!segment.isDestinationReached()) {
                segment.startRequest(context, plan, this);
            }
        }
    }

    /**
     * Runs once no segment is requesting; finding no current segment means every segment is
     * reached, which is reported as a plan error.
     */
    private void completeRoute() {
        findCurrentSegment();
        if (routeCallback != null) {
            if (currentSegment != null) {
                stepPending = false;
                applyRoute();
                if (route != null) {
                    routeCallback.onPlanReady(plan, response, currentSegment.getCurrentStep());
                }
            } else {
                routeCallback.onPlanError(plan, new DirectionsException(
                        "WaypointRouteFinder failed to resolve current route: " + segments
                ));
            }
        }
    }

    /**
     * Picks the first unreached segment in list order; if all are reached, currentSegment keeps
     * its previous value.
     */
    private void findCurrentSegment() {
        for (RouteSegment segment : segments) {
            if (!segment.isDestinationReached()) {
                currentSegment = segment;
                break;
            }
        }
    }

    /**
     * Order matters: old annotations are cleared before the new route is built, the options map
     * needs currentSegment, and the response source is the first segment's start location.
     */
    private void applyRoute() {
        clearAnnotations();
        route = buildRoute();
        if (route == null) {
            routeCallback.onPlanError(plan, new DirectionsException("WaypointRouteFinder failed to build route: " + segments));
            return;
        }
        annotations.addAll(annotator.createAnnotations(route, planSource, buildOptionsByWaypoint(), optionsFactory));
        steps.clear();
        steps.addAll(route.getSteps());
        response = createResponse(segments.get(0).getLastLocation(), route);

        // In preview the route is only shown; tracking starts when startRouting accepts the plan.
        if (!planSource.isPreview()) {
            currentSegment.start();
        } else {
            Monitor.add("[ROUTING]", "Waiting for route to be accepted...");
        }
    }

    // DirectionsComponent

    @Override
    public boolean isOffRoute() {
        return planSource.isPreview();
    }

    @Override
    public boolean isFinished() {
        // The loop returns on its first pass, so the result is the first segment's paused flag, or
        // false when there are no segments.
        for (RouteSegment segment : segments) {
            return segment.isPaused();
        }
        return false;
    }

    @Override
    public RouteStep getCurrentStep() {
        return !isStepPending() && currentSegment != null ? currentSegment.getCurrentStep() : emptyStep;
    }

    @Override
    public RouteTrackerProgress getProgress() {
        return !isStepPending() && currentSegment != null ? currentSegment.getProgress() : null;
    }

    @Override
    public RoutePlan getRoutePlan() {
        return plan;
    }

    /**
     * Returns a new list, so callers cannot change the stored steps.
     */
    @Override
    public ArrayList<RouteStep> getSteps() {
        final ArrayList<RouteStep> result = new ArrayList<>();
        if (isStepPending()) {
            result.add(emptyStep);
        } else {
            result.addAll(steps);
        }
        return result;
    }

    public boolean isStepPending() {
        return stepPending;
    }

    @Override
    public String toString() {
        return Utils.toString(this, "plan=" + plan);
    }

    private boolean hasNextSegment(RouteSegment currentSegment) {
        // Example: with 3 segments, index 2 is the last and gives false; indexes 0 and 1 give
        // true.
        return segments.indexOf(currentSegment) != segments.size() - 1;
    }

    @Override
    public void startRoutingWithAnnotations(RoutePlanState planSource, RouteOptionsFactory optionsFactory,
                                            AnnotationCallback annotator, RoutingListener callback) {
        // A plan already running is torn down without calling onStart.
        if (active) {
            setRunning(false);
        }
        this.routeCallback = callback;
        this.annotator = annotator;
        this.planSource = planSource;
        plan = planSource.getPlan();
        active = true;
        initializing = true;
        this.optionsFactory = optionsFactory;
        currentSegment = null;

        // Waypoint ordering runs asynchronously; initializing stays false meanwhile so locations
        // do not start segments, and the callback appends the plan destination as the final
        // waypoint before creating segments.
        if (plan.waypointOptions.size() != 0) {
            initializing = false;
            final RouteSequencer sequencer = new RouteSequencer(context);
            Location origin = plan.origin;
            sequencer.start(origin != null ? origin : LocationServices.getLocationProvider().getUserLocation(), plan.waypointOptions, optimizedWayPoints -> {
                waypoints = optimizedWayPoints;
                optimizedWayPoints.add(new Waypoint(plan.destination));
                createSegments();
                initializing = true;
                startFromOrigin();
            });
        } else {
            waypoints = plan.waypoints;
            createSegments();
            startFromOrigin();
        }
    }

    /**
     * Skips reached segments and chains the rest: with A reached and B, C pending, B starts at
     * origin and C at B's waypoint location.
     */
    private void assignSegmentLocations(Location origin) {
        final List<RouteSegment> waypoints = new ArrayList<>();
        for (RouteSegment segment : segments) {
            if (!segment.isDestinationReached()) {
                waypoints.add(segment);
            }
        }

        for (int i = 0; i < waypoints.size(); ++i) {
            waypoints.get(i).setLastLocation(i == 0 ? origin : waypoints.get(i - 1).getWaypoint().getLocation());
        }
    }

    /**
     * Each segment calls this when its first directions arrive; the route is completed only by the
     * call that finds no segment still requesting.
     */
    @Override
    public void onRouteCancelled(RouteSegment segment) {
        for (RouteSegment next : segments) {
            if (next.isRequesting()) {
                return;
            }
        }
        completeRoute();
    }

    @Override
    public void reset() {
        // Paused segments only log reroute recommendations; reset resumes them and stop pauses
        // them.
        setSegmentsPaused(false);
    }

    @Override
    public void stop() {
        setSegmentsPaused(true);
    }

    private void feedLocation(Location loc) {
        // Nothing is tracked until a route has been applied and annotations exist.
        if (!annotations.isEmpty()) {
            // With a fixed origin, locations only update the annotator; otherwise they reach the
            // current segment's tracker, except while a step is pending, in preview or while the
            // app handles rerouting.
            if (plan.origin != null || isStepPending() || currentSegment == null || planSource.isPreview() || rerouting) {
                if (plan.origin != null) {
                    annotator.onLocation(loc);
                }
            } else {
                currentSegment.setTrackerLocation(loc);
            }
        }
    }

    @Override
    public void onStepCompleted(RouteSegment segment, RouteStep step) {
        Monitor.add("[ROUTING]", "step entered: " + step);
        routeCallback.onStepChanged(plan, step);
    }

    @Override
    public void onRouteFinished(RouteSegment segment) {
        // Reaching any segment but the last reports that waypoint; reaching the last is reported
        // through onPlanStarted.
        if (hasNextSegment(segment)) {
            //waypoint reached
            Monitor.add("[ROUTING]", "waypoint reached: " + segment.getWaypoint());
            routeCallback.onWaypointReached(segment.getWaypoint());

        } else {
            //destination reached
            Monitor.add("[ROUTING]", "destination reached: " + plan);
            routeCallback.onPlanStarted(plan);
        }
    }

    @Override
    public synchronized void startRouting(RoutePlanState routePlanState, RouteOptionsFactory optionsFactory, RoutingListener callback) {

        Monitor.add("[ROUTING]", "accept: " + routePlanState.getPlan());
        // Accepting needs a route already resolved; the response and step prepared by
        // completeRoute are reported again to the new callback.
        if (currentSegment != null) {

            planSource = routePlanState;
            routeCallback = callback;
            routeCallback.onPlanReady(plan, response, currentSegment.getCurrentStep());
            this.optionsFactory = optionsFactory;

            //hide existing segment annotations
            final List<FenrelioAnnotation> existing = new ArrayList<>();
            // The new annotations are created and added before the old ones are handed to
            // onAnnotations and removed, leaving only the new set in the list.
            existing.addAll(annotations);
            annotations.addAll(annotator.createAnnotations(route, planSource, buildOptionsByWaypoint(), this.optionsFactory));
            annotator.onAnnotations(existing);
            annotations.removeAll(existing);

            currentSegment.start();
        } else if (routeCallback != null) {
            // Debug values in order: active, isStepPending(), rerouting, stepPending,
            // isOffRoute(), segments.
            routeCallback.onPlanError(plan, new DirectionsException(
                    "WaypointRouteFinder failed to accept route. Debug data: 1=" + active + ", " +
                            "2=" + isStepPending() + ", 3=" + rerouting + ", 4=" + stepPending + ", " +
                            "5=" + isOffRoute() + ", 6=" + segments
            ));
        }
    }

    private void setSegmentsPaused(boolean pause) {
        for (RouteSegment segment : segments) {
            segment.setPaused(pause);
        }
    }

    @Override
    public DirectionsResponse getResponse() {
        return response;
    }

    @Override
    public void setRouteSpec(RoutePlanState plan) {
        Monitor.add("[ROUTING]", "update: " + plan);

        rerouting = false;

        // Any earlier planner is cleared so its segments cannot report into this replacement.
        if (rerouter != null) {
            rerouter.clear();
        }
        rerouter = new SegmentPlanner();
        // The planner may start at once from the plan origin or user location; otherwise it waits
        // for handleLocation to pass a first location while initializing is set.
        rerouter.start(context, plan, new SegmentPlanner.RerouteCallback() {

            @Override
            public void onSuccess(List<RouteSegment> segments) {
                Monitor.add("[ROUTING]", "Reroute succeeded, replacing old route");
                applyRerouteSegments(segments);
            }

            @Override
            public void onFailure() {
                Monitor.add("[ROUTING]", "Reroute failed, keeping old route");
                // On failure the old segments keep navigating and the planner is dropped.
                rerouter.clear();
                rerouter = null;
            }
        });
    }

    @Override
    public void updateLocation(Location location) {
        handleLocation(location);
    }

    @Override
    public void addWaypoint(Waypoint waypoint) {
        // Matches by reference, not by equality; the matching segment becomes current and all
        // unreached segments re-request from the user's location.
        for (RouteSegment candidate : segments) {
            if (candidate.getWaypoint() == waypoint) {
                final Location location = LocationServices.getLocationProvider().getUserLocation();
                // Clearing the flag makes that segment count as unreached again, so location
                // chaining and startSegments include it.
                if (currentSegment != null && waypoint == currentSegment.getWaypoint()) {
                    //currentSegment being the one that has just reached the Waypoint
                    currentSegment.clearDestinationReached();
                }
                assignSegmentLocations(location);
                setCurrentSegment(candidate);
                startSegments();
            }
        }
    }

    /**
     * Wraps the merged route as the only route of a response, with the first segment's start as
     * the source.
     */
    private DirectionsResponse createResponse(Location source, Route route) {
        return new DirectionsResponse() {
            @Override
            public Location getSource() {
                return source;
            }

            @Override
            public List<Route> getRoutes() {
                final List<Route> list = new ArrayList<>();
                list.add(route);
                return list;
            }
        };
    }

    // RouteTrackerListener

    @Override
    public void onRouteError(RouteSegment segment, DirectionsException exception) {
        // A segment's final error ends the whole plan; teardown runs without onStart.
        routeCallback.onPlanError(plan, exception);
        setRunning(false);
    }

    @Override
    public void onProgressUpdated(RouteSegment segment, RouteTrackerProgress progress) {
        routeCallback.onProgress(plan, progress);
    }

    @Override
    public void onRouteStarted(RouteSegment segment) {
        Monitor.add("[ROUTING]", "reroute recommended: " + segment);
        resolveRerouteHandler();
        // With SDK rerouting, or with no user location, the segment is flagged off route, which
        // sets initializing so the next location re-requests the segments.
        if (LocationServices.getLocationProvider().getUserLocation() == null || !rerouting) {
            onOffRouteChanged(segment, true);
        }
    }

    @Override
    public void onStepChanged(RouteSegment segment, RouteStep step) {
        // Called after a reroute response and from applyRerouteSegments; the plan is refreshed
        // with the user location before the route, annotations and response are rebuilt.
        stepPending = false;

        planSource.refresh(LocationServices.getLocationProvider().getUserLocation());
        applyRoute();

        if (route != null) {
            routeCallback.onRouteUpdated(plan, response, step);
        }
    }

    @Override
    public void onOffRouteChanged(RouteSegment segment, boolean offRoute) {
        // Off route makes the next location restart requests through handleLocation; false returns
        // locations to tracking.
        initializing = offRoute;
    }

    @Override
    public void onLocationUpdated(RouteSegment segment, Location location) {
        annotator.onLocation(location);
    }

    @Override
    public void setRunning(boolean runCallback) {
        // Segments are cancelled before the list is cleared; the annotator is used by
        // clearAnnotations before it is nulled, and routeCallback is nulled only after onStart.
        for (RouteSegment segment : segments) {
            segment.cancel();
        }
        rerouting = false;
        initializing = false;
        active = false;
        stepPending = false;
        steps.clear();
        response = null;
        currentSegment = null;
        segments.clear();
        if (rerouter != null) {
            rerouter.clear();
            rerouter = null;
        }
        if (annotator != null) {
            clearAnnotations();
        }
        annotator = null;
        if (runCallback && routeCallback != null) {
            routeCallback.onStart();
        }
        routeCallback = null;
    }

    @Override
    public boolean isRunning() {
        return active;
    }
}
