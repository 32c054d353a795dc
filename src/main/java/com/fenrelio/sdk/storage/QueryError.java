package com.fenrelio.sdk.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention means the annotation only marks int values at compile time. The constants
 * themselves are plain ints.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface QueryError {
    /**
     * Not defined. Internal use.
     */
    int UNDEFINED = -100;

    /**
     * Network connection error
     */
    int NO_CONNECTION = 100;

    /**
     * Authentication failed. Invalid api key?
     */
    int AUTHENTICATION_FAILED = 101;

    /**
     * Invalid query parameters
     */
    int INVALID_PARAMETERS = 102;

    /**
     * IO error
     */
    int IO_ERROR = 104;


    /**
     * Failed to write file
     */
    int FAILED_TO_WRITE_FILE = 105;

    /**
     * Invalid data in response
     */
    int MALFORMED_JSON = 106;

    /**
     * Resource not found or no content
     */
    int NOT_FOUND = 107;

    /**
     * Unexpected error
     */
    int UNKNOWN_ERROR = 108;

    /**
     * SDK not started
     */
    int SDK_NOT_STARTED = 109;
}
