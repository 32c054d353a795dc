package com.fenrelio.sdk.maps.defaults;

import android.content.Context;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.directions.DirectionsResponse;
import com.fenrelio.sdk.directions.Route;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.directions.RouteTrackerProgress;
import com.fenrelio.sdk.directions.WaypointRouteStep;
import com.fenrelio.sdk.utils.LocalizationHelper;
import com.fenrelio.sdk.utils.internal.Utils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * This handles the asset providing issues for the directions feature.
 * Remember that these can be set from the application side. There can be only one.
 */
public final class DirectionsAssetHelper {
    /**
     * RouteStep action RouteStep result icon provider.
     */
    public interface IconChooser {
        /**
         * Which icon to show in the item
         *
         * @param context App context to use for creating strings and getting icons
         * @param step    The RouteStep to convert
         * @return Drawable resource id or 0
         */
        int getDrawable(Context context, RouteStep step);

        /**
         * Provide alternative icon for the destination reached message after the route has
         * completed
         *
         * @return Icon for destination reached message.
         */
        int getDestinationReachedDrawableRes();
    }

    /**
     * Composes the description text for instruction, necessary calculations are done in the library
     * facilities.
     */
    public interface TextComposer {

        /**
         * Composes text for the current action instructions
         *
         * @param context App context to use for creating strings and getting icons
         * @param step    The RouteStep to convert
         * @return Instruction of current action
         * @deprecated Use {@link #getCurrentActionInstructions(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} instead}
         */
        @Deprecated
        String compose(Context context, RouteStep step);

        /**
         * Composes text for the total distance and time estimations
         *
         * @param context  App context to use for creating strings and getting icons
         * @param progress The current RouteProgress
         * @return Total distance and time estimations
         * @deprecated Use {@link #getTotalDistanceEstimation(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} and
         * {@link #getTotalTravelTimeEstimation(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} instead}
         */
        @Deprecated
        String compose(Context context, RouteTrackerProgress progress);

        /**
         * Composes text for the total distance and time estimations
         *
         * @param context  App context to use for creating strings and getting icons
         * @param distance Distance in meters
         * @param time     Travel time in seconds
         * @return Total distance and time estimations
         * @deprecated Use {@link #getTotalDistanceEstimation(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} and
         * {@link #getTotalTravelTimeEstimation(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} instead}
         */
        @Deprecated
        String compose(Context context, double distance, double time);

        /**
         * Composes text for the current step when navigating.
         *
         * @param context  App context to use for creating strings and getting icons
         * @param step     The RouteStep to convert
         * @param progress The current RouteProgress
         * @return Instruction of current step when navigating
         * @deprecated Use {@link #getCurrentActionInstructions(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} instead}
         */
        @Deprecated
        String compose(Context context, RouteStep step, RouteTrackerProgress progress);

        /**
         * Composes text for the remaining destination info when navigating.
         *
         * @param context  App context to use for creating strings and getting icons
         * @param response Route request calculated
         * @param step     The RouteStep to convert
         * @param progress The current RouteProgress
         * @return Formatted distance and time
         * @deprecated Use {@link #getTotalDistanceEstimation(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} and
         * {@link #getTotalTravelTimeEstimation(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} instead}
         */
        @Deprecated
        String compose(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress);

        /**
         * Composes text for the total destination info.
         *
         * @param context  App context to use for creating strings and getting icons
         * @param response Route response to be used for resolving total distance and time
         * @return Formatted distance and time
         * @deprecated Use {@link #getTotalDistanceEstimation(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} and
         * {@link #getTotalTravelTimeEstimation(Context, DirectionsResponse, RouteStep, RouteTrackerProgress)} instead}
         */
        @Deprecated
        String compose(Context context, DirectionsResponse response);

        /**
         * Composes text for the current action instructions
         *
         * @param context  App context to use for creating strings and getting icons
         * @param response Route request calculated
         * @param step     The RouteStep to convert
         * @param progress The current RouteProgress; can be null if the user isn't navigating
         * @return Instruction of current action
         */
        String getCurrentActionInstructions(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress);

        /**
         * Creates a message that can be used to indicate that the user has reached their destination
         *
         * @param context App context to use for creating strings and getting icons
         * @return destination reached message
         */
        String getDestinationReachedMessage(Context context);

        /**
         * Gets the distance to the next step (therefore the end of the current one).
         *
         * @param context  App context to use for creating strings and getting icons
         * @param response Route request calculated
         * @param step     The RouteStep to convert
         * @param progress The current RouteProgress; can be null if the user isn't navigating
         * @return 123 m
         */
        String getDistanceToNextStep(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress);

        /**
         * Composes text for the next action instructions
         *
         * @param context  App context to use for creating strings and getting icons
         * @param response Route request calculated
         * @param step     The RouteStep to convert
         * @param progress The current RouteProgress; can be null if the user isn't navigating
         * @return Instruction of next action
         */
        String getNextActionInstructions(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress);

        /**
         * Composes text for destination remaining distance info
         *
         * @param context  App context to use for creating strings and getting icons
         * @param response Route request calculated
         * @param step     The RouteStep to convert
         * @param progress The current RouteProgress; can be null if the user isn't navigating
         * @return Formatted distance
         */
        String getTotalDistanceEstimation(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress);

        /**
         * Composes text for destination remaining travel time info.
         *
         * @param context  App context to use for creating strings and getting icons
         * @param response Route request calculated
         * @param step     The RouteStep to convert
         * @param progress The current RouteProgress; can be null if the user isn't navigating
         * @return Formatted travel time
         */
        String getTotalTravelTimeEstimation(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress);
    }

    /**
     * Default icon chooser used by library to create RouteStep results by using the library assets.
     */
    public static class DefaultChooser implements IconChooser {
        @Override
        public int getDrawable(Context cx, RouteStep step) {
            // Actions not listed here return 0, which the interface allows as the no-icon result.
            switch (step.getAction()) {
                case "go_downwards":
                case "go_upwards":
                    return R.drawable.ic_updown;
                case "turn_left":
                    return R.drawable.ic_turn_left;
                case "turn_right":
                    return R.drawable.ic_turn_right;
                case "turn_sharp_left":
                    return R.drawable.ic_turn_sharp_left;
                case "turn_sharp_right":
                    return R.drawable.ic_turn_sharp_right;
                case "turn_slight_left":
                    return R.drawable.ic_turn_slight_left;
                case "turn_slight_right":
                    return R.drawable.ic_turn_slight_right;
                case "continue":
                case "go":
                    return R.drawable.ic_turn_straight;
                case "reroute":
                    return R.drawable.ic_refresh_large;

                case "enter":
                    return R.drawable.ic_enter;
                case "waypoint":
                case "destination":
                    return R.drawable.ic_destination_pin;
                default:
                    return 0;
            }
        }

        @Override
        public int getDestinationReachedDrawableRes() {
            return R.drawable.ic_destination_pin;
        }
    }

    /**
     * Just to provide a way to change that. One instance per app process
     */
    private static IconChooser CHOOSER = new DefaultChooser();

    /**
     * Default text composer used by the library.
     */
    @SuppressWarnings("deprecation")
    public static class DefaultComposer implements TextComposer {
        private static final String DECIMAL_PATTERN = "#.##";

        @Override
        @Deprecated
        public String compose(Context context, RouteStep step) {
            String action = LocalizationHelper.getTranslator().translate(context, step.getAction());
            String travelType = LocalizationHelper.getTranslator().translate(context, step.getTravelType());
            String destination = LocalizationHelper.getTranslator().translate(context, step.getDestinationName());

            String format = context.getString(R.string.sp_step_format);

            // A waypoint or destination action on a step that is not a WaypointRouteStep breaks
            // out of the switch and gets the empty string at the end.
            switch (step.getAction()) {
                case "waypoint":
                    if (step instanceof WaypointRouteStep) {
                        return ((WaypointRouteStep) step).getWaypoint().getName();
                    }
                    break;
                case "destination":
                    if (step instanceof WaypointRouteStep) {
                        return step.getDestinationName();
                    }
                    break;
                case "continue":
                case "turn_left":
                case "turn_right":
                case "turn_sharp_left":
                case "turn_sharp_right":
                case "turn_slight_left":
                case "turn_slight_right":
                case "go_downwards":
                case "go_upwards":
                    // The distance is rounded up to whole meters, so 12.1 shows as 13.
                    return String.format(format, (int) Math.ceil(step.getDistance()), action);
                case "go":
                    // If either translation is null, this falls back to the translated action.
                    if (travelType != null && destination != null) {
                        return String.format(format, (int) Math.ceil(step.getDistance()),
                                String.format(context.getString(R.string.sp_take_transportation_format), travelType, destination));
                    }
                    return String.format(format, (int) Math.ceil(step.getDistance()), action);
                case "enter":
                    if (travelType != null && destination != null) {
                        return String.format(context.getString(R.string.sp_while_in_transportation_format), travelType, destination);
                    } else {
                        return String.format(format, (int) Math.ceil(step.getDistance()), action);
                    }
                case "reroute":
                    return context.getString(R.string.sp_rerouting);
            }

            return "";
        }

        @Override
        public String getCurrentActionInstructions(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress) {
            // While navigating, only the current step's remaining distance is shown, with the
            // meter/kilometer switch. Without progress, the step's full distance is shown in whole
            // meters, rounded up.
            if (progress != null) {
                String format = context.getString(R.string.sp_step_current_action_string_format);
                String distanceRemainingString = getDistanceString(context, progress.getCurrentStepDistanceRemaining());
                return String.format(format, distanceRemainingString);
            }
            return getCurrentActionInstructionsFromStep(context, step);
        }

        private static String getCurrentActionInstructionsFromStep(Context context, RouteStep step) {
            String travelType = LocalizationHelper.getTranslator().translate(context, step.getTravelType());
            String destination = LocalizationHelper.getTranslator().translate(context, step.getDestinationName());
            String format = context.getString(R.string.sp_step_current_action_int_format);
            switch (step.getAction()) {
                case "waypoint":
                    if (step instanceof WaypointRouteStep) {
                        return ((WaypointRouteStep) step).getWaypoint().getName();
                    }
                    break;
                case "destination":
                    if (step instanceof WaypointRouteStep) {
                        return step.getDestinationName();
                    }
                    break;
                case "continue":
                case "turn_left":
                case "turn_right":
                case "turn_sharp_left":
                case "turn_sharp_right":
                case "turn_slight_left":
                case "turn_slight_right":
                case "go_downwards":
                case "go_upwards":
                case "go":
                    return String.format(format, (int) Math.ceil(step.getDistance()));
                case "enter":
                    if (travelType != null && destination != null) {
                        return String.format(context.getString(R.string.sp_while_in_transportation_format), travelType, destination);
                    } else {
                        return String.format(format, (int) Math.ceil(step.getDistance()));
                    }
                case "reroute":
                    return context.getString(R.string.sp_rerouting);
            }

            return "";
        }


        /**
         * Below 1000 the value is rounded to whole meters, so 412.6 gives "413". From 1000 up it
         * is shown in kilometers with at most two decimals, so 1234.5 gives "1.23" and 1500 gives
         * "1.5". A value of 999.6 stays in meters and shows "1000". The decimal separator follows
         * the default locale.
         */
        private static String getDistanceString(Context context, double distance) {
            String format = context.getString(R.string.sp_step_total_distance_estimation_format);
            String dUnit = context.getString(R.string.sp_meters);
            String dRounded;
            if (distance >= 1000) {
                dUnit = context.getString(R.string.sp_kilometers);
                DecimalFormat decFormat = new DecimalFormat(DECIMAL_PATTERN);
                dRounded = decFormat.format(distance / 1000);
            } else {
                long dRoundedLong = Math.round(distance);
                dRounded = "" + dRoundedLong;
            }
            return String.format(format, dRounded, dUnit);
        }

        @Override
        public String getDestinationReachedMessage(Context context) {
            return context.getString(R.string.sp_destination_reached);
        }

        @Override
        public String getDistanceToNextStep(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress) {
            // Progress takes precedence. Without progress, a reroute step has no distance and gets
            // the empty string.
            if (progress != null) {
                return getDistanceString(context, progress.getCurrentStepDistanceRemaining());
            }
            if (!step.getAction().equals("reroute")) {
                String format = context.getString(R.string.sp_step_distance_to_next_format);
                return String.format(format, (int) Math.ceil(step.getDistance()));
            }
            return "";
        }

        @Override
        public String getNextActionInstructions(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress) {
            String action = LocalizationHelper.getTranslator().translate(context, step.getAction());
            String travelType = LocalizationHelper.getTranslator().translate(context, step.getTravelType());
            String destination = LocalizationHelper.getTranslator().translate(context, step.getDestinationName());

            String format = context.getString(R.string.sp_step_next_action_format);

            switch (step.getAction()) {
                // These actions give the empty string here; their text comes from
                // getCurrentActionInstructions.
                case "destination":
                case "waypoint":
                case "reroute":
                    // these are handled in the above method
                    break;
                case "continue":
                case "turn_left":
                case "turn_right":
                case "turn_sharp_left":
                case "turn_sharp_right":
                case "turn_slight_left":
                case "turn_slight_right":
                case "go_downwards":
                case "go_upwards":
                    return String.format(format, action);
                case "go":
                case "enter":
                    // "go" and "enter" share one phrasing here. In getCurrentActionInstructions,
                    // "enter" has its own while-in-transportation text.
                    return formatGoOrEnter(context, action, travelType, destination, format, R.string.sp_take_transportation_format);
            }

            return "";
        }

        private static String formatGoOrEnter(Context context, String action, String travelType, String destination, String format, int sp_take_transportation_format) {
            if (travelType != null && destination != null) {
                // The format and the travel type are lowercased with the default locale so they
                // read inside the next-action sentence. The destination name keeps its case.
                return String.format(format, String.format(context.getString(sp_take_transportation_format).toLowerCase(), travelType.toLowerCase(), destination));
            }
            return String.format(format, action);
        }

        @Override
        public String getTotalDistanceEstimation(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress) {
            if (progress != null) {
                return getTotalDistanceEstimationFromProgress(context, response, step, progress);
            }
            return getTotalDistanceEstimationFromSteps(context, response, step);
        }

        private static String getTotalDistanceEstimationFromSteps(Context context, DirectionsResponse response, RouteStep step) {
            // Only the first route is used, and a response without routes throws here.
            Route firstRoute = response.getRoutes().get(0);

            // indexOf matches by equals, whereas the progress-based variants match by identity. A
            // step that is not in the first route gives the empty string.
            int stepPosition = firstRoute.getSteps().indexOf(step);
            if (stepPosition == -1) {
                return "";
            }

            // The sum runs from the given step, inclusive, to the last step. With distances 10, 20
            // and 30 and the second step given, the result is 50.
            double distance = 0.0;
            for (int count = stepPosition; count < firstRoute.getSteps().size(); count++) {
                distance += firstRoute.getSteps().get(count).getDistance();
            }
            return getDistanceString(context, distance);
        }

        private static String getTotalDistanceEstimationFromProgress(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress) {
            boolean hasWaypoints = false;
            boolean distanceFound = false;
            double accumulatedDistanceRemaining = 0;

            // The remaining distance is the progress value for the identity-matched step plus the
            // full distances of all later steps. With distances 10, 20 and 30, the second step
            // matched and 5 left on it, the result is 35. If no step matches, the sum stays 0.
            for (RouteStep routeStep : response.getRoutes().get(0).getSteps()) {
                if (routeStep instanceof WaypointRouteStep) {
                    hasWaypoints = true;
                }
                if (routeStep == step) {
                    distanceFound = true;
                    accumulatedDistanceRemaining += progress.getCurrentStepDistanceRemaining();
                } else if (distanceFound) {
                    accumulatedDistanceRemaining += routeStep.getDistance();
                }
            }

            // Without waypoints, the loop's sum is discarded and the tracker's overall remaining
            // distance is used instead. The per-step sum is used only when the route contains
            // waypoint steps.
            if (!hasWaypoints) {
                accumulatedDistanceRemaining = progress.getOverallDistanceRemaining();
            }
            return getDistanceString(context, accumulatedDistanceRemaining);
        }

        @Override
        public String getTotalTravelTimeEstimation(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress) {
            if (progress != null) {
                return getTravelTimeEstimationFromProgress(context, response, step, progress);
            }
            return getTravelTimeEstimationFromSteps(context, response, step);
        }

        private static String getTravelTimeEstimationFromSteps(Context context, DirectionsResponse response, RouteStep step) {
            Route firstRoute = response.getRoutes().get(0);

            int stepPosition = firstRoute.getSteps().indexOf(step);
            if (stepPosition == -1) {
                return "";
            }

            // Durations, in seconds, are summed from the given step inclusive, the same way the
            // distance variant sums distances.
            double travelTime = 0.0;
            for (int count = stepPosition; count < firstRoute.getSteps().size(); count++) {
                travelTime += firstRoute.getSteps().get(count).getDuration();
            }
            return getTravelTimeString(context, travelTime);
        }

        private static String getTravelTimeEstimationFromProgress(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress) {
            boolean hasWaypoints = false;
            boolean durationFound = false;
            double accumulatedTimeRemaining = 0;

            // This follows the distance pattern: the matched step's remaining time plus the full
            // durations of later steps. The result is replaced by the overall remaining time when
            // the route has no waypoints.
            for (RouteStep routeStep : response.getRoutes().get(0).getSteps()) {
                if (routeStep instanceof WaypointRouteStep) {
                    hasWaypoints = true;
                }
                if (routeStep == step) {
                    durationFound = true;
                    accumulatedTimeRemaining += progress.getCurrentStepTimeRemaining();
                } else if (durationFound) {
                    accumulatedTimeRemaining += routeStep.getDuration();
                }
            }

            if (!hasWaypoints) {
                accumulatedTimeRemaining = progress.getOverallTimeRemaining();
            }
            return getTravelTimeString(context, accumulatedTimeRemaining);
        }

        @Override
        @Deprecated
        public String compose(Context context, RouteStep step, RouteTrackerProgress progress) {
            // A null progress, or a reroute step, gives the empty string.
            if (progress != null) {
                String format = context.getString(R.string.sp_step_format);
                String action = LocalizationHelper.getTranslator().translate(context, step.getAction());
                String travelType = LocalizationHelper.getTranslator().translate(context, step.getTravelType());
                String destination = LocalizationHelper.getTranslator().translate(context, step.getDestinationName());

                if (step.getAction().equals("go")) {
                    if (travelType != null && destination != null) {
                        return String.format(format, (int) Math.ceil(progress.getCurrentStepDistanceRemaining()),
                                String.format(context.getString(R.string.sp_take_transportation_format), travelType, destination));
                    }
                    return String.format(format, (int) Math.ceil(progress.getCurrentStepDistanceRemaining()), action);
                } else if (step.getAction().equals("enter")) {
                    if (travelType != null && destination != null) {
                        return String.format(context.getString(R.string.sp_while_in_transportation_format), travelType, destination);
                    } else {
                        return String.format(format, (int) Math.ceil(progress.getCurrentStepDistanceRemaining()), action);
                    }
                } else if (!step.getAction().equals("reroute")) {
                    return String.format(format, (int) Math.ceil(progress.getCurrentStepDistanceRemaining()), action);
                }
            }
            return "";
        }

        private static String getTravelTimeString(Context context, double time) {
            String format = context.getString(R.string.sp_step_total_travel_time_estimation_format);
            // The time is rounded to whole seconds before the unit check, so 59.6 s counts as 60
            // and switches to minutes through Utils.toApproximateMinutes.
            long tLong = Math.round(time);
            int tRounded = (int) tLong;
            String tUnit = context.getString(R.string.sp_seconds);
            if (tRounded >= 60) {
                tUnit = context.getString(R.string.sp_minutes);
                tRounded = Utils.toApproximateMinutes(tRounded);
            }
            return String.format(format, tRounded, tUnit);
        }

        @Override
        @Deprecated
        public String compose(Context context, RouteTrackerProgress progress) {
            double distance = progress.getOverallDistanceRemaining();
            double time = progress.getOverallTimeRemaining();

            return compose(context, distance, time);
        }

        @Deprecated
        @Override
        public String compose(Context context, double distance, double time) {
            String format = context.getString(R.string.sp_destination_format);

            int tint = (int) Math.round(time);
            String tunit = context.getString(R.string.sp_seconds);

            if (tint >= 60) {
                tunit = context.getString(R.string.sp_minutes);
                tint = Utils.toApproximateMinutes(tint);
            }

            String dunit = context.getString(R.string.sp_meters);
            String dres;

            if (distance >= 1000) {
                dunit = context.getString(R.string.sp_kilometers);
                DecimalFormat decFormat = new DecimalFormat(DECIMAL_PATTERN);
                dres = decFormat.format(distance / 1000);
            } else {
                long dlong = Math.round(distance);
                dres = "" + dlong;
            }

            // The arguments go in this order: distance text, distance unit, whole time value, time
            // unit. sp_destination_format must accept them in that order.
            return String.format(format, dres, dunit, tint, tunit);
        }

        @Override
        @Deprecated
        public String compose(Context context, DirectionsResponse response, RouteStep step, RouteTrackerProgress progress) {
            List<Route> dirRoutes = response.getRoutes();

            double dist = 0;
            double time = 0;

            boolean distFound = false;
            boolean durationFound = false;
            boolean hasWaypoints = false;
            for (RouteStep routeStep : dirRoutes.get(0).getSteps()) {
                if (routeStep instanceof WaypointRouteStep) {
                    hasWaypoints = true;
                }
                // Summing starts only at the identity-matched step and only when progress is
                // present. Earlier steps are never added, and with null progress both sums stay 0.
                if (routeStep == step && progress != null) {
                    distFound = true;
                    dist += progress.getCurrentStepDistanceRemaining();
                    durationFound = true;
                    time += progress.getCurrentStepTimeRemaining();
                } else {
                    if (distFound) {
                        dist = dist + routeStep.getDistance();
                    }
                    if (durationFound) {
                        time = time + routeStep.getDuration();
                    }
                }
            }

            // With waypoints, or without progress, the summed values are formatted; otherwise the
            // tracker's overall remaining values are used.
            if (hasWaypoints || progress == null) {
                // This goes through getComposer() rather than this, so a composer set with
                // setComposer decides the final text.
                return getComposer().compose(context, dist, time);
            }
            return getComposer().compose(context, progress);
        }

        @Override
        @Deprecated
        public String compose(Context context, DirectionsResponse response) {
            double dist = 0;
            double time = 0;
            Route route = response.getRoutes().get(0);

            // This totals every step of the first route and ignores any tracker progress.
            for (RouteStep routeStep : route.getSteps()) {
                dist = dist + routeStep.getDistance();
                time = time + routeStep.getDuration();
            }
            return compose(context, dist, time);
        }
    }

    /**
     * Just to provide a way to change that. One instance per app process
     */
    private static TextComposer COMPOSER = new DefaultComposer();

    /**
     * Non-instantiable
     */
    private DirectionsAssetHelper() {
    }

    /**
     * @return static instance of the text composer.
     */
    public static TextComposer getComposer() {
        return COMPOSER;
    }

    /**
     * @return static instance of the icon chooser.
     */
    public static IconChooser getIconChooser() {
        return CHOOSER;
    }

    /**
     * Static helper to set the composer
     *
     * @param composer TextComposer implementation
     */
    public static void setComposer(TextComposer composer) {
        // Passing null restores a new DefaultComposer, so getComposer never returns null.
        if (composer != null) COMPOSER = composer;
        else COMPOSER = new DefaultComposer();
    }

    /**
     * Static helper to set the icon chooser
     *
     * @param chooser IconChooser implementation
     */
    public static void setIconChooser(IconChooser chooser) {
        // Accept null as default chooser
        if (chooser != null) CHOOSER = chooser;
        else CHOOSER = new DefaultChooser();
    }
}
