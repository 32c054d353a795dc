package com.fenrelio.sdk.maps;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface MarkerFilter {

    /**
     * Given a {@link Marker} instance, return true if
     * this Marker is to be accepted, and false otherwise.
     */
    boolean accept(Marker marker);

}
