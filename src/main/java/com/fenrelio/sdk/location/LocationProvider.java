package com.fenrelio.sdk.location;

/**
 * Contract for every location source. getName results match the name constants below, and
 * LocationFactory stamps "fake" to match FAKE_LOCATION_PROVIDER. The no-op providers in
 * LocationServices return null locations and false for every requirement, so callers must handle a
 * null getLastLocation. setLocationTimeout has an empty default, so implementers need not override
 * it.
 */
public interface LocationProvider {

    /**
     * Name of the indoor-positioning provider.
     */
    String FENRELIO_PROVIDER = "Fenrelio";

    /**
     * Name of the GPS-positioning provider.
     */
    String GPS_LOCATION_PROVIDER = "gps";

    /**
     * Name of the network-positioning provider.
     */
    String NETWORK_LOCATION_PROVIDER = "network";

    /**
     * Name of the GeoJson point location provider.
     *
     */
    String GEOJSON_POINT_LOCATION_PROVIDER = "geojson-point";

    /**
     * Name of the fake location provider
     */
    String FAKE_LOCATION_PROVIDER = "fake";

    /**
     * Name of the location provider.
     *
     * @return The name of the provider
     */
    String getName();

    /**
     * Returns the last known location.
     *
     * @return Location object containing latest known location from current provider
     */
    Location getLastLocation();


    /**
     * Get user location. Not to be confused with latest location.
     *
     * @return Location used for triggering location updates.
     */
    Location getUserLocation();


    /**
     * Has user location.
     *
     * @return Whether there is location used.
     */
    boolean hasUserLocation();

    /**
     * Request location updates from current location provider.
     *
     * @param listener The callback to be notified when the device changes location.
     */
    void requestLocationUpdates(LocationListener listener);

    /**
     * Request location updates from current location provider
     * with the specified request settings.
     *
     * @param request  The request settings.
     * @param listener The callback to be notified when the device changes location.
     */
    void requestLocationUpdates(LocationRequest request, LocationListener listener);

    /**
     * Removes location updates.
     *
     * @param listener Listener used to request location updates.
     */
    void removeLocationUpdates(LocationListener listener);

    /**
     * Whether the requested provider needs bluetooth.
     *
     * @return True if needs bluetooth
     */
    boolean requiresBluetooth();

    /**
     * Whether the requested provider needs GPS
     *
     * @return True if needs GPS
     */
    boolean requiresGps();

    /**
     * Sets location timeout
     */
    default void setLocationTimeout(int timeout) {
    }

}
