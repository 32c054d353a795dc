package com.fenrelio.sdk.directions;

import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import org.json.JSONObject;

/**
 * A single step of a route.
 */
public interface RouteStep extends Parcelable {

    /**
     * Get the type of action for the current step. The action defines the icon and instruction to
     * use for the step.
     *
     * @return action type, a string matching one of the constants defined in interface {@link
     * Action}
     * @see Action
     */
    @Action
    String getAction();

    /**
     * Get the tag of the building containing the current step.
     *
     * @return building tag or null if unknown
     */
    String getBuildingRef();

    /**
     * Get the coordinates for the step's shape.
     *
     * @return list of coordinates
     */
    List<LatLng> getCoordinates();

    /**
     * Get the destination name specific to the given action.
     *
     * @return string name of the destination, null if not applicable.
     */
    String getDestinationName();

    /**
     * Get the direction type for the current step. This value defines the rotation for the
     * instruction icon, eg. left, left slight, right sharp and so on.
     *
     * @return direction type
     */
    String getDirection();

    /**
     * Get the distance for the current step in meters.
     *
     * @return the distance in meters
     */
    double getDistance();

    /**
     * Get the duration for the current step in seconds.
     *
     * @return the duration in seconds
     */
    double getDuration();

    /**
     * Get the floor number for the current step.
     *
     * @return the current floor number
     */
    int getFloor();

    /**
     * Get the polyline for the current step.
     *
     * @return the JSON formatted Polyline data
     */
    JSONObject getPolyline();

    /**
     * Get the travel type for getting between the current step and the next step.
     *
     * @return travel type between current and next step, a string matching one of the constants
     * defined in {@link Action}
     */
    @Action
    String getTravelType();

    /**
     * The type of action for a step. The action defines the icon and instruction to use for the
     * step.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Action {

            /**
             * getAction() and getTravelType() return these string values, not the constant names.
             * For example, GO_UP and GO_DOWN hold "go_upwards" and "go_downwards". Changing a
             * value breaks comparisons against returned actions. The annotation has source
             * retention, so it only serves compile-time checks and is absent at runtime.
             */
            String NONE = "none";
            String GO = "go";
            String CONTINUE = "continue";
            String STAIRS = "stairs";
            String ESCALATOR = "escalator";
            String ELEVATOR = "elevator";
            String GO_UP = "go_upwards";
            String GO_DOWN = "go_downwards";
            String WAYPOINT = "waypoint";
            String ENTER = "enter";
            String TURN_SHARP_LEFT = "turn_sharp_left";
            String TURN_LEFT = "turn_left";
            String TURN_SLIGHT_LEFT = "turn_slight_left";
            String TURN_SLIGHT_RIGHT = "turn_slight_right";
            String TURN_RIGHT = "turn_right";
            String TURN_SHARP_RIGHT = "turn_sharp_right";
            String REROUTE = "reroute";
            String DESTINATION = "destination";
    }
}
