package com.fenrelio.sdk.geofence;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interface exposes the methods for inspecting a geofence.
 */
public interface Geofence {
    /** The user has stayed in the geofence for longer than the chosen duration. */
    int GEOFENCE_TRANSITION_DWELL = 1 << 3;
    /** The user has entered the geofence. */
    int GEOFENCE_TRANSITION_ENTER = 1 << 2;
    /** The user has exited the geofence. */
    int GEOFENCE_TRANSITION_EXIT  = 1 << 0;

    /**
     * For fences made by Builder this is never null, since setRequestId rejects null and the
     * default is "".
     */
    String getRequestId();
    String getInfo();
    /**
     * Bitmask of the GEOFENCE_TRANSITION_* flags, for example ENTER | EXIT = 4 | 1 = 5.
     */
    int getTransitionTypes();
    boolean isBeaconfence();

    /**
     * Static builder class to create the correct type of geofence to register.
     */
    final class Builder {
        /**
         * The region kind is chosen by the first region setter, and build() picks the geofence
         * class from it.
         */
        private static final int GEOFENCE_NONE       = 0;
        private static final int GEOFENCE_CIRCULAR   = 1;
        private static final int GEOFENCE_POLYGONAL  = 2;
        private static final int GEOFENCE_BEACON     = 3;

        private int geofence_type;

        private String beaconIdentifier;
        private int rssi1m;
        private double latitude;
        private double longitude;
        private float radius;
        private long durationMillis;
        private int loiteringDelayMs;
        private int notificationResponsivenessMs;
        private String requestId;
        private int transitionTypes;
        private int levelIndex;
        private String info;
        private List<double[][]> polygonExteriors;
        private List<double[][]> polygonHoles;

        public Builder() {
            geofence_type = GEOFENCE_NONE;
            // NaN marks an unset center. setCircularRegion rejects NaN, so a built circular fence
            // never keeps these values.
            latitude = Double.NaN;
            longitude = Double.NaN;
            // Default radius, used unless a circular or beacon setter replaces it.
            radius = 50;
            durationMillis = 0;
            loiteringDelayMs = 0;
            notificationResponsivenessMs = 0;
            requestId = "";
            // 0x05 = ENTER (1 << 2 = 4) | EXIT (1 << 0 = 1). DWELL (8) is off by default.
            transitionTypes = 0x05;
            levelIndex = 0;
            info = "";
            polygonExteriors = new LinkedList<>();
            polygonHoles = new LinkedList<>();
        }

        /**
         * radius here is the beacon trigger distance and replaces the default 50.
         */
        public Builder addBeacon(String identifier, int rssi1m, float radius) {
            if (geofence_type != GEOFENCE_NONE && geofence_type != GEOFENCE_BEACON) {
                throw new IllegalArgumentException("Cannot change or combine geofence type");
            }
            this.geofence_type = GEOFENCE_BEACON;
            this.beaconIdentifier = identifier;
            this.rssi1m = rssi1m;
            this.radius = radius;
            return this;
        }

        /**
         * GeoJSON stores positions as [longitude, latitude]; the swap yields the [lat, lng] pairs
         * the region methods expect. Ring 0 of a polygon is its exterior and later rings are
         * holes. Extra position values such as altitude are ignored. A position with fewer than
         * two numbers makes getDouble throw JSONException.
         */
        private void addPolygonRing(JSONArray ringArray, int i) throws JSONException {
            double[][] polygonValues = new double[ringArray.length()][2];
            for (int j=0; j<ringArray.length(); j++) {
                polygonValues[j][0] = ringArray.getJSONArray(j).getDouble(1);
                polygonValues[j][1] = ringArray.getJSONArray(j).getDouble(0);
            }
            if (i == 0) {
                this.addPolygonRegionExterior(polygonValues);
            } else {
                this.addPolygonRegionHole(polygonValues);
            }
        }

        /**
         * Add polygons defined in geojson format.
         * @param geojson geojson object representing a polygon.
         * @return this builder
         * @throws JSONException if the geojson is malformed.
         */
        public Builder addPolygon(JSONObject geojson) throws JSONException {
            // OGC Simple Feature Access type definitions
            switch (geojson.optString("type")) {
                // Collections recurse into each member, so any depth of nesting flattens into the
                // same exterior and hole lists.
                case "GeometryCollection": {
                    for (int i=0; i<geojson.getJSONArray("geometries").length(); i++) {
                        this.addPolygon(geojson.getJSONArray("geometries").getJSONObject(i));
                    }
                    break;
                }
                case "Feature": { // Uses GeoJson type
                    this.addPolygon(geojson.getJSONObject("geometry"));
                    break;
                }
                case "FeatureCollection": { // Uses GeoJson type
                    for (int i=0; i<geojson.getJSONArray("features").length(); i++) {
                        this.addPolygon(geojson.getJSONArray("features").getJSONObject(i));
                    }
                    break;
                }
                case "Polygon": {
                    for (int i=0; i<geojson.getJSONArray("coordinates").length(); i++) {
                        addPolygonRing(geojson.getJSONArray("coordinates").getJSONArray(i), i);
                    }
                    break;
                }
                // The ring index restarts for each polygon, so the first ring of each polygon
                // becomes an exterior and the rest become holes. Holes from all polygons share one
                // list.
                case "MultiPolygon": {
                    for (int i=0; i<geojson.getJSONArray("coordinates").length(); i++) {
                        JSONArray polygonArray = geojson.getJSONArray("coordinates").getJSONArray(i);
                        for (int j=0; j<polygonArray.length(); j++) {
                            addPolygonRing(polygonArray.getJSONArray(j), j);
                        }
                    }
                    break;
                }
                // A missing "type" reads as "" and lands here, raising JSONException.
                default: {
                    throw new JSONException("Unsupported geojson type " + geojson.optString("type"));
                }
            }
            return this;
        }

        /**
         * Add a polygon region to the geofence.
         *
         * Each vertex is expressed as a pair where vertices[n][0] is latitude
         * and vertices[n][1] is longitude of the n:th vertex.
         *
         * There can be multiple polygon regions, in which case they are treated
         * as part of an exterior ring. The exterior ring may contain holes to
         * exclude areas.
         *
         * @param vertices An array of coordinates [lat,lng] to specify a polygon.
         * @return this Reference to builder
         */
        public Builder addPolygonRegionExterior(double[][] vertices) {
            // Checks run before the type is fixed, so a rejected call leaves the builder
            // unchanged. Any pair whose length is not 2 throws. An empty vertex array passes and
            // still fixes the type.
            if (geofence_type != GEOFENCE_NONE && geofence_type != GEOFENCE_POLYGONAL) {
                throw new IllegalArgumentException("Cannot change or combine geofence type");
            }
            for (double[] pair: vertices) {
                if (pair.length != 2) {
                    throw new IllegalArgumentException("The array must contain pairs");
                }
            }
            this.geofence_type = GEOFENCE_POLYGONAL;
            this.polygonExteriors.add(vertices);
            return this;
        }

        public Builder addPolygonRegionHole(double[][] vertices) {
            if (geofence_type != GEOFENCE_NONE && geofence_type != GEOFENCE_POLYGONAL) {
                throw new IllegalArgumentException("Cannot change or combine geofence type");
            }
            for (double[] pair: vertices) {
                if (pair.length != 2) {
                    throw new IllegalArgumentException("The array must contain pairs");
                }
            }
            this.geofence_type = GEOFENCE_POLYGONAL;
            this.polygonHoles.add(vertices);
            return this;
        }

        /** Build the geofence according to the provided parameters.
         * @return the geofence
         * @throws IllegalStateException if incomplete or conflicting data has been provided.
         */
        public Geofence build() {
            // Fields that do not apply to the chosen kind are dropped. Circular and polygon fences
            // take levelIndex, while a beacon fence takes neither levelIndex nor notification
            // responsiveness.
            switch (geofence_type) {
                case GEOFENCE_CIRCULAR: {
                    return new CircularGeofence(
                            latitude,
                            longitude,
                            radius,
                            durationMillis,
                            loiteringDelayMs,
                            notificationResponsivenessMs,
                            requestId,
                            transitionTypes,
                            levelIndex,
                            info);
                }

                case GEOFENCE_POLYGONAL: {
                    return new PolygonGeofence(
                            polygonExteriors,
                            polygonHoles,
                            durationMillis,
                            loiteringDelayMs,
                            notificationResponsivenessMs,
                            requestId,
                            transitionTypes,
                            levelIndex,
                            info);
                }

                case GEOFENCE_BEACON: {
                    return new BeaconGeofence(
                            beaconIdentifier,
                            rssi1m,
                            radius,
                            durationMillis,
                            loiteringDelayMs,
                            requestId,
                            transitionTypes,
                            info);
                }

                // Reached when no region setter was called.
                default: {
                    throw new IllegalStateException("No region information specified.");
                }
            }
        }

        /**
         * Set the circular region for this geofence.
         *
         * @param latitude Latitude of the geofence's center.
         * @param longitude Longitude of the geofence's center.
         * @param radius Radius of the geofence circle.
         *
         * @throws IllegalArgumentException when another region type has already been set
         * or a parameter is NaN.
         */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            if (geofence_type != GEOFENCE_NONE && geofence_type != GEOFENCE_CIRCULAR) {
                throw new IllegalArgumentException("Cannot change or combine geofence type");
            }
            // radius is widened from float, so a NaN float radius is also caught. Infinite values
            // pass this check.
            if (Double.isNaN(latitude) || Double.isNaN(longitude) || Double.isNaN(radius)) {
                throw new IllegalArgumentException("Parameters cannot be NaN");
            }
            this.geofence_type = GEOFENCE_CIRCULAR;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * Stored as given with no range check, so zero and negative values pass through.
         */
        public Builder setExpirationDuration(long millis) {
            this.durationMillis = millis;
            return this;
        }

        public Builder setInfo(String info) {
            if (info == null) {
                throw new IllegalArgumentException("Info cannot be null");
            }
            this.info = info;
            return this;
        }

        /**
         * Sets floor index for the geofence area.
         */
        public Builder setLevelIndex(int levelIndex) {
            this.levelIndex = levelIndex;
            return this;
        }

        /**
         * Sets the time delay interval. Geofence will be triggered
         * only if the user remains in the geofence area for at least
         * the specified time duration.
         *
         * @param loiteringDelayMs The loitering delay in milliseconds.
         * @throws IllegalArgumentException when a negative number is provided.
         */
        public Builder setLoiteringDelay(int loiteringDelayMs) {
            if (loiteringDelayMs < 0) {
                throw new IllegalArgumentException(
                        "Loitering delay cannot be negative. ");
            }

            this.loiteringDelayMs = loiteringDelayMs;
            return this;
        }

        /**
         * Sets the notification responsiveness interval. Not implemented.
         *
         * @param responsivenessMs ignored.
         * @throws IllegalStateException always.
         */
        public Builder setNotificationResponsiveness(int responsivenessMs) {
            // Always throws, so notificationResponsivenessMs stays 0 in every built geofence.
            throw new IllegalStateException("Not implemented. Sorry.");
        }

        /**
         * Sets your own request number for the geofence.
         */
        public Builder setRequestId(String requestId) {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID cannot be null");
            }
            this.requestId = requestId;
            return this;
        }

        /**
         * Set the transitions that trigger the geofence.
         * @param bitmask Geofence.GEOFENCE_TRANSITION_ENTER |
         *                GEOFENCE_TRANSITION_EXIT |
         *                GEOFENCE_TRANSITION_DWELL
         */
        public Builder setTransitionTypes(int bitmask) {
            // Not validated. Bits outside the three transition flags are kept.
            this.transitionTypes = bitmask;
            return this;
        }
    }
}
