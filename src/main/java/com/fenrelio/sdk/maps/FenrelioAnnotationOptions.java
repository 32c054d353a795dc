/*
 * Deprecated immutable description of a map annotation: a wrapped Mapbox marker, polyline, polygon
 * or layer options object, plus floor, user id, global flag and zoom. Values come from the legacy
 * constructors or from the Builder. The legacy constructors set id to empty, zoom to -1 and global
 * to false. The Builder's private constructor copies its fields once build has checked that an
 * options object was set.
 */
package com.fenrelio.sdk.maps;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.fenrelio.sdk.utils.internal.Utils;

@Deprecated
public final class FenrelioAnnotationOptions {

    /**
     * Holds whichever options object was supplied, typed as Object, so callers of getMapboxOptions
     * and getOptions must check its concrete type.
     */
    private final Object opts;

    private final int floor;
    private final int zoom;
    private final String id;
    private final boolean isGlobal;

    private FenrelioAnnotationOptions(Builder builder) {
        this.opts = builder.opts;
        this.floor = builder.floor;
        this.zoom = builder.zoom;
        this.id = builder.id;
        this.isGlobal = builder.isGlobal;
    }

    private int getZoom() {
        return zoom;
    }

    @Deprecated
    public FenrelioAnnotationOptions(Object opts, int floor) {
        // Only the three Mapbox option types pass here; layer options are rejected, and null fails
        // every instanceof and also throws.
        if (opts instanceof BaseMarkerOptions || opts instanceof PolylineOptions || opts instanceof PolygonOptions) {
            this.opts = opts;
            this.floor = floor;
            this.zoom = -1;
            this.id = "";
            this.isGlobal = false;
        } else {
            throw new IllegalArgumentException("Options must be either BaseMarkerViewOptions, BaseMarkerOptions, PolylineOptions or PolygonOptions");
        }
    }

    @Deprecated
    public FenrelioAnnotationOptions(BaseMarkerOptions opts, int floor) {
        this.opts = opts;
        this.floor = floor;
        this.zoom = -1;
        this.id = "";
        this.isGlobal = false;
    }

    @Deprecated
    public FenrelioAnnotationOptions(PolylineOptions opts, int floor) {
        this.opts = opts;
        this.floor = floor;
        this.zoom = -1;
        this.id = "";
        this.isGlobal = false;
    }

    @Deprecated
    public FenrelioAnnotationOptions(PolygonOptions opts, int floor) {
        this.opts = opts;
        this.floor = floor;
        this.zoom = -1;
        this.id = "";
        this.isGlobal = false;
    }

    public int getFloor() {
        return floor;
    }

    public Object getMapboxOptions() {
        return opts;
    }

    @Deprecated
    public Object getOptions() {
        return opts;
    }

    public String getUserId() {
        return id;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    @Override
    public String toString() {
        return Utils.toString(this, "id=" + id, "floor=" + floor, "opts=" + opts);
    }

    public static class Builder {

        private static final String empty = "";

        private Object opts;

        /**
         * Unless set, floor and zoom stay 0 and global stays false, unlike the legacy
         * constructors' zoom of -1; the id starts empty.
         */
        private int floor;
        private int zoom;
        private String id = empty;
        private boolean isGlobal;

        private Builder zoom(int zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder floor(int floor) {
            this.floor = floor;
            return this;
        }

        public Builder global(boolean state) {
            this.isGlobal = state;
            return this;
        }

        /**
         * A null argument is stored as is; only the initial value is empty.
         */
        public Builder userId(String id) {
            this.id = id;
            return this;
        }

        public Builder withBaseMarkerOptions(BaseMarkerOptions opts) {
            this.opts = opts;
            return this;
        }

        /**
         * This also accepts FenrelioLayerOptions, which the legacy Object constructor does not.
         * Null or any other type throws. The typed with* setters skip this check.
         */
        public Builder withOptions(Object opts) {
            if (opts instanceof BaseMarkerOptions ||
                opts instanceof PolylineOptions ||
                opts instanceof PolygonOptions ||
                opts instanceof FenrelioLayerOptions) {
                this.opts = opts;
                return this;
            } else {
                throw new IllegalArgumentException("Options must be either BaseMarkerViewOptions, BaseMarkerOptions, PolylineOptions, PolygonOptions, or FenrelioLayerOptions");
            }
        }

        /**
         * Like the other typed setters, this replaces any earlier options object, so only the last
         * with* call counts; passing null leaves opts null and build then throws.
         */
        public Builder withPolygonOptions(PolygonOptions opts) {
            this.opts = opts;
            return this;
        }

        public Builder withPolylineOptions(PolylineOptions opts) {
            this.opts = opts;
            return this;
        }

        public Builder withFenrelioLayerOptions(FenrelioLayerOptions opts) {
            this.opts = opts;
            return this;
        }

        /**
         * Floor, id and global are optional; only the options object is checked. Example: new
         * Builder().floor(2).build() throws, while adding withPolygonOptions(p) yields floor 2,
         * global false and the empty default id.
         */
        public FenrelioAnnotationOptions build() {
            if (opts == null) {
                throw new IllegalArgumentException("Call to withOptions() is missing");
            }

            return new FenrelioAnnotationOptions(this);
        }
    }
}
