package com.fenrelio.sdk.maps.model;

import com.fenrelio.sdk.utils.internal.Utils;

/**
 * Immutable level of an {@link IndoorBuilding}.
 */
public final class IndoorLevel {
    private final String id;
    private final String name;
    private final String shortName;
    /**
     * Used by IndoorBuilding as the map key, and as the value of its active and default "index".
     */
    private final int number;

    /**
     * There is no separate long name. The name field is filled from shortName, so equality checks
     * between the two always hold.
     */
    public IndoorLevel(String id, int number, String shortName) {
        this.id = id;
        this.number = number;
        this.shortName = shortName;
        this.name = shortName;
    }

    /**
     * Gets the id of this level.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the human-readable level name.
     * This is the same as {@link #getShortName() the short name}.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the number of this level.
     */
    public int getNumber() {
        return number;
    }

    /**
     * Gets the short human-readable level name.
     * This is the same as {@link #getName() the default name}.
     */
    public String getShortName() {
        return shortName;
    }

    @Override
    public String toString() {
        return Utils.toString("IndoorLevel", this, "id=" + id, "name=" + name, "number=" + number);
    }
}
