package com.fenrelio.sdk.location;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.sdk.maps.FenrelioMap;
import com.fenrelio.sdk.meta.MetaFeature;

/*
* Factory class for generating valid custom locations
*/
public final class LocationFactory {

    /**
     * Static factory only; the private constructor stops instantiation.
     */
    private LocationFactory() {

    }

    /**
     * Creates a new custom location.
     * <p/>
     * Time is not set in this method!
     *
     */
    public static Location create() {
        // Only the provider name "custom" is set. Coordinates, accuracy, time, building and floor
        // keep whatever LocationHub.createLocation gives them.
        return LocationHub.createLocation("custom");
    }


    /**
     * Create a custom location based on MetaFeature.
     * Time is set in this method!
     *
     * @param metaFeature the meta feature used to create the location
     * @return a Location instance, or null if metaFeature is null
     */
    public static Location create(MetaFeature metaFeature) {
        // A null feature gives null instead of an exception, so callers must check the result.
        if (metaFeature != null) {
            // The feature title becomes the provider name, so the result's provider is the title
            // and not "custom".
            return LocationFactory.create(metaFeature.getTitle(), metaFeature.getLatitude(), metaFeature.getLongitude(), metaFeature.getBuildingRef(), metaFeature.getFloorIndex());
        } else {
            return null;
        }
    }

    /*
   * Creates a location with the given provider name.
   * Time is not set in this method!
   */
    public static Location create(String name) {
        return LocationHub.createLocation(name);
    }

    /*
    * Creates a location with the given provider name at the given position.
    * Time is set in this method!
    */
    public static Location create(String name, double latitude, double longitude, String buildingRef, int floorIndex) {
        Location location = LocationHub.createLocation(name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Every positioned location made here gets the same fixed accuracy of 2. A caller needing
        // another value must set it afterwards.
        location.setAccuracy(2f);
        // The time is the wall clock at creation and is not taken from any input.
        location.setTime(System.currentTimeMillis());
        location.setBuildingRef(buildingRef);
        location.setFloorIndex(floorIndex);
        return location;
    }


    /**
     * Creates a fake location at the specified position.
     * Time is set in this method!
     */
    public static Location createFakeLocation(double latitude, double longitude, String buildingRef, int floorIndex) {
        // The provider name "fake" matches LocationProvider.FAKE_LOCATION_PROVIDER.
        Location location = LocationHub.createLocation("fake");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(2f);
        location.setTime(System.currentTimeMillis());
        location.setBuildingRef(buildingRef);
        location.setFloorIndex(floorIndex);
        return location;
    }

    /**
     * Creates a fake location at the specified position
     *
     * @param fenrelioMap The map on which the fake location will be placed
     * @param point        The coordinate at which the fake location will be placed
     */
    public static Location createFakeLocation(FenrelioMap fenrelioMap, LatLng point) {
        Location location = LocationHub.createLocation("fake");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        location.setAccuracy(2f);
        location.setTime(System.currentTimeMillis());
        String buildingReference;
        int floorIndex;
        // Building and floor come from whichever building the map has focused at call time, not
        // from the tapped point.
        if (fenrelioMap.getFocusedBuilding() != null) {
            buildingReference = fenrelioMap.getFocusedBuilding().getId();
            floorIndex = fenrelioMap.getFocusedBuilding().getActiveLevelIndex();
        } else {
            // With no focused building the location gets the marker "no-building" and floor 0, so
            // the building reference is never null here.
            buildingReference = "no-building";
            floorIndex = 0;
        }
        location.setBuildingRef(buildingReference);
        location.setFloorIndex(floorIndex);
        return location;
    }

    /**
     * Creates a fake location at the specified position
     *
     * @param position   The coordinate at which the fake location will be placed
     * @param buildingId The building id to which the fake location will be assigned
     * @param floorIndex The floor to which the fake location will be assigned
     */
    public static Location createFakeLocation(LatLng position, String buildingId, int floorIndex) {
        Location location = LocationHub.createLocation("fake");
        location.setLatitude(position.getLatitude());
        location.setLongitude(position.getLongitude());
        location.setAccuracy(2f);
        location.setTime(System.currentTimeMillis());
        location.setBuildingRef(buildingId);
        location.setFloorIndex(floorIndex);
        return location;
    }
}
