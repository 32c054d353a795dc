package com.fenrelio.sdk.location;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Location implementation the SDK creates (see {@link LocationInternals#create(String)}). Besides
 * the plain fields it carries the payload that {@link LocationDecoder} reads the coordinates from.
 */
public final class ExtendedLocation implements Location {

    private final String provider;
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float bearing;
    private float bearingAccuracyDegrees;
    private boolean hasAccuracy;
    private boolean hasBearing;
    private boolean hasBearingAccuracy;
    private String buildingRef;
    private int floorIndex;
    private boolean hasFloorIndex;
    private long time;
    private String metaData;
    private Bundle extras;
    private byte[] payload = new byte[0];

    ExtendedLocation(String provider) {
        this.provider = provider;
    }

    byte[] getPayload() {
        // An empty payload means none has been set; the plain coordinates apply then.
        return payload.length == 0 ? null : payload;
    }

    void setPayload(byte[] payload) {
        this.payload = payload != null ? payload : new byte[0];
    }

    byte[] getData() {
        return payload;
    }

    @Override
    public float distanceTo(android.location.Location dest) {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, dest.getLatitude(), dest.getLongitude(), results);
        return results[0];
    }

    @Override
    public float distanceTo(Location dest) {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, dest.getLatitude(), dest.getLongitude(), results);
        return results[0];
    }

    @Override
    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public float getBearing() {
        return bearing;
    }

    @Override
    public float getBearingAccuracyDegrees() {
        return bearingAccuracyDegrees;
    }

    @Override
    public String getBuildingRef() {
        return buildingRef;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public int getFloorIndex() {
        return floorIndex;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getMetaData() {
        return metaData;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    @Override
    public boolean hasBearing() {
        return hasBearing;
    }

    @Override
    public boolean hasBearingAccuracy() {
        return hasBearingAccuracy;
    }

    @Override
    public boolean hasBuildingRef() {
        return buildingRef != null;
    }

    @Override
    public boolean hasFloorIndex() {
        return hasFloorIndex;
    }

    /**
     * A location is valid once it has a time and an accuracy.
     */
    @Override
    public boolean isValid() {
        return time > 0 && hasAccuracy;
    }

    @Override
    public void removeAccuracy() {
        accuracy = 0;
        hasAccuracy = false;
    }

    @Override
    public void removeBearing() {
        bearing = 0;
        hasBearing = false;
    }

    @Override
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        hasAccuracy = true;
    }

    @Override
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    @Override
    public void setBearing(float bearing) {
        this.bearing = bearing;
        hasBearing = true;
    }

    @Override
    public void setBearingAccuracyDegrees(float bearingAccuracyDegrees) {
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
        hasBearingAccuracy = true;
    }

    @Override
    public void setBuildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
    }

    @Override
    public void setExtras(Bundle bundle) {
        this.extras = bundle;
    }

    @Override
    public void setFloorIndex(int i) {
        this.floorIndex = i;
        hasFloorIndex = true;
    }

    @Override
    public void setLatitude(double lat) {
        // New plain coordinates replace the payload, which would otherwise still be decoded.
        this.payload = new byte[0];
        this.latitude = lat;
    }

    @Override
    public void setLongitude(double lng) {
        this.payload = new byte[0];
        this.longitude = lng;
    }

    @Override
    public void setMetaData(String meta) {
        this.metaData = meta;
    }

    @Override
    public void setTime(long timestamp) {
        this.time = timestamp;
    }

    @Override
    public String toString() {
        return "Location[" + provider + " " + latitude + "," + longitude + " acc=" + accuracy
                + " " + buildingRef + "/" + floorIndex + " t=" + time + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(accuracy);
        dest.writeFloat(bearing);
        dest.writeFloat(bearingAccuracyDegrees);
        dest.writeBooleanArray(new boolean[]{hasAccuracy, hasBearing, hasBearingAccuracy, hasFloorIndex});
        dest.writeString(buildingRef);
        dest.writeInt(floorIndex);
        dest.writeLong(time);
        dest.writeString(metaData);
        dest.writeBundle(extras);
        dest.writeByteArray(payload);
    }

    public static final Parcelable.Creator<ExtendedLocation> CREATOR = new Parcelable.Creator<ExtendedLocation>() {
        @Override
        public ExtendedLocation createFromParcel(Parcel in) {
            ExtendedLocation l = new ExtendedLocation(in.readString());
            l.latitude = in.readDouble();
            l.longitude = in.readDouble();
            l.altitude = in.readDouble();
            l.accuracy = in.readFloat();
            l.bearing = in.readFloat();
            l.bearingAccuracyDegrees = in.readFloat();
            boolean[] flags = new boolean[4];
            in.readBooleanArray(flags);
            l.hasAccuracy = flags[0];
            l.hasBearing = flags[1];
            l.hasBearingAccuracy = flags[2];
            l.hasFloorIndex = flags[3];
            l.buildingRef = in.readString();
            l.floorIndex = in.readInt();
            l.time = in.readLong();
            l.metaData = in.readString();
            l.extras = in.readBundle(ExtendedLocation.class.getClassLoader());
            l.payload = in.createByteArray();
            return l;
        }

        @Override
        public ExtendedLocation[] newArray(int size) {
            return new ExtendedLocation[size];
        }
    };
}
