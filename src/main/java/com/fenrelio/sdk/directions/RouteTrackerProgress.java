package com.fenrelio.sdk.directions;

import java.util.Locale;

/**
 * Distance and time estimates of the route progress.
 */
public final class RouteTrackerProgress {

    /**
     * Immutable snapshot. Values are stored exactly as given, with no range checks, so negative or
     * NaN estimates pass through unchanged.
     */
    private final float currentStepDistanceRemaining;

    private final float currentStepTimeRemaining;

    private final float overallDistanceRemaining;

    private final float overallTimeRemaining;

    /**
     * When built by RouteUtils, this spans the floors of the whole route, not only the floors
     * still ahead.
     */
    private final int overallLevelDistance;

    /**
     * Create a new instance which is used for the interface for distance and time estimates.
     *
     * @param currentStepDistance distance to the next step in meters
     * @param currentStepDuration time estimate to the next step in seconds
     * @param overallDistance total distance to the destination in meters
     * @param overallDuration time estimate to the destination in seconds
     * @param overallLevelDistance base number of levels between the start and the destination
     */
    public RouteTrackerProgress(float currentStepDistance, float currentStepDuration,
            float overallDistance, float overallDuration, int overallLevelDistance) {
        this.currentStepDistanceRemaining = currentStepDistance;
        this.currentStepTimeRemaining = currentStepDuration;
        this.overallDistanceRemaining = overallDistance;
        this.overallTimeRemaining = overallDuration;
        this.overallLevelDistance = overallLevelDistance;
    }

    /**
     * Get the distance to the next step in meters.
     *
     * @return distance to the next step in meters
     */
    public float getCurrentStepDistanceRemaining() {
        return currentStepDistanceRemaining;
    }

    /**
     * Get the time estimate to the next step in seconds.
     *
     * @return time estimate to the next step in seconds
     */
    public float getCurrentStepTimeRemaining() {
        return currentStepTimeRemaining;
    }

    /**
     * Get the total distance to the destination in meters.
     *
     * @return total distance to the destination in meters
     */
    public float getOverallDistanceRemaining() {
        return overallDistanceRemaining;
    }

    /**
     * Get the base number of levels between the start and the destination.
     *
     * @return base number of levels between the start and the destination
     */
    public int getOverallLevelDistance() {
        return overallLevelDistance;
    }

    /**
     * Get the time estimate to the destination in seconds.
     *
     * @return time estimate to the destination in seconds
     */
    public float getOverallTimeRemaining() {
        return overallTimeRemaining;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator on every device. Example: 12.34 m and 9.6
        // s to the next step print as "next step: 12.3m (10s)".
        return String.format(Locale.US,
                "<Progress next step: %.1fm (%.0fs), goal: %.1fm (%.0fs) and %d levels>",
                getCurrentStepDistanceRemaining(), getCurrentStepTimeRemaining(),
                getOverallDistanceRemaining(), getOverallTimeRemaining(), getOverallLevelDistance()
        );
    }
}
