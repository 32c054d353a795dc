package com.fenrelio.sdk.common;

/**
 * Indicates that access to requested API is not allowed for the application.
 */
public class UnauthorizedApiAccessRuntimeException extends RuntimeException {
    public UnauthorizedApiAccessRuntimeException() {
        super();
    }

    public UnauthorizedApiAccessRuntimeException(String message) {
        super(message);
    }

    public UnauthorizedApiAccessRuntimeException(Throwable cause) {
        super(cause);
    }

    public UnauthorizedApiAccessRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
