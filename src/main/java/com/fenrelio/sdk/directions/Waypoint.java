package com.fenrelio.sdk.directions;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.utils.internal.Utils;

/**
 * Describes a waypoint to be navigated when navigating with a RoutePlan.
 *
 * @see RoutePlan
 */
public class Waypoint implements Parcelable {

    /**
     * Required by Parcelable so that Android can rebuild waypoints from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Waypoint createFromParcel(Parcel parcel) {
            return new Waypoint(parcel);
        }

        @Override
        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };
    private final Location location;
    private String name;

    // optional id field for business logic
    private int id = 0;

    /**
     * Creates a Waypoint with only location and no name.
     *
     * @param location the coordinates for the waypoint as a Location
     */
    public Waypoint(Location location) {
        this.location = location;
        // Empty, not null, so a RoutePlan that takes its name from this waypoint still gets a
        // non-null name.
        this.name = "";
    }

    /**
     * Gets the id set by {@link #setId(int)} or 0 if not set
     *
     * @return id of this waypoint
     */
    public int getId() {
        return id;
    }

    /**
     * Get the location for the waypoint
     *
     * @return Returns coordinates of this waypoint with as a Location.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Get the name to be used for the waypoint.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the id for this waypoint.
     *
     * @param id of this waypoint
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return Utils.toString(this, "name=" + name);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order of location, name and id must match the read order in the Parcel
        // constructor.
        parcel.writeParcelable(location, flags);
        parcel.writeString(name);
        parcel.writeInt(id);
    }

    /**
     * Creates a Waypoint with a Location and a display name.
     *
     * @param location the coordinates for the waypoint as a Location
     * @param name of waypoint to be displayed in navigation instruction
     */
    public Waypoint(Location location, String name) {
        this.location = location;
        this.name = name;
    }

    /**
     * Creates a Waypoint from a MetaFeature. Its title is used as the name.
     *
     * @param waypoint as MetaFeature
     */
    public Waypoint(MetaFeature waypoint) {
        this.location = LocationFactory.create(waypoint);
        // The feature's title becomes the name shown in navigation instructions.
        this.name = waypoint.getTitle();
    }

    public Waypoint(Parcel parcel) {
        // Location's class loader is passed so that the nested Parcelable can be unmarshalled.
        this.location = parcel.readParcelable(Location.class.getClassLoader());
        this.name = parcel.readString();
        this.id = parcel.readInt();
    }
}
