package com.fenrelio.sdk.common;

/**
 * Thrown when the SDK is not started.
 */
public final class SdkNotStartedException extends Exception {

    /**
     * Creates empty instance.
     */
    public SdkNotStartedException() {
        // The no-argument form still carries a fixed message, so getMessage() is never null here.
        super("SDK is not started");
    }

    /**
     * Creates new instance.
     *
     * @param message custom message
     */
    public SdkNotStartedException(final String message) {
        super(message);
    }

    /**
     * Creates new instance.
     *
     * @param cause root cause
     */
    public SdkNotStartedException(final Throwable cause) {
        // With only a cause, the message becomes the cause's toString().
        super(cause);
    }

    /**
     * Creates new instance.
     *
     * @param message custom message
     * @param cause root cause
     */
    public SdkNotStartedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
