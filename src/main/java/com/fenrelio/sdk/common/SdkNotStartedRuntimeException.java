package com.fenrelio.sdk.common;

/**
 * RuntimeException version of {@link SdkNotStartedException SdkNotStartedException}
 */
@SuppressWarnings("WeakerAccess")
public class SdkNotStartedRuntimeException extends RuntimeException {
    /**
     * Creates empty instance.
     */
    public SdkNotStartedRuntimeException() {
        // Same default message as SdkNotStartedException. Being unchecked, it can be thrown where
        // no checked exception is declared.
        super("SDK is not started");
    }

    /**
     * Creates new instance.
     *
     * @param message custom message
     */
    public SdkNotStartedRuntimeException(final String message) {
        super(message);
    }

    /**
     * Creates new instance.
     *
     * @param cause root cause
     */
    public SdkNotStartedRuntimeException(final Throwable cause) {
        // With only a cause, the message becomes the cause's toString().
        super(cause);
    }

    /**
     * Creates new instance.
     *
     * @param message custom message
     * @param cause root cause
     */
    public SdkNotStartedRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
