/*
 * Carries the directions response and route plan to NavigationPreviewBottomSheet. The
 * package-private with-methods set each field and return this for chaining, and getThis returns
 * this for the generic base class. toString shows only the plan.
 */
package com.fenrelio.sdk.maps;

import com.fenrelio.sdk.directions.DirectionsResponse;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.utils.internal.Utils;

/**
 * Options for navigation preview bottom sheet.
 */

public class NavigationPreviewBottomSheetOptions extends BottomSheetOptions<NavigationPreviewBottomSheetOptions> {

    /**
     * The preview sheet's constructor reads this for its description, so it must hold at least one
     * route with at least one step.
     */
    private DirectionsResponse directions;
    private RoutePlan plan;

    public DirectionsResponse getDirections() {
        return directions;
    }

    public RoutePlan getPlan() {
        return plan;
    }

    /**
     * Returns a string containing a concise, human-readable description of this object.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return Utils.toString(this,
                "plan=" + plan);
    }

    NavigationPreviewBottomSheetOptions withDirections(DirectionsResponse directions) {
        this.directions = directions;
        return this;
    }

    NavigationPreviewBottomSheetOptions withRoutePlan(RoutePlan plan) {
        this.plan = plan;
        return this;
    }

    @Override
    protected NavigationPreviewBottomSheetOptions getThis() {
        return this;
    }
}
