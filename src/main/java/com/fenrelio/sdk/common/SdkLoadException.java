package com.fenrelio.sdk.common;

import com.fenrelio.sdk.utils.internal.Utils;

/**
 * Thrown when SDK fails to start.
 */
public class SdkLoadException extends Exception {
    /**
     * Both codes stay 0 unless the three-argument constructor is used.
     */
    private int errorCode;
    private int reasonCode;

    /**
     * Creates empty instance.
     */
    @SuppressWarnings("unused")
    public SdkLoadException() {
    }

    /**
     * Creates new instance.
     *
     * @param errorCode {@link #getErrorCode()}
     * @param reasonCode {@link #getReasonCode()}
     * @param message custom message
     */
    public SdkLoadException(final int errorCode, final int reasonCode, final String message) {
        // This is the only constructor that sets the error and reason codes.
        super(message);
        this.errorCode = errorCode;
        this.reasonCode = reasonCode;
    }

    /**
     * Creates new instance.
     *
     * @param message custom message
     */
    public SdkLoadException(final String message) {
        super(message);
    }

    /**
     * Creates new instance.
     * @param cause root cause
     */
    public SdkLoadException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates new instance.
     * @param message custom message
     * @param cause root cause
     */
    public SdkLoadException(final String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return error code
     */
    @SuppressWarnings("unused")
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return reason code
     */
    @SuppressWarnings("unused")
    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        // The codes are printed even when they are 0, which means they were not set.
        return Utils.toString(this, "code=" + errorCode, "reason=" + reasonCode, "message=" + getMessage());
    }
}
