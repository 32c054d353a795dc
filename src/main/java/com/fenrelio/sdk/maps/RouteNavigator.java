/*
 * Drives route preview and turn-by-turn navigation by sitting between a DirectionsComponent
 * tracker and the NavigationView host. previewRoute and startNavigation hand the tracker a
 * RoutePlanState, with 0 for preview and 1 for navigation as its second argument, plus a listener
 * built here. Those listeners turn tracker events into view changes such as sheets, preview mode
 * and drawn routes, then forward them to the caller's RouteListener. acceptRoute later restarts
 * the tracker in navigation mode from the plan and listener saved by previewRoute, so previewRoute
 * must run first. Zoom carries across through pendingZoom, which is captured from the plan or
 * camera and applied on the handler.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.os.Handler;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.directions.DirectionsComponent;
import com.fenrelio.sdk.directions.DirectionsException;
import com.fenrelio.sdk.directions.DirectionsResponse;
import com.fenrelio.sdk.directions.Route;
import com.fenrelio.sdk.directions.RouteListener;
import com.fenrelio.sdk.directions.RouteOptionsFactory;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.directions.RoutePlanState;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.directions.RouteTrackerProgress;
import com.fenrelio.sdk.directions.Waypoint;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class RouteNavigator {

    private final NavigationView view;
    private final DirectionsComponent tracker;
    private final Context context;

    /**
     * new Handler() binds to the looper of the constructing thread, so this object must be built
     * on a thread with a looper. Posted zoom changes and route drawing run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Saved by previewRoute so acceptRoute can restart with the same plan, options factory and
     * listener; both stay null until the first preview.
     */
    private RoutePlan routePlan = null;
    private RouteListener routeListener = null;
    /**
     * -1 means no zoom is pending; captureStartZoom sets it and applyPendingZoom resets it to -1
     * after applying.
     */
    private double pendingZoom = -1;
    /**
     * Set by startNavigation so the first onPlanReady applies the captured zoom; that callback
     * clears it either way.
     */
    private boolean resetZoomOnStart = false;

    RouteNavigator(Context context, NavigationView view) {
        this.context = context;
        this.view = view;
        // The tracker is obtained from the shared MapProvider instance via createMapView, not
        // constructed here.
        this.tracker = MapProvider.getInstance().createMapView(context);
    }

    /**
     * Shows the snapped hint only when the host has a user location whose provider is one of the
     * four names listed. A null location, or any other provider, leaves the view unchanged.
     */
    private void notifyIfSnapped() {
        List<String> gpsProviders = new ArrayList<>();
        gpsProviders.add("gps");
        gpsProviders.add("gps-snapper");
        gpsProviders.add("network");
        gpsProviders.add("network-snapper");
        Location snapped_location = view.getUserLocation();
        if (snapped_location != null && gpsProviders.contains(snapped_location.getProvider())) {
            view.showSnappedHint();
        }
    }

    private void applyPendingZoom() {
        // Posted, so the check reads routePlan and pendingZoom as they are when the handler runs,
        // not when this is called. The zoom is skipped if a preview plan exists and either no zoom
        // is pending or that plan has a preset origin. Without a saved plan, the stored value is
        // applied.
        handler.post(() -> {
            if (routePlan != null && (pendingZoom == -1 || routePlan.origin != null)) {
                return;
            }
            view.setZoom(pendingZoom);
            pendingZoom = -1;
        });
    }

    void resume() {
        Monitor.add("[ROUTING]", "resuming navigation");
        tracker.reset();
        // requireNonNull throws if the tracker has no plan, so resume and pause may only be called
        // after routing has been started.
        if (Objects.requireNonNull(tracker.getRoutePlan()).showNavigationView) {
            view.setNavigationMode(true);
        }
    }

    boolean isActive() {
        return tracker.isOffRoute();
    }

    void pause() {
        Monitor.add("[ROUTING]", "pausing navigation");
        tracker.stop();
        if (Objects.requireNonNull(tracker.getRoutePlan()).showNavigationView) {
            view.setNavigationMode(false);
        }
    }

    /**
     * Host surface the navigator drives. As an AnnotationCallback, it is also passed directly to
     * the tracker in startRoutingWithAnnotations.
     */
    interface NavigationView extends DirectionsComponent.AnnotationCallback {

        void setInteractive(boolean enabled);

        void setZoom(double zoom);

        void setNavigationMode(boolean enabled);

        void setPreviewMode(boolean enabled);

        Location getUserLocation();

        CameraPosition getCameraPosition();

        void showRoute(Route route, int padding, boolean zoomToRoute);

        void clearRoute();

        void showMessage(String message);

        void showNavigationSheet(NavigationBottomSheetOptions options);

        void showPreviewSheet(NavigationPreviewBottomSheetOptions options);

        void hideSheets();

        void showSnappedHint();
    }

    /**
     * Preview-stage listener. On a ready plan it shows the preview sheet, draws the first route
     * and passes the response on. On error it stops tracking, leaves preview mode and hides the
     * sheets if the plan uses them.
     */
    private DirectionsComponent.RoutingListener createPreviewCallbacks(RouteListener userListener) {
        return new DirectionsComponent.RoutingListener() {
            @Override
            public void onStart() {
                if (userListener != null) {
                    userListener.onNavigationStopped();
                }
            }

            @Override
            public void onPlanReady(RoutePlan plan, DirectionsResponse response, RouteStep nextStep) {
                showPreviewSheet(plan, response);
                drawRoute(plan, response);
                if (userListener != null) {
                    userListener.onDirections(response);
                }
            }

            @Override
            public void onPlanError(RoutePlan plan, DirectionsException exception) {
                Monitor.e("Routing error: " + exception.getLocalizedMessage());
                setTrackingEnabled(false);
                view.setPreviewMode(false);
                if(plan.showNavigationView){
                    view.hideSheets();
                }
                if (userListener != null) {
                    userListener.onError(exception);
                }
            }

        };
    }

    private void showPreviewSheet(RoutePlan plan, DirectionsResponse response) {
        // Plans that opt out of the navigation view get no preview sheet.
        if (plan.showNavigationView) {
            view.showPreviewSheet(new NavigationPreviewBottomSheetOptions()
                    .withRoutePlan(plan)
                    .withDirections(response));
        }
    }

    void previewRoute(RoutePlan plan, RouteOptionsFactory factory, Location snappedLocation, RouteListener listener) {
        // Stored for acceptRoute, which reuses this plan, its routeOptionsFactory and this
        // listener.
        this.routePlan = plan;
        this.routeListener = listener;
        view.setInteractive(plan.origin == null); // User should only be allowed to move the map when there's no preset origin.
        tracker.startRoutingWithAnnotations(new RoutePlanState(plan, 0, snappedLocation), factory, view, createPreviewCallbacks(listener));
    }

    void startNavigation(RoutePlan plan, RouteOptionsFactory factory, Location snappedLocation, RouteListener listener) {
        // Unlike previewRoute, this neither stores the plan nor the listener, so a later
        // acceptRoute still refers to any earlier preview.
        tracker.startRoutingWithAnnotations(new RoutePlanState(plan, 1, snappedLocation), factory, view, createNavigationCallbacks(listener));
        // The zoom is captured before the tracker's first plan callback; onPlanReady then applies
        // it because resetZoomOnStart is set below.
        captureStartZoom(plan);

        // We should attempt a zoom update when we get the initial plan response.
        resetZoomOnStart = true;
    }

    private void drawRoute(RoutePlan plan, DirectionsResponse response) {
        // Runs on the handler. It captures the zoom to restore later, then draws only the first
        // route of the response. The camera moves to fit the route only when the plan has no
        // preset origin, matching the interactivity rule in previewRoute. A response with no
        // routes makes next() throw NoSuchElementException.
        handler.post(() -> {
            captureStartZoom(plan);
            boolean moveCamera = plan.origin == null;
            view.showRoute(response.getRoutes().iterator().next(), plan.previewCameraPadding, moveCamera);
        });
    }

    /**
     * A startZoomLevel of -1 means the plan sets no zoom, so the camera's current zoom is kept.
     * For example, startZoomLevel 17 gives pendingZoom 17, while -1 with the camera at 14.5 gives
     * 14.5.
     */
    private void captureStartZoom(RoutePlan plan) {
        if (plan.startZoomLevel != -1) {
            pendingZoom = plan.startZoomLevel;
        } else {
            pendingZoom = this.view.getCameraPosition().zoom;
        }
    }

    /**
     * Finds the given waypoint in the tracker's plan and adds the one after it. With three
     * waypoints, index 2 adds nothing and leaves navigation mode untouched. A waypoint not in the
     * list gives indexOf -1, so the first waypoint is added. requireNonNull throws if the tracker
     * has no plan.
     */
    void advanceWaypoint(Waypoint currentWaypoint) {
        List<Waypoint> waypoints = Objects.requireNonNull(tracker.getRoutePlan()).waypoints;
        int currentIndex = waypoints.indexOf(currentWaypoint);
        if (currentIndex < (waypoints.size() - 1)) {
            Waypoint nextWaypoint = waypoints.get(currentIndex + 1);
            tracker.addWaypoint(nextWaypoint);
            view.setNavigationMode(false);
        }
    }

    /**
     * Navigation-stage listener. Each tracker event may refresh the navigation sheet with an event
     * number (0 plan ready, 2 route updated, 3 step changed, 4 progress, 5 plan started), then
     * forwards to the caller's listener when one was given.
     */
    private DirectionsComponent.RoutingListener createNavigationCallbacks(RouteListener userListener) {
        return new DirectionsComponent.RoutingListener() {
            @Override
            public void onStart() {
                view.setPreviewMode(false);
                if (userListener != null) {
                    userListener.onNavigationStopped();
                }
            }

            @Override
            public void onWaypointReached(Waypoint waypoint) {
                if (userListener != null) {
                    userListener.onWaypointReached(waypoint);
                }
            }

            @Override
            public void onPlanReady(RoutePlan plan, DirectionsResponse response, RouteStep nextStep) {
                // The event-0 sheet appears here only for plans with a preset origin; acceptRoute
                // shows event 0 itself after accepting a preview.
                if (plan.showNavigationView && plan.origin != null) {
                    showNavigationSheet(0);
                }
                notifyIfSnapped();
                view.setPreviewMode(true);
                // Zoom is applied only on the first plan after startNavigation; the flag is
                // cleared unconditionally, so later plan callbacks leave the zoom alone.
                if (resetZoomOnStart) {
                    applyPendingZoom();
                }
                resetZoomOnStart = false;
                if (userListener != null) {
                    userListener.onDirections(response);
                }
            }

            @Override
            public boolean shouldReroute(RoutePlan plan) {
                // The decision to reroute is left to the caller's listener, and the rerouting
                // message is shown only when a listener exists; without one this answers false.
                if (userListener != null) {
                    view.showMessage(context.getResources().getString(R.string.sp_accessibility_rerouting));
                    return userListener.onReRouteRecommended(plan);
                }
                return false;
            }

            @Override
            public void onRouteUpdated(RoutePlan plan, DirectionsResponse response, RouteStep nextStep) {
                if (plan.showNavigationView) {
                    showNavigationSheet(2);
                }
                view.setPreviewMode(true);
                if (userListener != null) {
                    userListener.onDirections(response);
                }
            }

            @Override
            public void onStepChanged(RoutePlan plan, RouteStep newStep) {
                if (plan.showNavigationView) {
                    showNavigationSheet(3);
                }
                if (userListener != null && !TokenGuard.isTokenValid()) {
                    userListener.onStepEntered(newStep);
                }
            }

            @Override
            public void onProgress(RoutePlan plan, RouteTrackerProgress progress) {
                if (plan.showNavigationView) {
                    showNavigationSheet(4);
                }
                if (userListener != null) {
                    userListener.onProgress(progress);
                }
            }

            @Override
            public void onPlanStarted(RoutePlan plan) {
                if (plan.showNavigationView) {
                    showNavigationSheet(5);
                }
                if (userListener != null) {
                    userListener.onDestinationReached();
                }
            }

            @Override
            public void onPlanError(RoutePlan plan, DirectionsException exception) {
                Monitor.e("Routing error: " + exception.getLocalizedMessage());
                // Leaves preview mode and hides the sheets before setTrackingEnabled stops the
                // tracker and clears the drawn route, then reports the error.
                view.setPreviewMode(false);
                if(plan.showNavigationView){
                    view.hideSheets();
                }
                setTrackingEnabled(false);
                if (userListener != null) {
                    userListener.onError(exception);
                }
            }
        };
    }

    void recalculateRoute(RoutePlan plan, Location snappedLocation) {
        // Replaces the tracker's spec with a navigation-stage state (1) for the new plan, passing
        // no factory or listener.
        tracker.setRouteSpec(new RoutePlanState(plan, 1, snappedLocation));
    }

    void acceptRoute(Location snappedLocation) {
        // Does nothing until previewRoute has stored a plan. tracker.isOffRoute() then chooses
        // between restarting in navigation mode with the stored factory and listener, or reporting
        // a DirectionsException to the stored listener.
        if (routePlan != null) {
            if (tracker.isOffRoute()) {
                tracker.startRouting(new RoutePlanState(routePlan, 1, snappedLocation), routePlan.routeOptionsFactory, createNavigationCallbacks(routeListener));
                // Posts the zoom captured when the preview route was drawn, then shows the event-0
                // sheet. That sheet itself appears only while the tracker is running.
                applyPendingZoom();
                showNavigationSheet(0);
                if (routeListener != null) {
                    routeListener.onRouteAccepted();
                }
            } else {
                Monitor.e("Attempting to accept route even though we are not in preview mode");
                if (routeListener != null) {
                    routeListener.onError(new DirectionsException("Attempting to accept route even though we are not in preview mode."));
                }
            }
        }
    }

    boolean isRouting() {
        return tracker.isFinished();
    }

    void updateLocation(Location location) {
        // Locations that arrive while the tracker isn't running are dropped rather than queued.
        if (tracker.isRunning()) {
            tracker.updateLocation(location);
        }
    }

    void moveToWaypoint(Waypoint waypoint) {
        tracker.addWaypoint(waypoint);
        view.setNavigationMode(false);
    }

    boolean isTracking() {
        return tracker.isRunning();
    }

    /**
     * Whatever the value, this also leaves preview mode and clears the drawn route, so enabling
     * tracking through it still removes the route from the map.
     */
    void setTrackingEnabled(boolean enabled) {
        tracker.setRunning(enabled);
        view.setPreviewMode(false);
        view.clearRoute();
    }

    private void showNavigationSheet(int type) {
        // The sheet is built entirely from the tracker's current steps, step, progress, plan and
        // response. Nothing is shown unless the tracker is running and its plan wants the
        // navigation view, and requireNonNull throws if it is running without a plan.
        if (tracker.isRunning() && Objects.requireNonNull(tracker.getRoutePlan()).showNavigationView) {
            view.showNavigationSheet(new NavigationBottomSheetOptions()
                    .withEvent(type)
                    .withSteps(tracker.getSteps())
                    .withCurrentStep(tracker.getCurrentStep())
                    .withProgress(tracker.getProgress())
                    .withRoutePlan(tracker.getRoutePlan())
                    .withDirections(tracker.getResponse()));
        }
    }

}
