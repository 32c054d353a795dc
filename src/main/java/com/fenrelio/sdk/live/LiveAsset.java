/*
 * Wraps a live asset's parent reference and its occupancy, mapping the raw occupancy text onto one
 * of the Occupancy string constants.
 */
package com.fenrelio.sdk.live;

import com.fenrelio.sdk.utils.internal.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LiveAsset {

    /**
     * The parent ref this asset is linked to, e.g. parking hall.
     */
    private final String parentRef;

    /**
     * Occupancy status of the asset.
     */
    private final String occupancy;

    LiveAsset(String parentRef, String occupancy) {

        this.parentRef = parentRef;
        // The match is exact and case-sensitive, so "Free" or any other text becomes UNKNOWN; a
        // null occupancy throws NullPointerException when compareTo is called on it.
        if (occupancy.compareTo("free") == 0)
            this.occupancy = Occupancy.FREE;
        else if (occupancy.compareTo("occupied") == 0)
            this.occupancy = Occupancy.OCCUPIED;
        else if (occupancy.compareTo("reserved") == 0)
            this.occupancy = Occupancy.RESERVED;
        else
            this.occupancy = Occupancy.UNKNOWN;
    }

    public String getOccupancy() {
        return occupancy;
    }

    public String getParentRef() {
        return parentRef;
    }

    @Override
    public String toString() {
        return Utils.toString(this, "parentRef= " + parentRef, "occupancy=" + occupancy);
    }

    /**
     * SOURCE retention discards the annotation after compilation, leaving only the string
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Occupancy {
        String UNKNOWN = "unknown";
        String FREE = "free";
        String OCCUPIED = "occupied";
        String RESERVED = "reserved";
    }

}
