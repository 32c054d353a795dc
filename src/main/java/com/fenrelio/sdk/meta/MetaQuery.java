package com.fenrelio.sdk.meta;

import android.content.Context;
import android.net.Uri;

import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.storage.BaseQuery;
import com.fenrelio.sdk.utils.internal.Utils;

/**
 * MetaQuery defines the parameters of a meta data query.
 */
public final class MetaQuery extends BaseQuery implements Specification {

    /**
     * Each type maps to the path segment returned by getDataLocation. BEACONS maps to "assets".
     */
    public enum DataType {
        POINTS_OF_INTEREST("pois"),
        BUILDINGS("buildings"),
        BEACONS("assets");

        private final String apiPathSegment;

        DataType(String apiPathSegment) {
            this.apiPathSegment = apiPathSegment;
        }

        String getApiPathSegment() { return this.apiPathSegment; }
    }



    /**
     * Specify the MetaQuery parameters.
     */
    public static class Builder extends BaseQuery.Builder<Builder> {
        /**
         * Boxed fields stay null until set, so a getter returning null tells "not set" apart from
         * 0 or false.
         */
        private final DataType dataType;
        private Double latitude = null;
        private Double longitude = null;

        private Double radius = null;
        private double[] boundingBox = null;
        private String[] assetTrackingIds = null;
        private String[] allTags;
        private String[] anyTags;
        private String buildingRef = null;
        private Integer floor;
        private String localRef = null;
        private Boolean hasArea = null;
        /**
         * -1 means no bundled resource. isOffline depends on this value.
         */
        private int offlineJsonResId = -1;
        private boolean blacklistEnabled = false;
        private MetaFeatureParser metaFeatureParser = null;
        private Uri metaUri = null;
        private boolean dbUpdateEnabled = true;

        /**
         * Create MetaQuery builder. Defaults to {@code storage=request}.
         *
         * @param context Context passed to the base builder.
         * @param dataType Type of data to query.
         */
        public Builder(Context context, DataType dataType) {
            super(context);
            this.dataType = dataType;
            // Runs after super, so a later storage() call on the builder overrides this default.
            storage("request");
        }

        /**
         * Assets to be queried for.
         */
        public Builder assetTrackingIds(String[] assetTrackingIds) {
            // The array is stored by reference, not copied.
            this.assetTrackingIds = assetTrackingIds;
            return this;
        }

        /**
         * Set bounding box of a query.
         *
         * @param northLatitude Defines the north edge.
         * @param southLatitude Defines the south edge.
         * @param westLongitude Defines the west edge.
         * @param eastLongitude Defines the east edge.
         */
        public Builder boundingBox(double northLatitude,
                                   double southLatitude,
                                   double westLongitude,
                                   double eastLongitude) {
            // Order is north, south, west, east, the same order getBoundingBox documents.
            boundingBox = new double[] {
                    northLatitude,
                    southLatitude,
                    westLongitude,
                    eastLongitude
            };
            return this;
        }

        /**
         * Set coordinates of a query.
         *
         * @param latitude Latitude.
         * @param longitude Longitude.
         */
        public Builder coordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        /**
         * Creates a new {@link MetaQuery}.
         *
         * @return Returns the built query.
         */
        @Override
        public MetaQuery build() {
            return new MetaQuery(this);
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        /**
         * Filter for entities with any given tag.
         */
        public Builder withAnyTags(String... tags) {
            this.anyTags = tags;
            return this;
        }

        /**
         * Filter for entities with all given tags.
         */
        public Builder withAllTags(String... tags) {
            this.allTags = tags;
            return this;
        }

        /**
         * Filter for POIs enclosed by a building with given ID.
         */
        @Deprecated
        public Builder building(String buildingRefId) {
            // Writes the same field as buildingRef(), so whichever is called last wins.
            this.buildingRef = buildingRefId;
            return this;
        }

        /**
         * Filter for POIs located at the specified floor number.
         *
         * @param floorNumber Floor number, or order index, to where the POI is located.
         */
        public Builder floor(int floorNumber) {
            this.floor = floorNumber;
            return this;
        }

        /**
         * Filter for POIs enclosed by a building with given reference.
         *
         * @param entityId The building reference.
         */
        public Builder buildingRef(String entityId) {
            this.buildingRef = entityId;
            return this;
        }

        /**
         * Set POIs localRef.
         */
        public Builder localRef(String localRef) {
            this.localRef = localRef;
            return this;
        }

        /**
         * Set {@code <boolean>true</boolean>} to query for entries having an area.
         */
        public Builder withArea(boolean withArea) {
            hasArea = withArea;
            return this;
        }

        /**
         * Radius is applied when coordinates are defined.
         */
        public Builder radius(double radius) {
            this.radius = radius;
            return this;
        }

        /**
         * Set the resource id of bundled offline JSON data.
         *
         * @param meta Meta resource id.
         */
        public Builder offlineMeta(int meta) {
            // Any value other than -1 makes isOffline() true. Passing -1 turns offline mode off
            // again.
            this.offlineJsonResId = meta;
            return this;
        }

        public Builder enableBlacklist(boolean enabled) {
            blacklistEnabled = enabled;
            return this;
        }

        /**
         * <p>Set custom data parser.</p>
         *
         * <p>
         *     If you query for data in some other format
         *     you need to create a custom parser.
         * </p>
         * @param parser parser implementation
         */
        public Builder parser(MetaFeatureParser parser) {
            // When this is never called, getParser() returns null.
            this.metaFeatureParser = parser;
            return this;
        }

        /**
         * Set the URI of the query.
         */
        @SuppressWarnings("unused")
        public Builder uri(Uri uri) {
            metaUri = uri;
            return this;
        }

        /**
         * Set whether the query results should update the database.
         *
         * @param enable update database or not
         */
        public Builder enableDbUpdate(boolean enable) {
            dbUpdateEnabled = enable;
            return this;
        }
    }

    /**
     * All fields are final, but array fields share storage with the builder and whatever the
     * caller passed in.
     */
    private final DataType dataType;
    private final Double latitude;
    private final Double longitude;
    private final double[] boundingBox;
    private final Double radius;
    private final String[] assetTrackingIds;
    private final String[] anyTags;
    private final String[] allTags;
    private final boolean blacklistEnabled;
    private final String buildingRef;
    private final String localRef;
    private final Boolean hasArea;
    private final int offlineJsonResId;
    private final MetaFeatureParser metaFeatureParser;
    private final Uri metaUri;

    private final Integer floor;

    private final boolean dbUpdateEnabled;


    @SuppressWarnings("unused")
    public boolean blacklistEnabled() {
        return blacklistEnabled;
    }

    @SuppressWarnings("unused")
    public String[] getAllTags() {
        return allTags;
    }

    public String[] getAnyTags() {
        return anyTags;
    }

    public String[] getAssetTrackingIds() {
        return assetTrackingIds;
    }

    /**
     * Returns {@code <north latitude>,<south latitude>,<west longitude>,<east longitude>}.
     */
    public double[] getBoundingBox() {
        return boundingBox;
    }

    public String getBuildingReference() {
        return buildingRef;
    }

    /**
     * Returns the API path segment of the data type, for example "pois" for POINTS_OF_INTEREST.
     */
    @Override
    public String getDataLocation() {
        return dataType.getApiPathSegment();
    }

    public MetaQuery.DataType getDataType() {
        return dataType;
    }

    public Integer getFloor() {
        return floor;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getLocalRef() {
        return localRef;
    }

    public Double getLongitude() {
        return longitude;
    }

    public int getOfflineJsonResId() {
        return offlineJsonResId;
    }

    public MetaFeatureParser getParser() {
        return metaFeatureParser;
    }

    public Double getRadius() {
        return radius;
    }

    public Uri getUri() {
        return metaUri;
    }

    public Boolean hasArea() {
        return hasArea;
    }

    public boolean isDbUpdateEnabled() {
        return dbUpdateEnabled;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isOffline() {
        // Compares against the -1 default set in the builder.
        return offlineJsonResId != -1;
    }

    @Override
    public String toString() {
        // The name is added only when one is set.
        if (getName() != null) {
            return Utils.toString("MetaQuery", this, "type=" + dataType, "name=" + getName());
        }
        return Utils.toString("MetaQuery", this, "type=" + dataType);
    }

    /**
     * Arrays are assigned, not copied. Changing a passed array after build() changes this query.
     */
    private MetaQuery(MetaQuery.Builder builder) {
        super(builder);
        this.dataType = builder.dataType;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.radius = builder.radius;
        this.boundingBox = builder.boundingBox;
        this.assetTrackingIds = builder.assetTrackingIds;
        this.allTags = builder.allTags;
        this.anyTags = builder.anyTags;
        this.buildingRef = builder.buildingRef;
        this.localRef = builder.localRef;
        this.hasArea = builder.hasArea;
        this.floor = builder.floor;
        this.offlineJsonResId = builder.offlineJsonResId;
        this.blacklistEnabled = builder.blacklistEnabled;
        this.metaFeatureParser = builder.metaFeatureParser;
        this.metaUri = builder.metaUri;
        this.dbUpdateEnabled = builder.dbUpdateEnabled;
    }
}
