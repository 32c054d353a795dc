/*
 * Carries navigation state to NavigationBottomSheet: an event code plus the directions, route
 * plan, current step, step list and progress. The with-methods are package-private; each sets one
 * field and returns this, so only code in this package fills the options and calls can be chained.
 * The sheet reads the getters when it is built and on each update. getThis returns this for the
 * generic base class.
 */
package com.fenrelio.sdk.maps;

import com.fenrelio.sdk.directions.DirectionsResponse;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.directions.RouteTrackerProgress;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.List;

/**
 * Options for navigation bottom sheet.
 */

public class NavigationBottomSheetOptions extends BottomSheetOptions<NavigationBottomSheetOptions> {

    /**
     * Event codes read by NavigationBottomSheet; only STEP_ENTERED, PROGRESS and
     * DESTINATION_REACHED change the sheet's badge.
     */
    public static final int NEW_DIRECTIONS = 0;
    public static final int REROUTE_STARTED = 1;
    public static final int REROUTE_ENDED = 2;
    public static final int STEP_ENTERED = 3;
    public static final int PROGRESS = 4;
    public static final int DESTINATION_REACHED = 5;

    /**
     * Stays 0, which is NEW_DIRECTIONS, until withEvent is called.
     */
    private int event;
    private DirectionsResponse directions;
    private RoutePlan plan;
    private RouteStep currentStep;
    private List<RouteStep> steps;
    private RouteTrackerProgress progress;

    public RouteStep getCurrentStep() {
        return currentStep;
    }

    public DirectionsResponse getDirections() {
        return directions;
    }

    public int getEvent() {
        return event;
    }

    public RoutePlan getPlan() {
        return plan;
    }

    public RouteTrackerProgress getProgress() {
        return progress;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    /**
     * Returns a string containing a concise, human-readable description of this object.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // Only the event code is shown; the route data is left out.
        return Utils.toString(this,
                "event=" + event);
    }

    NavigationBottomSheetOptions withCurrentStep(RouteStep currentStep) {
        this.currentStep = currentStep;
        return this;
    }

    NavigationBottomSheetOptions withDirections(DirectionsResponse directions) {
        this.directions = directions;
        return this;
    }

    NavigationBottomSheetOptions withEvent(int event) {
        this.event = event;
        return this;
    }

    NavigationBottomSheetOptions withProgress(RouteTrackerProgress progress) {
        this.progress = progress;
        return this;
    }

    NavigationBottomSheetOptions withRoutePlan(RoutePlan plan) {
        this.plan = plan;
        return this;
    }

    NavigationBottomSheetOptions withSteps(List<RouteStep> steps) {
        this.steps = steps;
        return this;
    }

    @Override
    protected NavigationBottomSheetOptions getThis() {
        return this;
    }
}
