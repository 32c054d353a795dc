package com.fenrelio.sdk.domain.repository;

import com.fenrelio.sdk.storage.QueryError;

/**
 * Thrown when a repository query fails. The error code is one of {@link QueryError}.
 */
public class QueryException extends Exception {
    @QueryError
    private final int errorCode;

    public QueryException(@QueryError final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @return one of {@link QueryError}
     */
    @QueryError
    public int getErrorCode() {
        return errorCode;
    }
}
