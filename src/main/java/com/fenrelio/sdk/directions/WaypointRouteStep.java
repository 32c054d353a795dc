/*
 * Marks arrival at a waypoint inside a merged route by wrapping a Waypoint as a step. Its only
 * coordinate is the waypoint's position, its floor and building come from the waypoint location,
 * and its action is "destination" or "waypoint". It carries no direction, polyline or travel type,
 * has zero distance and duration, and is Parcelable through writeToParcel and the Parcel
 * constructor.
 */
package com.fenrelio.sdk.directions;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Route step marking arrival at a waypoint or at the final destination.
 */
public final class WaypointRouteStep implements RouteStep {

    /**
     * Lets Android rebuild steps from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public WaypointRouteStep createFromParcel(Parcel parcel) {
            return new WaypointRouteStep(parcel);
        }

        @Override
        public WaypointRouteStep[] newArray(int size) {
            return new WaypointRouteStep[size];
        }
    };

    private final Waypoint waypoint;
    private final ArrayList<LatLng> coordinates;
    private final boolean destination;
    private final String destinationName;

    WaypointRouteStep(Waypoint waypoint, boolean destination, String destinationName) {
        this.waypoint = waypoint;
        this.coordinates = new ArrayList<>();
        // The encoder's pair is taken as latitude at index 0 and longitude at index 1, giving a
        // one-point coordinate list.
        final double[] coords = CoordinateEncoder.getInstance().getCoordinates(waypoint.getLocation());
        this.coordinates.add(new LatLng(coords[0], coords[1]));
        this.destination = destination;
        this.destinationName = destinationName;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    @Override
    public String getAction() {
        return destination ? "destination" : "waypoint";
    }

    @Override
    public String getBuildingRef() {
        return waypoint.getLocation().getBuildingRef();
    }

    @Override
    public List<LatLng> getCoordinates() {
        return coordinates;
    }

    @Override
    public String getDestinationName() {
        return destinationName;
    }

    @Override
    public String getDirection() {
        return null;
    }

    @Override
    public double getDistance() {
        return 0;
    }

    @Override
    public double getDuration() {
        return 0;
    }

    @Override
    public int getFloor() {
        return waypoint.getLocation().getFloorIndex();
    }

    @Override
    public JSONObject getPolyline() {
        return null;
    }

    @Override
    public String getTravelType() {
        return null;
    }

    @Override
    public String toString() {
        return Utils.toString(this, "waypoint=" + waypoint);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the order the Parcel constructor reads them; the flag is written as
     * the string "true" or "false" and read back with Boolean.parseBoolean.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(waypoint, flags);
        out.writeTypedList(coordinates);
        out.writeString(String.valueOf(destination));
        out.writeString(destinationName);
    }

    public WaypointRouteStep(Parcel in) {
        waypoint = in.readParcelable(Waypoint.class.getClassLoader());
        coordinates = in.createTypedArrayList(LatLng.CREATOR);
        destination = Boolean.parseBoolean(in.readString());
        destinationName = in.readString();
    }
}
