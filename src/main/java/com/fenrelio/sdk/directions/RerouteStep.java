/*
 * Stands in as a route step whose action is "reroute", with no polyline, travel type or direction,
 * zero distance and duration, an empty coordinate list and Integer.MIN_VALUE as floor. It writes
 * nothing to a Parcel and its Parcel constructor reads nothing, so a restored instance is
 * identical.
 */
package com.fenrelio.sdk.directions;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class RerouteStep implements RouteStep {

    /**
     * createFromParcel consumes no data, matching the empty writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RerouteStep createFromParcel(Parcel in) {
            return new RerouteStep(in);
        }

        public RerouteStep[] newArray(int size) {
            return new RerouteStep[size];
        }
    };

    RerouteStep() {
    }

    RerouteStep(Parcel in) {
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
    public int getFloor() {
        return Integer.MIN_VALUE;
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
    public String getAction() {
        return "reroute";
    }

    @Override
    public String getDestinationName() {
        return "";
    }

    @Override
    public String getDirection() {
        return null;
    }

    @Override
    public List<LatLng> getCoordinates() {
        // Each call returns a new empty list, so callers can add to it without affecting other
        // calls.
        return new ArrayList();
    }

    @Override
    public String getBuildingRef() {
        return "no-building";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be written and then read in the Parcel constructor in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
