package com.fenrelio.sdk.maps.model;

import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Indoor building with its levels, keyed by level number, and the currently active level.
 */
public final class IndoorBuilding {
    private final String buildingId;
    private final int defaultLevelNumber;
    /**
     * Holds a level number (a map key), not a position. It starts at 0 even when no level 0
     * exists, and getActiveLevel then returns null.
     */
    private int activeLevelIndex = 0;

    /**
     * Keyed by level number, so adding a level whose number is already present replaces the
     * earlier one.
     */
    private HashMap<Integer, IndoorLevel> levels = new HashMap<>();

    public IndoorBuilding(String buildingId, int defaultLevelNumber) {
        this.buildingId = buildingId;
        this.defaultLevelNumber = defaultLevelNumber;
    }

    public void addLevel(IndoorLevel level) {
        levels.put(level.getNumber(), level);
    }

    /**
     * Returns the currently activated level, or null if no level has that number.
     */
    public IndoorLevel getActiveLevel() {
        return levels.get(activeLevelIndex);
    }

    public int getActiveLevelIndex() {
        return activeLevelIndex;
    }

    public IndoorLevel getDefaultLevel() {
        return levels.get(getDefaultLevelIndex());
    }

    /**
     * Returns a level number: the configured default if present, else the lowest number, else the
     * configured default even though no level has it. With levels -1, 2 and 3 and a default of 1,
     * this gives -1.
     */
    public int getDefaultLevelIndex() {
        if (levels.containsKey(defaultLevelNumber)) {
            return defaultLevelNumber;
        } else if (!levels.isEmpty()) {
            // Return the lowest level as a default choice.
            int lowestIndex = Integer.MAX_VALUE;
            // Loop through and update number with lowest index value.
            for (int index : levels.keySet()) {
                if (index < lowestIndex) {
                    lowestIndex = index;
                }
            }
            return lowestIndex;
        } else {
            return defaultLevelNumber;
        }
    }

    public String getId() {
        return buildingId;
    }

    /**
     * Returns the map itself, so changes made by the caller change this building.
     */
    public Map<Integer, IndoorLevel> getLevels() {
        return levels;
    }

    public boolean hasLevelIndex(int levelIndex) {
        for (IndoorLevel l : levels.values()) {
            if (l.getNumber() == levelIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether or not the building is completely below ground.
     */
    public boolean isUnderground() {
        // An empty building counts as underground. Level 0 counts as above ground.
        for (Integer level : levels.keySet()) {
            if (level >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the activated level. If the building has no level with that number, an error is
     * logged and the active level stays unchanged.
     */
    public void setActiveLevelIndex(int activeLevelIndex) {
        if (hasLevelIndex(activeLevelIndex)) {
            this.activeLevelIndex = activeLevelIndex;
        } else {
            Monitor.add("[ ERROR ]", "Building " + this + " has no level index: " + activeLevelIndex);
        }
    }

    @Override
    public String toString() {
        return Utils.toString("IndoorBuilding", this, "id=" + buildingId, "activeLevel=" + activeLevelIndex);
    }

}
