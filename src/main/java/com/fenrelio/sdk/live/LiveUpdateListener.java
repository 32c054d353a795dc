package com.fenrelio.sdk.live;

public interface LiveUpdateListener {

    /**
     * Called when a new live update is received by the application.
     * @param userId The last reported user ID.
     */
    void onUpdateAvailable(String userId);

    /**
     * Empty by default, so implementers need only the other two methods.
     */
    default void onUpdatesStopped() {
    }

    void onError(String message);

}
