/*
 * Holds one route step built from a GeoJSON-style Feature, with the step details in "properties"
 * and a list of [lon, lat, level] points in "geometry". The parsing constructor reads action,
 * notice, distance, duration, travel type, destination and direction from the properties. It turns
 * the geometry into LatLng points and takes the floor from the first point only. The Parcel
 * constructor rebuilds a step by reading back exactly the field order that writeToParcel writes,
 * so the two must change together.
 */
package com.fenrelio.sdk.directions;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DefaultRouteStep implements RouteStep {
    /**
     * Android rebuilds parcelled steps through this creator, which hands the Parcel to the
     * constructor that reads fields in writeToParcel order.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DefaultRouteStep createFromParcel(Parcel source) { return new DefaultRouteStep(source); }
        @Override
        public DefaultRouteStep[] newArray(int size) { return new DefaultRouteStep[size]; }
    };

    private final JSONObject polyline;
    private final String     action;
    private final String     notice;
    private final double     distance;
    private final double     duration;
    private final ArrayList<LatLng> coordinates;
    private final int floor;

    /**
     * Never parsed from JSON; it keeps this default until setBuildingRef is called.
     */
    private String buildingRef = "no-building";
    private String travelType = null;
    private String destinationName = null;
    private String direction = "";

    private String debugText = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added or reordered here must be mirrored in the Parcel constructor, or every
        // later read picks up the wrong value.
        dest.writeString(this.polyline.toString());
        dest.writeString(this.action);
        dest.writeString(this.notice);
        dest.writeDouble(this.distance);
        dest.writeDouble(this.duration);
        dest.writeTypedList(this.coordinates);
        dest.writeInt(this.floor);
        dest.writeString(this.buildingRef);
        dest.writeString(this.travelType);
        dest.writeString(this.destinationName);
        dest.writeString(this.direction);
        dest.writeString(this.debugText);
    }

    public DefaultRouteStep(Parcel source) {
        JSONObject json;
        try {
            // If the stored polyline text fails to parse, an empty object is used, so getPolyline
            // then has no "properties" or "geometry".
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        this.polyline = json;
        this.action = source.readString();
        this.notice = source.readString();
        this.distance = source.readDouble();
        this.duration = source.readDouble();
        this.coordinates = source.createTypedArrayList(LatLng.CREATOR);
        this.floor = source.readInt();
        this.buildingRef = source.readString();
        this.travelType = source.readString();
        this.destinationName = source.readString();
        this.direction = source.readString();
        this.debugText = source.readString();
    }

    @Override
    public String getBuildingRef() {
        return buildingRef;
    }

    void setBuildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
    }

    @Override
    public String getTravelType() {
        return travelType;
    }

    @Override
    public String getDestinationName(){ return destinationName; }

    @Override
    public String getDirection(){ return direction; }

    DefaultRouteStep(JSONObject polyline) throws JSONException {
        this.polyline = polyline;

        JSONObject properties = polyline.getJSONObject("properties");
        this.action = properties.getString("action");
        // The null fallback leaves notice null when absent, unlike debugText below, which falls
        // back to an empty string.
        this.notice = properties.optString("notice", null);
        this.distance = properties.getDouble("distance");

        this.debugText = properties.optString("debug_text");

        if( properties.has("action_properties")){
        	 JSONObject action_properties = properties.getJSONObject("action_properties");
             // visible_travel_type wins over travel_type; if neither exists, optString gives "".
             // If action_properties itself is missing, travelType stays null.
             if( action_properties.has("visible_travel_type")){
                 this.travelType = action_properties.getString("visible_travel_type");
             }
             else {
                 this.travelType = action_properties.optString("travel_type");
             }
             
             this.destinationName = action_properties.optString("destination");
             this.direction = action_properties.optString("direction");
        }

        // Integer.MIN_VALUE stays as the floor when there is no geometry, no points, or parsing
        // fails before the first point.
        int tempFloor = Integer.MIN_VALUE;
        this.coordinates = new ArrayList<>();

        try {
            if (polyline.has("geometry")) {
                JSONObject geometry = polyline.getJSONObject("geometry");
                if (geometry.has("coordinates")) {
                    JSONArray coordinatesList = geometry.getJSONArray("coordinates");
                    for (int i = 0; i < coordinatesList.length(); i++) {
                        JSONArray coordinates = coordinatesList.getJSONArray(i);
                        // Points are stored as [lon, lat, level], so index 1 is latitude and index
                        // 0 is longitude.
                        double lat = coordinates.getDouble(1);
                        double lon = coordinates.getDouble(0);
                        // The level is read for every point, so a point without a third value
                        // throws and ends the loop early.
                        double level = coordinates.getDouble(2);
                        this.coordinates.add(new LatLng(lat, lon));
                        // Store first floor only
                        if (i == 0) {
                            tempFloor = (int) level;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // The error is logged and swallowed, so the step keeps the points parsed before the
            // failure.
            Monitor.add("[ ERROR ]","failed to create RouteStep: "+e.getLocalizedMessage());
            e.printStackTrace();
        }
        this.floor = tempFloor;
        // Duration is read last and, unlike the geometry, is required: a missing key throws out of
        // the constructor.
        this.duration = properties.getDouble("duration");
    }

    @Override
    public JSONObject getPolyline() {
        return this.polyline;
    }

    @Override
    public String getAction() {
        return this.action;
    }

    @Override
    public double getDistance() {
        return this.distance;
    }

    @Override
    public double getDuration() {
        return this.duration;
    }

    @Override
    public List<LatLng> getCoordinates() {
        // Returns the internal list itself, so changes made by the caller alter this step.
        return this.coordinates;
    }

    @Override
    public int getFloor() {
        return this.floor;
    }

    @Override
    public String toString() {
        return Utils.toString(RouteStep.class,
                this,
                "distance=" + this.distance,
                "duration=" + this.duration,
                "action=" + this.action,
                "building=" + this.buildingRef,
                "floor=" + this.floor,
                "travelType=" + this.travelType
        );
    }

}
