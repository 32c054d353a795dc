package com.fenrelio.sdk.common;

/**
 * Thrown when an offline bundle is malformed.
 */
public class MalformedOfflineBundleException extends Exception {
    /**
     * Creates new instance.
     */
    public MalformedOfflineBundleException() {
    }

    /**
     * Creates new instance.
     * @param message custom message
     */
    public MalformedOfflineBundleException(String message) {
        // The message is kept as given. No cause is set.
        super(message);
    }

    /**
     * Creates new instance.
     * @param cause root cause
     */
    public MalformedOfflineBundleException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString(), or null when the cause is
        // null.
        super(cause);
    }

    /**
     * Creates new instance.
     *
     * @param message custom message
     * @param cause root cause
     */
    public MalformedOfflineBundleException(String message, Throwable cause) {
        super(message, cause);
    }
}
