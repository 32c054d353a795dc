package com.fenrelio.sdk.directions;

/**
 * Receives the result of
 * {@link DirectionsApi#startCalculatingDirections(android.content.Context, DirectionsRequest, DirectionsListener)}
 * on the main thread.
 */
public interface DirectionsListener {
    void onDirections(DirectionsResponse response);

    void onDirectionsError(DirectionsException e);

    void onCancelled(DirectionsRequest request);
}
