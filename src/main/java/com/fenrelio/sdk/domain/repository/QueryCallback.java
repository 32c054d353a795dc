/*
 * Receives async query outcomes (one result, a list or an error); each method defaults to doing
 * nothing.
 */
package com.fenrelio.sdk.domain.repository;

import java.util.List;

public interface QueryCallback<T> {
    default void onResult(Specification query, T result){}
    default void onResult(Specification query, List<T> results){}
    default void onError(Specification query, QueryException error){}
}
