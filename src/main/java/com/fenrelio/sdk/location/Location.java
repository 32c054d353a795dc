/*
 * Location contract that can be passed in a Parcel. It covers coordinates, accuracy, bearing,
 * altitude and time as in Android's location class, plus a building reference, a floor index and a
 * metadata string.
 */
package com.fenrelio.sdk.location;

import android.os.Bundle;
import android.os.Parcelable;

public interface Location extends Parcelable {

    /**
     * Delegates to android.location.Location. results[0] receives the distance in meters; when the
     * array is longer, results[1] and results[2] receive the initial and final bearings.
     */
    static void distanceBetween(double lat1, double lon1, double lat2, double lon2, float[] results) {
        android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, results);
    }

    float distanceTo(android.location.Location dest);

    float distanceTo(Location dest);

    float getAccuracy();

    double getAltitude();

    float getBearing();

    float getBearingAccuracyDegrees();

    String getBuildingRef();

    Bundle getExtras();

    int getFloorIndex();

    double getLatitude();

    double getLongitude();

    String getMetaData();

    String getProvider();

    long getTime();

    boolean hasAccuracy();

    boolean hasBearing();

    boolean hasBearingAccuracy();

    boolean hasBuildingRef();

    boolean hasFloorIndex();

    boolean isValid();

    @Deprecated
    void removeAccuracy();

    @Deprecated
    void removeBearing();

    void setAccuracy(float accuracy);

    void setAltitude(double altitude);

    void setBearing(float bearing);

    void setBearingAccuracyDegrees(float bearingAccuracyDegrees);

    void setBuildingRef(String buildingRef);

    void setExtras(Bundle bundle);

    void setFloorIndex(int i);

    void setLatitude(double lat);

    void setLongitude(double lng);

    void setMetaData(String meta);

    void setTime(long timestamp);
}
