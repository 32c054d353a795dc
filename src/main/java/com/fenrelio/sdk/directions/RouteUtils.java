package com.fenrelio.sdk.directions;

import java.util.List;

/**
 * Utility class for common actions with routes
 */
public final class RouteUtils {

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private RouteUtils() {
    }

    /**
     * Creates {@link RouteTrackerProgress} instance from given routeSteps list
     *
     * @param routeSteps steps of route
     * @param routeStep current route step
     * @return RouteTrackerProgress instance of given step
     */
    public static RouteTrackerProgress createRouteTrackerProgress(
            List<RouteStep> routeSteps,
            RouteStep routeStep) {
        // Step values are doubles and are narrowed to float for RouteTrackerProgress.
        float currentStepDistanceRemaining = (float) routeStep.getDistance();
        float currentStepTimeRemaining = (float) routeStep.getDuration();
        float overallDistanceRemaining = (float) getOverallDistance(routeSteps, routeStep);
        float overallTimeRemaining = (float) getEstimatedTravelDuration(routeSteps, routeStep);
        // Counted over all steps, so it does not shrink as the user advances.
        int overallLevelDistance = getOverallLevelDistance(routeSteps);

        return new RouteTrackerProgress(
                currentStepDistanceRemaining,
                currentStepTimeRemaining,
                overallDistanceRemaining,
                overallTimeRemaining,
                overallLevelDistance
        );
    }

    /**
     * Calculates estimated travel duration by using the {@link Route#getSteps()}
     *
     * @param route route which is used to calculate distances
     * @return duration in seconds
     */
    public static double getEstimatedTravelDuration(Route route) {
        // A null route yields 0. Passing null as the current step sums every step, since
        // indexOf(null) gives -1 when the list holds no null.
        return (route != null) ?
                RouteUtils.getEstimatedTravelDuration(route.getSteps(), null) : 0;
    }

    /**
     * Calculates overall distance by using the {@link Route#getSteps()}
     *
     * @param route route which is used to calculate distances
     * @return distance in meters
     */
    public static double getOverallDistance(Route route) {
        return (route != null) ? RouteUtils.getOverallDistance(route.getSteps(), null) : 0;
    }

    /**
     * Calculates overall floor distance by using the {@link Route#getSteps()}
     *
     * @param route route which is used to calculate distances
     * @return number of levels between the lowest and the highest floor
     */
    public static int getOverallLevelDistance(Route route) {
        return (route != null) ? RouteUtils.getOverallLevelDistance(route.getSteps()) : 0;
    }

    /**
     * Calculates estimated travel duration by using the provided routeSteps
     *
     * @param routeSteps {@link RouteStep} list, which is used to calculate the route
     * @param currentStep current step instance to be used as a start position in route steps
     * @return duration in seconds
     */
    public static double getEstimatedTravelDuration(List<RouteStep> routeSteps,
            RouteStep currentStep) {
        // indexOf uses equals and finds the first match. A step not in the list gives -1, so every
        // step is summed. The current step is counted in full. Example: durations of 10, 20 and 30
        // s with the second step current give 50 s.
        int currentIndex = routeSteps.indexOf(currentStep);
        double estimatedTravelTime = 0;
        for (int index = 0; index < routeSteps.size(); index++) {
            if (index >= currentIndex) {
                estimatedTravelTime += routeSteps.get(index).getDuration();
            }
        }
        return estimatedTravelTime;
    }

    /**
     * Calculates overall distance by using the provided routeSteps
     *
     * @param routeSteps {@link RouteStep} list, which is used to calculate the route
     * @param currentStep current step instance to be used as a start position in route steps
     * @return distance in meters
     */
    public static double getOverallDistance(List<RouteStep> routeSteps, RouteStep currentStep) {
        // Same rule as the duration sum: from the current step to the end, or the whole list when
        // the step is not found.
        int currentIndex = routeSteps.indexOf(currentStep);
        double overallDistance = 0;
        for (int index = 0; index < routeSteps.size(); index++) {
            if (index >= currentIndex) {
                overallDistance += routeSteps.get(index).getDistance();
            }
        }
        return overallDistance;
    }

    /**
     * Calculates overall floor distance by using the provided routeSteps
     *
     * @param routeSteps {@link RouteStep} list, which is used to calculate the route
     * @return number of levels between the lowest and the highest floor
     */
    public static int getOverallLevelDistance(List<RouteStep> routeSteps) {
        // Without this guard the sentinels would remain unchanged, and Integer.MIN_VALUE minus
        // Integer.MAX_VALUE wraps to 1, reporting one level for an empty route.
        if (routeSteps.isEmpty()) {
            return 0;
        }
        int highestFloorNumber = Integer.MIN_VALUE;
        int lowestFloorNumber = Integer.MAX_VALUE;
        for (RouteStep step : routeSteps) {
            int floor = step.getFloor();
            if (floor <= lowestFloorNumber) {
                lowestFloorNumber = floor;
            }
            if (floor >= highestFloorNumber) {
                highestFloorNumber = floor;
            }
        }

        // Example: floors 0, 2 and -1 give 2 - (-1) = 3 levels.
        return Math.abs(highestFloorNumber - lowestFloorNumber);
    }
}
