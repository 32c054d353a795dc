package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.utils.internal.Utils;

/**
 * State for a {@link RoutePlan}
 * <p>
 * Note that this can be created with a {@link RoutePlan} that will use current location as {@link com.fenrelio.sdk.location.Location} if necessary.
 * <p>
 * This object also provide {@link #refresh(Location current)} method to update current location based
 * on changed {@link Location}.
 */
public final class RoutePlanState {
    /**
     * Set once at construction. Only the multi-building flag changes afterwards.
     */
    final RoutePlan plan;

    /**
     * 0 means preview. Any other value is treated as navigation.
     */
    final int       mode;
    private boolean multiBuilding = false;

    /**
     * {@code RoutePlanState} object for a {@link RoutePlan}.
     * <p>
     * Call {@link #refresh(Location)} to update current location based on new location.
     *
     * @param plan    {@link RoutePlan}.
     * @param mode    Route plan mode, {@code 0} for preview.
     * @param current Current location that can be {@code null} if {@link RoutePlan} uses current location for its origin
     */
    public RoutePlanState(RoutePlan plan, int mode, Location current) {
        this.plan = plan;
        this.mode = mode;

        // If the origin or current location is given, plan.destination must
        // be non-null, or this throws.
        updateMultiBuilding(current);
    }

    /**
     * Check {@link RoutePlan} requesting state to update {@link #isMultiBuilding()}.
     */
    private void updateMultiBuilding(Location current) {
        // A null plan leaves multiBuilding false.
        if (plan == null) {
            return;
        }

        // An explicit origin wins over the current location. If both are null, the previous value
        // is kept.
        if (plan.origin != null) {
            multiBuilding = isDifferentBuilding(plan.origin, plan.destination);
        }
        else if (current != null) {
            // Determine multi-building based on current location building if desired origin location is null .
            multiBuilding = isDifferentBuilding(current, plan.destination);
        }
    }

    /**
     * If true, then origin and destination of the plan are in different buildings.
     */
    public boolean isMultiBuilding() {
        return multiBuilding;
    }

    /**
     * Indicates if state was created in {@code preview} mode.
     *
     * @return {@code true}, if {@link RoutePlanState} is for Preview mode, else {@code false}.
     */
    public boolean isPreview() {
        return mode == 0;
    }


    @Override
    public String toString() {
        return Utils.toString(this,
                "mode=" + (mode == 0 ? "preview" : "navigation"),
                "multi-building=" + multiBuilding
        );
    }

    /**
     * Update {@link RoutePlanState} internal state for current {@link Location}.
     *
     * @param current {@link Location} can be {@code null}.
     */
    public void refresh(Location current) {
        updateMultiBuilding(current);
    }

    /**
     * Test if locations are in different buildings.
     *
     * @param one         Location.
     * @param destination Destination location.
     * @return {@code true} if one is in a different building than destination, else {@code false}.
     */
    private static boolean isDifferentBuilding(Location one, Location destination) {
        // String equality on building refs. A null ref (outdoors) only matches another null ref.
        String oneRef = one.getBuildingRef();
        return oneRef == null ? destination.getBuildingRef() != null : !oneRef.equals(destination.getBuildingRef());
    }

    /**
     * Get {@link RoutePlan}.
     *
     * @return {@link RoutePlan}.
     */
    public RoutePlan getPlan() {
        return plan;
    }
}
