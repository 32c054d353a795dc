package com.fenrelio.sdk.directions;

/**
 * Errors during directions calculations.
 *
 */
public final class DirectionsException extends Exception {

    /**
     * Constructs a new DirectionsException with the specified detail message.
     *
     * @param message detail message
     */
    public DirectionsException(String message) {
        // The cause stays null, so only the message describes the failure.
        super(message);
    }

    /**
     * Constructs a new DirectionsException with the specified cause.
     *
     * @param cause cause
     */
    public DirectionsException(Throwable cause) {
        // Per Throwable, the message becomes cause.toString() when cause is non-null.
        super(cause);
    }

    /**
     * Constructs a new DirectionsException with the specified detail message and cause.
     *
     * @param message detail message
     * @param cause cause
     */
    public DirectionsException(String message, Throwable cause) {
        // Both message and cause are kept exactly as given.
        super(message, cause);
    }
}
