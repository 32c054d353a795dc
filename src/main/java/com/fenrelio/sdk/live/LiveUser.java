/*
 * Represents a live user with an id, title, geofence data and location. It is built from a JSON
 * feature through from, or rebuilt from a Parcel. Identity depends on userId alone.
 */
package com.fenrelio.sdk.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveUser implements Parcelable {

    private String userId;

    /**
     * The title given by the user.
     */
    private String title;

    private String[] geofencesHit;
    private String geofenceStatus;
    private Location location;

    /**
     * Package-private so that only from and this package create empty users to fill through the
     * chained setters.
     */
    LiveUser() {
    }

    public LiveUser(String userId) {
        this.userId = userId;
    }

    /**
     * Fields are read in the same order writeToParcel writes them; any change to one must be made
     * in the other.
     */
    private LiveUser(Parcel in) {
        userId = in.readString();
        title = in.readString();
        geofencesHit = in.createStringArray();
        geofenceStatus = in.readString();
        location = in.readParcelable(Location.class.getClassLoader());
    }

    /**
     * Reads a feature object with "id", a "properties" object and a "geometry" object whose
     * "coordinates" array supplies the position.
     */
    public static LiveUser from(JSONObject jsonObject) throws JSONException {

        JSONObject properties = jsonObject.getJSONObject("properties");
        String type = properties.getString("subType");
        // Any subType other than exactly "person" is rejected as a JSONException, which stops the
        // parse before any other field is read.
        if (type.compareTo("person") != 0) {
            throw new JSONException("Person expected: " + type);
        }
        String userId = jsonObject.getString("id");
        String title = properties.getString("title");
        // These getters are strict: a missing title, layerIndex, buildingRef, geofenceStatus or
        // geofencesHit throws JSONException rather than producing a default.
        int layerIndex = properties.getInt("layerIndex");
        String buildingRef = properties.getString("buildingRef");
        String geofenceStatus = properties.getString("geofenceStatus");
        JSONArray _geofencesHit = properties.getJSONArray("geofencesHit");
        // Copies the JSON array into a String[]; an empty JSON array gives an empty array, not
        // null.
        String[] geofencesHit = new String[_geofencesHit.length()];
        for (int i = 0; i < _geofencesHit.length(); i++) {
            geofencesHit[i] = _geofencesHit.getString(i);
        }
        JSONArray coordinate = jsonObject.getJSONObject("geometry").getJSONArray("coordinates");
        // Element 1 is passed before element 0, so coordinates [13.4, 52.5] reach LocationFactory
        // as 52.5 then 13.4, together with the building and layer.
        Location location = LocationFactory.create("live", coordinate.getDouble(1), coordinate.getDouble(0),
                buildingRef, layerIndex);

        return new LiveUser()
                .userId(userId)
                .title(title)
                .geofenceStatus(geofenceStatus)
                .geofencesHit(geofencesHit)
                .location(location);
    }

    /**
     * Only userId is compared, so two users with the same id but different locations or titles are
     * equal; a subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LiveUser userImpl = (LiveUser) o;
        return Objects.equals(userId, userImpl.userId);
    }

    LiveUser geofenceStatus(String geofenceStatus) {
        this.geofenceStatus = geofenceStatus;
        return this;
    }

    LiveUser geofencesHit(String... geofencesHit) {
        this.geofencesHit = geofencesHit;
        return this;
    }

    public String getGeofenceStatus() {
        return geofenceStatus;
    }

    public String[] getGeofencesHit() {
        return geofencesHit;
    }

    public Location getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Hashes userId alone, matching equals, so users keyed in a set or map collapse by id.
     */
    @Override
    public int hashCode() {
        return Objects.hash(userId);
    }

    LiveUser location(Location location) {
        this.location = location;
        return this;
    }

    /**
     * The only public mutator; the other setters are package-private.
     */
    public LiveUser title(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String toString() {
        return Utils.toString(this,
                "userId=" + userId,
                "title=" + title,
                "geofencesHit=" + Arrays.toString(geofencesHit),
                "geofenceStatus=" + geofenceStatus,
                "location=" + location
        );
    }

    LiveUser userId(String userId) {
        this.userId = userId;
        return this;
    }

    public static final Parcelable.Creator<LiveUser> CREATOR = new Parcelable.Creator<LiveUser>() {
        @Override
        public LiveUser createFromParcel(Parcel in) {
            return new LiveUser(in);
        }

        @Override
        public LiveUser[] newArray(int size) {
            return new LiveUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor; location uses writeParcelable, which also
     * handles null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(title);
        dest.writeStringArray(geofencesHit);
        dest.writeString(geofenceStatus);
        dest.writeParcelable(location, flags);
    }
}
