package com.fenrelio.sdk.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelio.sdk.utils.internal.Utils;

/**
 * A data object that contains quality of service parameters for requests
 * to {@link LocationProvider}
 *
 */
public final class LocationRequest implements Parcelable {

    /**
     * Used with {@link #setPriority}
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Used with {@link #setPriority}
     */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /**
     * Used with {@link #setPriority}
     */
    public static final int PRIORITY_LOW_POWER = 104;

    /**
     * Used with {@link #setPriority}
     */
    public static final int PRIORITY_NO_POWER = 105;

    /**
     * Used with {@link #setPriority}
     */
    public static final int PRIORITY_FENRELIO_ONLY = 200;

    /**
     * writeToParcel and the Parcel constructor use the same field order. Adding or reordering a
     * field must change both.
     */
    private int priority;
    private long fastestInterval;
    private long interval;
    private int gpsThreshold;

    /**
     * Defaults are Fenrelio-only priority, both intervals 1000 and a GPS threshold of 10. This
     * class fixes no unit for any of them.
     */
    public LocationRequest() {
        priority = PRIORITY_FENRELIO_ONLY;
        fastestInterval = 1000;
        interval = 1000;
        gpsThreshold = 10;
    }

    public static LocationRequest create() {
        // Same priority as the constructor default, so setPriority cannot throw here.
        return new LocationRequest().setPriority(PRIORITY_FENRELIO_ONLY);
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getGpsThreshold() {
        return gpsThreshold;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * No check ties fastestInterval to interval, and any long, including zero or negative, is
     * stored.
     */
    public LocationRequest setFastestInterval(long interval) {
        fastestInterval = interval;
        return this;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be chained.
     */
    public void setGpsThreshold(int threshold) {
        gpsThreshold = threshold;
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /**
     * Sets the priority of the request.
     *
     * @param priority {@link #PRIORITY_HIGH_ACCURACY},
     *                 {@link #PRIORITY_BALANCED_POWER_ACCURACY},
     *                 {@link #PRIORITY_LOW_POWER},
     *                 {@link #PRIORITY_NO_POWER} or
     *                 {@link #PRIORITY_FENRELIO_ONLY}
     */
    public LocationRequest setPriority(int priority) {
        // Only the five PRIORITY_ constants are accepted. Any other value throws and leaves the
        // current priority unchanged.
        switch (priority) {
            case PRIORITY_FENRELIO_ONLY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
        }
        throw new IllegalArgumentException("Invalid priority " + priority);
    }

    public static final Parcelable.Creator<LocationRequest> CREATOR = new Parcelable.Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel source) {
            return new LocationRequest(source);
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };

    @Override
    public String toString() {
        // gpsThreshold is left out of the string form.
        return Utils.toString(this, "priority=" + priority, "fastestInterval=" + fastestInterval, "interval=" + interval);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeLong(fastestInterval);
        dest.writeLong(interval);
        dest.writeInt(gpsThreshold);
    }

    /**
     * These reads skip setPriority, so a priority restored from a parcel is not validated.
     */
    private LocationRequest(Parcel source) {
        priority = source.readInt();
        fastestInterval = source.readLong();
        interval = source.readLong();
        gpsThreshold = source.readInt();
    }
}
