package com.fenrelio.sdk.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelio.sdk.utils.internal.Utils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the options to show already crowdsourced users
 * on the device's map: the group(s) of users to be shown on the map
 * and whether this device is shown.
 * <p>
 * <pre>
 * LiveMapOptions liveMapOptions = new LiveMapOptions()
 *     .groups("members");
 * </pre>
 */
public final class LiveMapOptions implements Parcelable {

    private String[] groups;
    private boolean showThisDevice = false;


    /**
     * Reads the "receive" object. A missing "receive" or "showsThisDevice" throws JSONException. A
     * missing "groups" reaches Utils.toStringArray as null.
     */
    public static LiveMapOptions from(JSONObject config) throws JSONException {

        JSONObject jsonOptions = config.getJSONObject("receive");
        boolean showsThisDevice = jsonOptions.getBoolean("showsThisDevice");
        JSONArray jsonGroups = jsonOptions.optJSONArray("groups");

        return new LiveMapOptions()
                .showThisDevice(showsThisDevice)
                .groups(Utils.toStringArray(jsonGroups));
    }

    public String[] getGroups() {
        return groups;
    }

    /**
     * Keeps the caller's array without copying, so later changes to it show through.
     */
    public LiveMapOptions groups(String... groups) {
        this.groups = groups;
        return this;
    }

    /**
     * Determines if this device, crowdsourcing its own positions,
     * should be seen on the map.
     * <p>
     * By default false.
     *
     * @param showThisDevice true if the device should be seen on the map.
     *
     * @return The instance of this class.
     */
    public LiveMapOptions showThisDevice(boolean showThisDevice) {
        this.showThisDevice = showThisDevice;
        return this;
    }

    @Override
    public String toString() {
        return Utils.toString(this,
                "showThisDevice=" + showThisDevice,
                "group=" + Arrays.toString(groups)
        );
    }

    public static final Parcelable.Creator<LiveMapOptions> CREATOR = new Parcelable.Creator<LiveMapOptions>() {
        @Override
        public LiveMapOptions createFromParcel(Parcel in) {
            return new LiveMapOptions(in);
        }

        @Override
        public LiveMapOptions[] newArray(int size) {
            return new LiveMapOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor: the flag as an int, then groups.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(showThisDevice ? 1 : 0);
        dest.writeStringArray(groups);
    }

    public LiveMapOptions() {
    }

    public boolean showThisDevice() {
        return showThisDevice;
    }

    /**
     * Reads in the order writeToParcel writes. Any int other than 1 reads as false.
     */
    private LiveMapOptions(Parcel in) {
        showThisDevice = in.readInt() == 1;
        groups = in.createStringArray();
    }
}
