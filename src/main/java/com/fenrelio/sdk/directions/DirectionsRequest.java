package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Parameters for directions calculation request.
 *
 */
public interface DirectionsRequest {

    /**
     * Cancel this request.
     */
    void cancel();

    /**
     * @return {@code true} if the request has been started but not yet cancelled or completed
     * See {@link DirectionsApi#startCalculatingDirections } and {@link #cancel()}
     */
    boolean isCalculating();

    /**
     * Calculating request.
     * <p>
     * This request shall return directions. Results can be fetched by listener
     * {@link DirectionsApi#startCalculatingDirections(android.content.Context, DirectionsRequest, DirectionsListener)} method.
     *
     */
    final class Builder {

        /**
         * Kept in insertion order. Duplicates and nulls are not rejected.
         */
        private List<Location> destinations;
        private boolean shouldRequestAlternateRoutes;
        private Location source;
        private int transportType;
        private boolean useAccessibility;
        private Date arrivalDate;
        private Date departureDate;

        /**
         * Creates request builder.
         */
        public Builder() {
            destinations = new LinkedList<>();
            this.useAccessibility = false;
        }

        /**
         * Adds a destination to this request. This method can be invoked multiple times in order to set
         * multiple destinations for a request.
         *
         * @param destination destination.
         * @return builder
         */
        public Builder addDestination(Location destination) {
            // No null check here; a null destination still makes the list non-empty for build().
            destinations.add(destination);
            return this;
        }

        /**
         * Adds a destination to this request. This method can be invoked multiple times in order to set
         * multiple destinations for a request.
         * @param latitude latitude [-90...90]
         * @param longitude longitude [-180...180]
         * @param floor floor index, 0 for ground
         * @param metaData metadata that is associated with the location
         * @return builder
         */
        public Builder addDestination(double latitude, double longitude, int floor, String metaData) {
            // A new Location tagged with the builder's simple class name.
            Location destination = LocationFactory.create(Builder.class.getSimpleName());
            destination.setLatitude(latitude);
            destination.setLongitude(longitude);
            destination.setFloorIndex(floor);
            destination.setMetaData(metaData);
            return addDestination(destination);
        }

        /**
         * Adds a destination to this request. This method can be invoked multiple times in order to set
         * multiple destinations for a request. This also sets location metaData so it's accessible in routes.
         *
         * @param destination destination.
         * @param metaData metadata that is associated with the location
         * @return builder
         */
        public Builder addDestination(Location destination, String metaData) {
            // Overwrites the metadata on the caller's own Location object.
            destination.setMetaData(metaData);
            return addDestination(destination);
        }

        /**
         * Build request.
         *
         * @return directions request
         * @throws java.lang.IllegalArgumentException if there is no source or destination specs
         */
        public DirectionsRequest build() {
            // Source is checked before destinations, so when both are missing the error names the
            // source.
            if (source == null) {
                throw new IllegalArgumentException("You must specify a starting point for the route request.");
            }

            if (destinations.isEmpty()) {
                throw new IllegalArgumentException("You must specify at least one destination for the routing request.");
            }

            // build() can be called repeatedly, and each call creates a new request from the
            // builder's current state.
            return new DirectionsRequestImpl(source, destinations, transportType, shouldRequestAlternateRoutes, departureDate, arrivalDate, useAccessibility);
        }

        /**
         * Set the starting point for this request.
         *
         * @param source source.
         * @return builder
         */
        public Builder setSource(Location source) {
            // Later calls replace the source. A null source is accepted here and rejected only by
            // build().
            this.source = source;
            return this;
        }

        /**
         * When true, the route calculated is only for those pathways in a venue that are accessible to a wheelchair.
         * The default value is false.
         *
         * @param useWheelchairAccess flag
         * @return builder
         */
        public Builder useAccessibility(boolean useWheelchairAccess) {
            this.useAccessibility = useWheelchairAccess;
            return this;
        }

        /**
         * Set the starting point for this request.
         * @param latitude latitude [-90...90]
         * @param longitude longitude [-180...180]
         * @param floor floor index, 0 for ground
         * @param metaData metadata that is associated with the location
         * @return builder
         */
        public Builder setSource(double latitude, double longitude, int floor, String metaData) {
            // Same construction as addDestination(double, double, int, String), but it replaces
            // the source instead of appending.
            Location source = LocationFactory.create(Builder.class.getSimpleName());
            source.setLatitude(latitude);
            source.setLongitude(longitude);
            source.setFloorIndex(floor);
            source.setMetaData(metaData);
            return setSource(source);
        }
    }

}
