package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.FenrelioPreferenceManager;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;
import com.fenrelio.sdk.maps.defaults.DefaultNextWaypointRouteOptionsFactory;
import com.fenrelio.sdk.maps.defaults.DefaultRouteOptionsFactory;
import com.fenrelio.sdk.maps.defaults.DefaultRoutePreviewOptionsFactory;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The RoutePlan acts as a description of a travel plan.
 */
public final class RoutePlan {

    /**
     * The optional origin where the navigation starts.
     */
    public final Location origin;
    /**
     * The optional list of waypoints where the navigation has to travel to.
     */
    public final List<Waypoint> waypoints;
    /**
     * The optional destination where the navigation ends to.
     */
    public final Location destination;
    /**
     * The name of the route. Defaults to the name of the final destination.
     */
    public final String name;
    /**
     * The margin in pixels around the route when the camera fits the bounds of the route.
     */
    public final int previewCameraPadding;
    /**
     * The route formatting factory used for the preview route display.
     */
    public final RouteOptionsFactory previewRouteOptionsFactory;
    /**
     * The threshold in meters to consider the next destination reached.
     */
    public final int goalDistanceThreshold;
    /**
     * The threshold in meters when user goes astray before a re-route is initiated.
     */
    public final int rerouteThreshold;
    /**
     * The retry count of routing data requests.
     */
    public final int retryCount;
    /**
     * Is a default navigation view shown for the user during navigation.
     */
    public final boolean showNavigationView;
    /**
     * The route formatting factory used for the active route.
     */
    public final RouteOptionsFactory routeOptionsFactory;
    /**
     * The route formatting factory used for the traveled part of the route.
     */
    public final RouteOptionsFactory currentRouteSegmentOptionsFactory;
    /**
     * The route formatting factory used for the next waypoint part of the route.
     */
    public final RouteOptionsFactory nextRouteSegmentOptionsFactory;
    /**
     * The zoom level that is used when the navigation session starts. Set -1 to use the zoom level
     * of the map.
     */
    public final double startZoomLevel;
    /**
     * use accessibility elevator
     */
    public final boolean accessibility;
    /**
     * List of a lists of waypoints.  Used to allow user to select a selection of waypoints.
     */
    public final List<List<Waypoint>> waypointOptions;
    /**
     * Use route data for the bearing. When false, user location data is used.
     */
    public final boolean useRouteBearing;

    /**
     * The builder used to construct new Routes.
     */
    public static class Builder {

        /**
         * Ordered stops of the route. Once destination() has been called, its waypoint is kept as
         * the last element and waypoints() inserts before it. The same list instance is handed to
         * the built RoutePlan.
         */
        private final List<Waypoint> waypoints;
        private List<List<Waypoint>> waypointOptions;
        private int previewCameraPadding;
        private String name;
        private double startZoomLevel;
        private Location destination;
        private Location origin;
        private RouteOptionsFactory previewRouteOptionsFactory;
        private int goalDistanceThreshold;
        private int rerouteThreshold;
        private RouteOptionsFactory routeOptionsFactory;
        private RouteOptionsFactory currentRouteSegmentOptionsFactory;
        private RouteOptionsFactory nextRouteSegmentOptionsFactory;
        private boolean showNavigationView;
        private int retryCount;
        private boolean accessibility;
        private boolean useRouteBearing;

        /**
         * Creates a new RoutePlan builder.
         */
        public Builder() {
            origin = null;
            waypoints = new ArrayList<>();
            destination = null;
            // Thresholds and retry count are read from the default SdkConfig when the builder is
            // created, so later config changes do not affect an existing builder.
            goalDistanceThreshold = SdkConfig.getDefault().getNavigationDestinationThreshold();
            rerouteThreshold = SdkConfig.getDefault().getNavigationRerouteThreshold();
            retryCount = SdkConfig.getDefault().getNavigationRetryCount();
            showNavigationView = true;
            // Empty rather than null, because build() and destination(MetaFeature) only fill in a
            // name while it is still empty.
            name = "";
            previewCameraPadding = 250;
            // -1 leaves the map's current zoom level unchanged when navigation starts.
            startZoomLevel = -1.0d;
            // Defaults to the stored accessibility preference, or false when none has been stored.
            accessibility = FenrelioPreferenceManager.getInstance()
                    .getPreference("sp_preferences_accessibility", false);
            waypointOptions = new ArrayList<>();
            useRouteBearing = true;
        }

        /**
         * Sets whether accessible routing is used.
         *
         * @param accessibility if true elevator are preferred over stairs for routing
         * @return chaining the builder
         */
        public Builder accessibility(boolean accessibility) {
            this.accessibility = accessibility;
            return this;
        }

        /**
         * Creates a new RoutePlan instance according to definitions of this Builder.
         *
         * @return created RoutePlan
         */
        public RoutePlan build() {
            // This branch runs only when waypoints() was used without destination(). The last
            // waypoint becomes the destination, and its name becomes the route name unless a name
            // was already set. Example: waypoints A and B with no name give destination B and name
            // B.
            if (waypoints.size() > 0 && destination == null) {
                Waypoint waypoint = waypoints.get(waypoints.size() - 1);
                destination = waypoint.getLocation();
                if (name.isEmpty()) {
                    name = waypoint.getName();
                }
            }
            // Also reached when destination(Location) was given null, since the waypoint added for
            // it carries a null location.
            if (destination == null) {
                throw new IllegalArgumentException(
                        "Destination cannot be null. Use destination() or waypoints() to add destination."
                );
            }
            // Accepted ranges are retry count and goal threshold 0 or greater, reroute threshold 1
            // or greater, and padding 0 or greater. The start zoom level is not checked.
            if (retryCount < 0) {
                throw new IllegalArgumentException("retry() must be 0 or greater");
            }
            if (goalDistanceThreshold < 0) {
                throw new IllegalArgumentException("goalDistanceThreshold() must be 0 or greater");
            }
            if (rerouteThreshold < 1) {
                throw new IllegalArgumentException("rerouteThreshold() must be 1 or greater");
            }
            if (previewCameraPadding < 0) {
                throw new IllegalArgumentException("previewCameraPadding() must be 0 or greater");
            }
            // Missing styling factories are replaced with defaults. The current-segment factory
            // has no default and stays null unless it was set.
            if (previewRouteOptionsFactory == null) {
                previewRouteOptionsFactory = new DefaultRoutePreviewOptionsFactory();
            }
            if (routeOptionsFactory == null) {
                routeOptionsFactory = new DefaultRouteOptionsFactory();
            }
            if (nextRouteSegmentOptionsFactory == null) {
                nextRouteSegmentOptionsFactory = new DefaultNextWaypointRouteOptionsFactory();
            }
            // build() writes the derived destination, name and default factories back into the
            // builder, so a second call sees the same values.
            return new RoutePlan(this);
        }

        /**
         * Define the styling of an active route after the user has traveled part of it.
         *
         * @param factory of type RouteOptionsFactory
         * @return the builder chained
         * @see RouteOptionsFactory
         * @see RoutePlan
         */
        public Builder currentRouteSegmentOptionsFactory(RouteOptionsFactory factory) {
            this.currentRouteSegmentOptionsFactory = factory;
            return this;
        }

        /**
         * Set a destination that is used after all optional waypoints are navigated to.
         *
         * @param destination as Location. It is also added as the last waypoint.
         * @return chaining builder
         */
        public Builder destination(Location destination) {
            // Each call appends a new waypoint. Calling this twice leaves both locations in the
            // list, with the second one as the destination. Unlike the MetaFeature overload, this
            // does not change the route name.
            this.waypoints.add(new Waypoint(destination));
            this.destination = destination;
            return this;
        }

        /**
         * Sets the goal distance threshold to consider you have arrived to the next destination in
         * meters.
         *
         * @param goalDistanceThreshold threshold value in meters
         * @return chaining builder
         */
        public Builder goalDistanceThreshold(int goalDistanceThreshold) {
            this.goalDistanceThreshold = goalDistanceThreshold;
            return this;
        }

        /**
         * Sets the displayed name of the route.
         *
         * @param name to display if there's no custom name. If left empty, and navigation is started
         * using one or more waypoints, the name of the final destination will be used.
         * @return chaining builder
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Define the styling of the route before the user has navigated to the next waypoint. E.g. in
         * case of multiple waypoints, this is the route from previous waypoint to the current target
         * waypoint.
         *
         * @param factory of type RouteOptionsFactory
         * @return the builder chained
         * @see RouteOptionsFactory
         * @see RoutePlan
         */
        public Builder nextRouteSegmentOptionsFactory(RouteOptionsFactory factory) {
            this.nextRouteSegmentOptionsFactory = factory;
            return this;
        }

        /**
         * Set origin for the navigation.
         *
         * @param origin as Location
         * @return chaining builder
         */
        public Builder origin(Location origin) {
            this.origin = origin;
            return this;
        }

        /**
         * Sets the preview padding in pixels.
         *
         * @param previewCameraPadding padding around the route in pixels
         * @return chaining builder
         */
        public Builder previewCameraPadding(int previewCameraPadding) {
            this.previewCameraPadding = previewCameraPadding;
            return this;
        }

        /**
         * Define the styling of the preview route.
         *
         * @param factory of type RouteOptionsFactory
         * @return the builder chained
         * @see RouteOptionsFactory
         * @see RoutePlan
         */
        public Builder previewRouteOptionsFactory(RouteOptionsFactory factory) {
            this.previewRouteOptionsFactory = factory;
            return this;
        }

        /**
         * Sets the reroute threshold to consider a re-route is needed to initiate. This is the
         * distance you need to go away from the planned route.
         *
         * @param rerouteThreshold threshold value in meters
         * @return chaining builder
         */
        public Builder rerouteThreshold(int rerouteThreshold) {
            this.rerouteThreshold = rerouteThreshold;
            return this;
        }

        /**
         * Defines a retry count for network requests.
         *
         * @param retryCount retry count in the network request
         * @return chaining builder
         */
        public Builder retry(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        /**
         * Define the styling of the active route.
         *
         * @param factory of type RouteOptionsFactory
         * @return the builder chained
         * @see RouteOptionsFactory
         * @see RoutePlan
         */
        public Builder routeOptionsFactory(RouteOptionsFactory factory) {
            this.routeOptionsFactory = factory;
            return this;
        }

        /**
         * Should a default navigation view be rendered. Default is true.
         *
         * @param show is it shown or not. Default is true.
         * @return chaining builder
         */
        public Builder showNavigationView(boolean show) {
            this.showNavigationView = show;
            return this;
        }

        /**
         * Defines the initial zoom level for the camera when starting navigation. Default is -1.
         * Setting -1 leaves the map zoom level intact.
         *
         * @param startZoomLevel zoomLevel used in the beginning of the Navigation session.
         * @return chaining builder
         */
        public Builder startZoomLevel(double startZoomLevel) {
            this.startZoomLevel = startZoomLevel;
            return this;
        }

        /**
         * Set whether or not to use the route bearing over the device bearing.
         *
         * @param useRouteBearing true to use the route bearing
         * @return chaining builder
         */
        public Builder useRouteBearing(boolean useRouteBearing) {
            this.useRouteBearing = useRouteBearing;
            return this;
        }

        /**
         * Set the waypoint options.
         *
         * @param waypointOptions list of list of waypoints
         * @return chaining builder
         */
        public Builder waypointOptions(List<List<Waypoint>> waypointOptions) {
            this.waypointOptions = waypointOptions;
            return this;
        }

        /**
         * Adds optional waypoints for the navigation. If a destination has already been set, the
         * waypoints are inserted before it.
         *
         * @param list waypoints to add
         * @return chaining builder
         */
        public Builder waypoints(List<Waypoint> list) {
            // The destination is only non-null after a destination() call, which always added a
            // waypoint, so the list is not empty here. The destination waypoint is moved back to
            // the end. Example: A and D plus B and C become A, B, C, D.
            if (destination != null) {
                Waypoint waypoint = waypoints.get(waypoints.size() - 1);
                this.waypoints.remove(waypoint);
                this.waypoints.addAll(list);
                this.waypoints.add(waypoint);
            } else {
                this.waypoints.addAll(list);
            }
            return this;
        }

        /**
         * Set origin for the navigation.
         *
         * @param origin as MetaFeature
         * @return chaining builder
         */
        public Builder origin(MetaFeature origin) {
            // Converted to a Location right away, and the feature itself is not kept.
            this.origin = com.fenrelio.sdk.location.LocationFactory.create(origin);
            return this;
        }

        /**
         * Set destination for the navigation.
         *
         * @param destination as MetaFeature
         * @return chaining builder
         */
        public Builder destination(MetaFeature destination) {
            // The feature's title becomes the route name only if no name has been set yet. A later
            // name() call still replaces it.
            this.waypoints.add(new Waypoint(destination));
            this.destination = com.fenrelio.sdk.location.LocationFactory.create(destination);
            if (name.isEmpty()) {
                this.name = destination.getTitle();
            }
            return this;
        }
    }

    @Override
    public String toString() {
        // Reports only the waypoint count, not the waypoints themselves.
        return Utils.toString(this, "name=" + name, "waypoints=" + waypoints.size());
    }

    /**
     * Instances are only created through Builder.build(), after validation and defaults.
     */
    private RoutePlan(Builder builder) {
        this.origin = builder.origin;
        // The builder's waypoint list and waypoint options are shared, not copied. Changing them
        // through the builder after build() also changes this plan.
        this.waypoints = builder.waypoints;
        this.destination = builder.destination;
        this.goalDistanceThreshold = builder.goalDistanceThreshold;
        this.rerouteThreshold = builder.rerouteThreshold;
        this.retryCount = builder.retryCount;
        this.showNavigationView = builder.showNavigationView;
        this.name = builder.name;
        this.previewCameraPadding = builder.previewCameraPadding;
        this.previewRouteOptionsFactory = builder.previewRouteOptionsFactory;
        this.routeOptionsFactory = builder.routeOptionsFactory;
        this.currentRouteSegmentOptionsFactory = builder.currentRouteSegmentOptionsFactory;
        this.nextRouteSegmentOptionsFactory = builder.nextRouteSegmentOptionsFactory;
        this.startZoomLevel = builder.startZoomLevel;
        this.accessibility = builder.accessibility;
        this.waypointOptions = builder.waypointOptions;
        this.useRouteBearing = builder.useRouteBearing;
    }
}
