/*
 * Holds immutable telemetry settings: the API key, the lists and capture endpoints, the user id,
 * three intervals and three level or policy strings. Builder supplies defaults and checks the
 * required values in build(). from() fills a Builder from SdkConfig, deriving both endpoints from
 * a single base URL. equals and hashCode cover the same ten fields. The Parcelable write and read
 * methods must handle those fields in one matching order.
 */
package com.fenrelio.sdk.telemetry;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.FenrelioPreferenceManager;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.UUID;

/**
 * Configuration for {@link TelemetryService}.
 */
public final class TelemetryConfig implements Parcelable {

    /**
     * The level and policy annotations carry plain String constants with SOURCE retention, so
     * nothing checks at runtime that a field holds one of these values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationLevel {
        String NONE = "NONE";
        String INDOOR = "INDOOR";
        String ALL = "ALL";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BeaconLevel {
        String NONE = "NONE";
        String KNOWN = "KNOWN";
        String ALL = "ALL";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BackgroundPolicy {
        String ACTIVITY = "ACTIVITY";
        String PROCESS = "PROCESS";
    }

    /**
     * Android needs this CREATOR to rebuild an instance from a Parcel, which it does through the
     * Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Creator CREATOR = new Creator() {

        public TelemetryConfig createFromParcel(Parcel parcel) {
            return new TelemetryConfig(parcel);
        }

        @Override
        public TelemetryConfig[] newArray(int size) {
            return new TelemetryConfig[size];
        }
    };

    public final String accessToken;
    public final Uri listsUri;
    public final Uri captureUri;
    public final String userId;
    public final int locationInterval;
    @Deprecated
    public final int saveInterval;
    public final int transmissionInterval;
    @BeaconLevel
    public final String beaconLevel;
    @LocationLevel
    public final String locationLevel;
    @BackgroundPolicy
    public final String backgroundPolicy;

    /**
     * @return Telemetry config filled with Fenrelio SDK config.
     */
    public static TelemetryConfig from(final Context context, final SdkConfig sdkConfig) {
        // Level strings are upper-cased with Locale.US, so "indoor" becomes "INDOOR" and matches
        // the constants in any device locale. saveInterval is never set here and keeps the Builder
        // default of 15.
        return new Builder(context.getApplicationContext())
                .accessToken(sdkConfig.getApiKey())
                .userId(sdkConfig.getTelemetryUserId())
                .baseUrl(sdkConfig.getTelemetryUri().toString())
                .locationInterval(sdkConfig.getTelemetryLocationInterval())
                .transmissionInterval(sdkConfig.getTelemetryTransmissionInterval())
                .beaconLevel(sdkConfig.getTelemetryBeacons().toUpperCase(Locale.US))
                .locationLevel(sdkConfig.getTelemetryLocation().toUpperCase(Locale.US))
                .backgroundPolicy(sdkConfig.getTelemetryBackgroundPolicy().toUpperCase(Locale.US))
                .build();
    }

    /**
     * @return {@code true} if this instance is the same as {@code obj}.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object obj) {
        // The level strings are compared with TextUtils.equals, which accepts nulls. The key, URIs
        // and user id are dereferenced directly, and build() rejects nulls for those four.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TelemetryConfig)) {
            return false;
        }
        final TelemetryConfig config = (TelemetryConfig) obj;
        if (!config.accessToken.equals(this.accessToken) ||
                !config.listsUri.equals(this.listsUri) ||
                !config.captureUri.equals(this.captureUri) ||
                !config.userId.equals(this.userId) ||
                config.locationInterval != this.locationInterval ||
                config.saveInterval != this.saveInterval ||
                config.transmissionInterval != this.transmissionInterval ||
                !TextUtils.equals(config.beaconLevel, this.beaconLevel) ||
                !TextUtils.equals(config.locationLevel, this.locationLevel) ||
                !TextUtils.equals(config.backgroundPolicy, this.backgroundPolicy)) {
            return false;
        }
        return true;
    }

    /**
     * @return Hash code.
     */
    @Override
    public int hashCode() {
        // Combines the same ten fields that equals compares, using the 17/31 scheme, so equal
        // configs produce equal hashes.
        int result = 17;
        result = 31 * result + accessToken.hashCode();
        result = 31 * result + listsUri.hashCode();
        result = 31 * result + captureUri.hashCode();
        result = 31 * result + userId.hashCode();
        result = 31 * result + locationInterval;
        result = 31 * result + saveInterval;
        result = 31 * result + transmissionInterval;
        result = 31 * result + beaconLevel.hashCode();
        result = 31 * result + locationLevel.hashCode();
        result = 31 * result + backgroundPolicy.hashCode();
        return result;
    }

    /**
     * @return Telemetry config string representation.
     */
    @Override
    public String toString() {
        // Only five fields go into the text; the access token, the URIs, saveInterval and
        // locationLevel are left out.
        return Utils.toString("TelemetryConfig", this,
                "userId=" + userId,
                "locationInterval=" + locationInterval,
                "transmissionInterval=" + transmissionInterval,
                "beaconLevel=" + beaconLevel,
                "backgroundPolicy=" + backgroundPolicy
        );
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable instance's
     * marshaled representation.
     *
     * @return A bitmask indicating the set of special object types marshalled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly. A new field
        // has to be added at the same position in both methods.
        dest.writeString(accessToken);
        dest.writeParcelable(listsUri, flags);
        dest.writeParcelable(captureUri, flags);
        dest.writeString(userId);
        dest.writeInt(locationInterval);
        dest.writeInt(saveInterval);
        dest.writeInt(transmissionInterval);
        dest.writeString(beaconLevel);
        dest.writeString(locationLevel);
        dest.writeString(backgroundPolicy);
    }

    private TelemetryConfig(Builder builder) {
        this.accessToken = builder.apiKey;
        this.listsUri = builder.listsUri;
        this.captureUri = builder.captureUri;
        this.userId = builder.userId;
        this.locationInterval = builder.locationInterval;
        this.saveInterval = builder.saveInterval;
        this.transmissionInterval = builder.transmissionInterval;
        this.beaconLevel = builder.beaconLevel;
        this.locationLevel = builder.locationLevel;
        this.backgroundPolicy = builder.backgroundPolicy;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The Uri class loader is passed so
     * the Uri objects can be unparcelled.
     */
    public TelemetryConfig(Parcel parcel) {
        this.accessToken = parcel.readString();
        this.listsUri = parcel.readParcelable(Uri.class.getClassLoader());
        this.captureUri = parcel.readParcelable(Uri.class.getClassLoader());
        this.userId = parcel.readString();
        this.locationInterval = parcel.readInt();
        this.saveInterval = parcel.readInt();
        this.transmissionInterval = parcel.readInt();
        this.beaconLevel = parcel.readString();
        this.locationLevel = parcel.readString();
        this.backgroundPolicy = parcel.readString();
    }

    /**
     * Builder class for {@link TelemetryConfig}.
     */
    public static class Builder {

        /**
         * apiKey starts as null, so build() fails unless accessToken was called. The URIs start as
         * Uri.EMPTY rather than null, so they pass build()'s checks even if no URL was set.
         */
        private String apiKey = null;
        private Uri listsUri = Uri.EMPTY;
        private Uri captureUri = Uri.EMPTY;
        private String userId;
        /**
         * The location interval defaults to 30.
         */
        private int locationInterval = 30;
        private int saveInterval = 15;
        /**
         * The transmission interval defaults to 30 * 60 = 1800.
         */
        private int transmissionInterval = 30 * 60;
        private String beaconLevel = BeaconLevel.ALL;
        private String locationLevel = LocationLevel.INDOOR;
        private String backgroundPolicy = BackgroundPolicy.ACTIVITY;

        /**
         * Constructor.
         *
         * @param context Context
         */
        public Builder(Context context) {
            // userId is preloaded with the persisted GUID, so it is never null unless the stored
            // preference is.
            this.userId = getGUID(context);
        }

        /**
         * Set saveInterval.
         */
        @Deprecated
        private Builder saveInterval(
                int interval
        ) {
            this.saveInterval = interval;
            return this;
        }

        /**
         * Set accessToken.
         */
        public Builder accessToken(
                String accessToken
        ) {
            this.apiKey = accessToken;
            return this;
        }

        /**
         * Set background policy.
         */
        public Builder backgroundPolicy(
                @BackgroundPolicy String backgroundPolicy
        ) {
            this.backgroundPolicy = backgroundPolicy;
            return this;
        }

        /**
         * Set telemetry base url. A trailing separator is removed.
         */
        public Builder baseUrl(
                String baseUrl
        ) {
            if (baseUrl == null) {
                throw new IllegalArgumentException("Telemetry baseUrl cannot be null");
            }
            if (baseUrl.endsWith(File.separator)) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            this.listsUri = Uri.parse(baseUrl + File.separator + "lists");
            this.captureUri = Uri.parse(baseUrl + File.separator + "capture");
            return this;
        }

        /**
         * Set beaconLevel.
         */
        public Builder beaconLevel(
                @BeaconLevel String beaconLevel
        ) {
            this.beaconLevel = beaconLevel;
            return this;
        }

        /**
         * Build {@link TelemetryConfig}.
         *
         * @return Telemetry config
         */

        public TelemetryConfig build() {
            // The checks run in this order and throw on the first missing value, so a config with
            // no key reports the key even if other values are missing too.
            if (apiKey == null) {
                throw new IllegalArgumentException("Telemetry apiKey cannot be null");
            } else if (userId == null) {
                throw new IllegalArgumentException("Telemetry userId cannot be null");
            } else if (captureUri == null) {
                throw new IllegalArgumentException("Capture uri cannot be null");
            } else if (listsUri == null) {
                throw new IllegalArgumentException("Lists uri cannot be null");
            }
            return new TelemetryConfig(this);
        }

        /**
         * Set location capturing url to upload location samples to.
         */
        public Builder captureUri(
                String captureUri
        ) {
            // Uses a separate setter, so a later baseUrl call overwrites this value and this call
            // overwrites an earlier baseUrl.
            if (captureUri == null) {
                throw new IllegalArgumentException("Telemetry captureUri cannot be null");
            }
            this.captureUri = Uri.parse(captureUri);
            return this;
        }

        /**
         * Set lists url.
         */
        public Builder listsUri(
                String listsUri
        ) {
            if (listsUri == null) {
                throw new IllegalArgumentException("Telemetry listsUri cannot be null");
            }
            this.listsUri = Uri.parse(listsUri);
            return this;
        }

        /**
         * Set locationInterval.
         */
        public Builder locationInterval(
                int interval
        ) {
            this.locationInterval = interval;
            return this;
        }

        /**
         * Set telemetry location collection level.
         */
        public Builder locationLevel(
                @LocationLevel String locationLevel
        ) {
            this.locationLevel = locationLevel;
            return this;
        }

        /**
         * Set transmissionInterval.
         */
        public Builder transmissionInterval(
                int interval
        ) {
            this.transmissionInterval = interval;
            return this;
        }

        /**
         * Set userId.
         */
        public Builder userId(
                String userId
        ) {
            // A null is ignored, so the persisted GUID stays in place; from() relies on this when
            // SdkConfig supplies no telemetry user id.
            if (userId != null) {
                this.userId = userId;
            }
            return this;
        }

        /**
         * Creates a random UUID on first use and stores it under "guid", so later builders read
         * the same value. The context parameter is not used.
         */
        private static String getGUID(final Context context) {
            String guid = FenrelioPreferenceManager.getInstance().getPreference("guid", null);
            if (guid == null) {
                guid = UUID.randomUUID().toString();
                FenrelioPreferenceManager.getInstance().writePreference("guid", guid);
            }
            return guid;
        }
    }
}
