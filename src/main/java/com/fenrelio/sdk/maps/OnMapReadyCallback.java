package com.fenrelio.sdk.maps;

/**
 * Receives the map once it is ready, see {@link FenrelioMapView#getMapAsync(OnMapReadyCallback)}.
 */
public interface OnMapReadyCallback {
    void onMapReady(FenrelioMap fenrelioMap);
}
