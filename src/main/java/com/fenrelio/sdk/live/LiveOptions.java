package com.fenrelio.sdk.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelio.sdk.utils.internal.Utils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the options regarding logging into
 * Live. Userid and password are required, other
 * options are optional.
 * <p>
 * Callers might supply a crowdsourcing user configuration
 * via {@link #from(JSONObject)}. Alternatively, they may
 * compose the options manually using this api.
 */
public class LiveOptions implements Parcelable {

    private String accessToken;
    private String userId;
    private String password;
    private String title;
    private String[] userGroups;
    private String[] allowedGeofences;
    private String[] neutralGeofences;
    private String[] forbiddenGeofences;

    /**
     * Builds options from the "transmit" object. "id" and "password" are required and throw
     * JSONException if absent. "title" falls back to optString's default. Groups and geofence
     * lists are optional. accessToken is never read here, so it stays null unless set separately.
     */
    public static LiveOptions from(JSONObject config) throws JSONException {

        JSONObject jsonOptions = config.getJSONObject("transmit");
        String userId = jsonOptions.getString("id");
        String password = jsonOptions.getString("password");
        String title = jsonOptions.optString("title");
        JSONArray jsonGroups = jsonOptions.optJSONArray("groups");
        JSONObject jsonGeofences = jsonOptions.optJSONObject("geofences");
        // An empty object stands in for a missing "geofences", so each of the three lists below
        // comes back null instead of failing.
        if (jsonGeofences == null) {
            jsonGeofences = new JSONObject();
        }
        JSONArray jsonNeutralGeofences = jsonGeofences.optJSONArray("neutral");
        JSONArray jsonAllowedGeofences = jsonGeofences.optJSONArray("allowed");
        JSONArray jsonForbiddenGeofences = jsonGeofences.optJSONArray("forbidden");

        // Going through the setters applies their null checks to userId and password.
        return new LiveOptions()
                .userId(userId)
                .password(password)
                .title(title)
                .userGroups(Utils.toStringArray(jsonGroups))
                .neutralGeofences(Utils.toStringArray(jsonNeutralGeofences))
                .allowedGeofences(Utils.toStringArray(jsonAllowedGeofences))
                .forbiddenGeofences(Utils.toStringArray(jsonForbiddenGeofences));
    }

    /**
     * The accessToken associates crowdsourcing sessions to the account.
     * Must not be null.
     * Note: Do not store the accessToken within the client code
     *
     * @param accessToken The user given accessToken.
     *
     * @return The instance of this class.
     */
    public LiveOptions accessToken(String accessToken) {
        // Null is rejected here, but a new instance or one built by from() still has a null token
        // until this is called.
        if (accessToken == null) {
            throw new IllegalArgumentException("Access token is required for Fenrelio Live");
        }
        this.accessToken = accessToken;
        return this;
    }

    /**
     * Like the other array setters, this keeps the caller's array without copying.
     */
    public LiveOptions allowedGeofences(String... allowedGeofences) {
        this.allowedGeofences = allowedGeofences;
        return this;
    }

    public LiveOptions forbiddenGeofences(String... forbiddenGeofences) {
        this.forbiddenGeofences = forbiddenGeofences;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String[] getAllowedGeofences() {
        return allowedGeofences;
    }

    public String[] getForbiddenGeofences() {
        return forbiddenGeofences;
    }

    public String[] getNeutralGeofences() {
        return neutralGeofences;
    }

    public String getPassword() {
        return password;
    }

    public String getTitle() {
        return title;
    }

    public String[] getUserGroups() {
        return userGroups;
    }

    public String getUserId() {
        return userId;
    }

    public LiveOptions neutralGeofences(String... neutralGeofences) {
        this.neutralGeofences = neutralGeofences;
        return this;
    }

    /**
     * The secret used to login the user. It should be kept in
     * a secure place and never stored in the device memory.
     * <p>
     * The parameter is mandatory.
     * </p>
     *
     * @param password The password to Live.
     *
     * @return The instance of this class.
     */
    public LiveOptions password(String password) {
        if (password == null) {
            throw new IllegalArgumentException("Password is required when logging into Fenrelio Live");
        }
        this.password = password;
        return this;
    }

    /**
     * A text visible to other devices using Live.
     *
     * @param title Show this title to other devices using Live.
     *
     * @return The instance of this class.
     */
    public LiveOptions title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Leaves out password and accessToken, so logging these options does not print them.
     */
    @Override
    public String toString() {
        return Utils.toString(this,
                "userId=" + userId,
                "title=" + title,
                "userGroups=" + Arrays.toString(userGroups),
                "allowedGeofences=" + Arrays.toString(allowedGeofences),
                "neutralGeofences=" + Arrays.toString(neutralGeofences),
                "forbiddenGeofences=" + Arrays.toString(forbiddenGeofences)
        );
    }

    /**
     * Sets the group(s) of the live user.
     *
     * @param userGroups The list of live user groups.
     *
     * @return The instance of this class.
     */
    public LiveOptions userGroups(String... userGroups) {
        this.userGroups = userGroups;
        return this;
    }

    /**
     * A unique string identifying the live user.
     * <p>
     * The parameter is mandatory.
     * </p>
     *
     * @param userId The live user ID.
     *
     * @return The instance of this class.
     */
    public LiveOptions userId(String userId) {
        if (userId == null) {
            throw new IllegalArgumentException("User identifier is required when logging into Fenrelio Live");
        }
        this.userId = userId;
        return this;
    }

    public static final Parcelable.Creator<LiveOptions> CREATOR = new Parcelable.Creator<LiveOptions>() {
        @Override
        public LiveOptions createFromParcel(Parcel in) {
            return new LiveOptions(in);
        }

        @Override
        public LiveOptions[] newArray(int size) {
            return new LiveOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor field for field. Password and access token are
     * written into the parcel too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(userId);
        dest.writeString(password);
        dest.writeString(title);
        dest.writeStringArray(userGroups);
        dest.writeStringArray(allowedGeofences);
        dest.writeStringArray(neutralGeofences);
        dest.writeStringArray(forbiddenGeofences);
    }

    /**
     * Required fields stay null until their setters are called.
     */
    public LiveOptions() {
    }

    /**
     * Reads in the order writeToParcel writes. The setters are bypassed, so null userId or
     * password are not rejected here.
     */
    private LiveOptions(Parcel in) {
        accessToken = in.readString();
        userId = in.readString();
        password = in.readString();
        title = in.readString();
        userGroups = in.createStringArray();
        allowedGeofences = in.createStringArray();
        neutralGeofences = in.createStringArray();
        forbiddenGeofences = in.createStringArray();
    }
}
