/*
 * Read-only geofence record built from one native evaluation or iteration result, holding only an
 * id, info text and transition bits. Because it is Parcelable, GeofenceMonitor can place arrays of
 * it in an Intent and build a GeofencingEvent from that Intent.
 */
package com.fenrelio.sdk.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelio.sdk.utils.internal.Utils;

final class GeofenceResult implements Geofence, Parcelable {
    private final String requestId;
    private final String info;
    private final int transitionTypes;

    GeofenceResult(String requestId, String info, int transitionTypes) {
        this.requestId = requestId;
        this.info = info;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order: requestId string, info
        // string, then the transition int.
        dest.writeString(requestId);
        dest.writeString(info);
        dest.writeInt(transitionTypes);
    }

    @Override
    public boolean isBeaconfence() {
        return false;
    }

    protected GeofenceResult(Parcel in) {
        this.requestId = in.readString();
        this.info = in.readString();
        this.transitionTypes = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild single instances and typed arrays from
     * a Parcel.
     */
    public static final Creator<GeofenceResult> CREATOR = new Creator<GeofenceResult>() {
        @Override
        public GeofenceResult createFromParcel(Parcel source) {
            return new GeofenceResult(source);
        }

        @Override
        public GeofenceResult[] newArray(int size) {
            return new GeofenceResult[size];
        }
    };

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public int getTransitionTypes() {
        return transitionTypes;
    }

    @Override
    public String toString() {
        return Utils.toString(Geofence.class, this, "requestId=" + requestId, "info=" + info);
    }
}
