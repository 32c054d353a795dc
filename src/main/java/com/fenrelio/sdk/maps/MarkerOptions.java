package com.fenrelio.sdk.maps;

import android.os.Bundle;

import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

/**
 * Options used to create a {@link Marker}.
 */

@Parcel
public class MarkerOptions {

    /**
     * Builder default, used when no image is given. MarkerOptions.from(MetaFeature) always gets
     * it.
     */
    static final String DEFAULT_IMAGE_NAME = "category_marker";
    /**
     * Builder default for the source the marker is added to.
     */
    static final String DEFAULT_MARKER_SOURCE = "marker";

    private double lat;
    private double lon;
    private String buildingRef;
    private int floorIndex;
    private String id;
    private String localRef;
    private String title;
    private String imageName;
    private int drawableRes;
    private String sourceId;
    private Bundle extras;

    /**
     * Copies only position, title, ids and floor. Image, drawable, source and extras keep their
     * builder defaults. Throws IllegalArgumentException from build() when the feature's
     * coordinates are NaN, its buildingRef is null or its floor index is Integer.MIN_VALUE.
     */
    public static MarkerOptions from(MetaFeature metaFeature) {
        return new MarkerOptions.Builder()
                .coordinates(metaFeature.getLatitude(), metaFeature.getLongitude())
                .title(metaFeature.getTitle())
                .id(metaFeature.getId())
                .localRef(metaFeature.getLocalRef())
                .buildingRef(metaFeature.getBuildingRef())
                .floorIndex(metaFeature.getFloorIndex())
                .build();
    }

    public String getBuildingRef() {
        return buildingRef;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public String getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public double getLatitude() {
        return lat;
    }

    public String getLocalRef() {
        return localRef;
    }

    public double getLongitude() {
        return lon;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns a string containing a concise, human-readable description of this object.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return Utils.toString(this,
                "localRef=" + getLocalRef(),
                "buildingRef=" + getBuildingRef(),
                "floorIndex=" + getFloorIndex(),
                "source=" + getSourceId());
    }

    /**
     * Empty constructor needed by Parceler
     */
    MarkerOptions() { }

    /**
     * Plain field copy, so later builder changes do not affect these options. The extras Bundle is
     * the same object the builder held, not a copy.
     */
    private MarkerOptions(Builder builder) {
        this.lat = builder.lat;
        this.lon = builder.lon;
        this.buildingRef = builder.buildingRef;
        this.floorIndex = builder.floorIndex;
        this.localRef = builder.localRef;
        this.id = builder.id;
        this.title = builder.title;
        this.imageName = builder.imageName;
        this.drawableRes = builder.drawableRes;
        this.sourceId = builder.sourceId;
        this.extras = builder.extras;
    }

    /**
     * Keeps input order, and an empty list gives an empty list. A null list throws
     * NullPointerException. The first invalid feature throws from build(), and no list is
     * returned.
     */
    public static List<MarkerOptions> from(List<MetaFeature> metaFeatures) {
        List<MarkerOptions> markerOptions = new ArrayList<>();
        for (MetaFeature metaFeature : metaFeatures) {
            markerOptions.add(from(metaFeature));
        }
        return markerOptions;
    }

    /**
     * Builder to create marker options
     */
    public static class Builder {
        private String localRef;
        /**
         * NaN and Integer.MIN_VALUE mean "not set" and are rejected in build(). A real floor index
         * of Integer.MIN_VALUE therefore cannot be used. NaN needs Double.isNaN because NaN never
         * equals itself.
         */
        private double lat = Double.NaN;
        private double lon = Double.NaN;
        private String buildingRef = null;
        private int floorIndex = Integer.MIN_VALUE;
        /**
         * id and title default to empty strings, so they pass build() unless explicitly set to
         * null.
         */
        private String id = "";
        private String title = "";
        private String imageName = DEFAULT_IMAGE_NAME;
        /**
         * 0 is never a valid Android resource id and means no drawable. imageName() alone leaves
         * it at 0.
         */
        private int drawableRes = 0;
        private String sourceId = DEFAULT_MARKER_SOURCE;
        private Bundle extras = null;

        /**
         * Build marker options from the settings provided to this builder.
         *
         * @return new marker options
         */
        public MarkerOptions build() {
            // The order of checks decides which message is thrown when several fields are missing.
            // localRef, sourceId and extras are not validated.
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                throw new IllegalArgumentException("Invalid coordinates");
            } else if (buildingRef == null) {
                throw new IllegalArgumentException("Invalid buildingRef");
            } else if (floorIndex == Integer.MIN_VALUE) {
                throw new IllegalArgumentException("Invalid floorIndex");
            } else if (imageName == null) {
                throw new IllegalArgumentException("Invalid image name");
            } else if (id == null) {
                throw new IllegalArgumentException("Invalid id");
            } else if (title == null) {
                throw new IllegalArgumentException("Invalid title");
            }

            return new MarkerOptions(this);
        }

        /**
         * Set building reference this marker belongs to.
         *
         * @param buildingRef building reference
         * @return builder instance
         */
        public Builder buildingRef(String buildingRef) {
            this.buildingRef = buildingRef;
            return this;
        }

        /**
         * Set marker coordinates. This is a required property.
         *
         * @param latitude  Latitude of the marker
         * @param longitude Longitude of the marker
         * @return builder instance
         */
        public Builder coordinates(double latitude, double longitude) {
            this.lat = latitude;
            this.lon = longitude;
            return this;
        }

        /**
         * Provide any optional extras data associated with this marker.
         *
         * @param extras bundle used for additional data
         * @return builder instance
         */
        public Builder extras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Set floor index this marker belongs to.
         *
         * @param floorIndex floor index
         * @return builder instance
         */
        public Builder floorIndex(int floorIndex) {
            this.floorIndex = floorIndex;
            return this;
        }

        /**
         * Set id of this marker.
         *
         * @param id marker id
         * @return builder instance
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Set image used in marker representation.
         *
         * @param imageName  name of the drawable resource used as marker pin
         * @param drawableId android resource identifier for the drawable resource
         * @return builder instance
         */
        public Builder image(String imageName, int drawableId) {
            // Sets name and resource id together. imageName() changes only the name.
            this.imageName = imageName;
            this.drawableRes = drawableId;
            return this;
        }

        /**
         * Set image used in marker representation.
         *
         * @param imageName name of the drawable resource used as marker pin
         * @return builder instance
         */
        public Builder imageName(String imageName) {
            this.imageName = imageName;
            return this;
        }

        /**
         * Set reference identifier of this marker.
         *
         * @param localRef reference identifier
         * @return builder instance
         */
        public Builder localRef(String localRef) {
            this.localRef = localRef;
            return this;
        }

        /**
         * Set source id this marker will be added to.
         * <p>
         * The builder uses {@link MarkerOptions#DEFAULT_MARKER_SOURCE} as default value.
         *
         * @param sourceId source id
         * @return builder instance
         */
        public Builder sourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        /**
         * Set display title for this marker.
         *
         * @param title marker title
         * @return builder instance
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }
}
