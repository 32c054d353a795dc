package com.fenrelio.sdk.common;

/**
 * Callback for SDK start.
 */
public interface SdkStartCallback {
    /**
     * Invoked when SDK has failed to start.
     *
     * @param error {@link SdkLoadException SdkLoadException}
     */
    default void onError(SdkLoadException error) {
    }

    /**
     * Invoked when SDK can be used.
     */
    void onStarted();

    /**
     * Invoked when SDK is loading.
     */
    default void onStarting() {
    }

    /**
     * Invoked when start is rejected because the SDK is already started or starting.
     */
    default void onRejected() {
    }
}
