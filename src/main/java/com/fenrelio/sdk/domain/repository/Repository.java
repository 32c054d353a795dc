/*
 * Stores entities of one type and answers Specification queries, either directly, throwing
 * QueryException, or later through a QueryCallback.
 */
package com.fenrelio.sdk.domain.repository;

import java.util.List;

public interface Repository<T> {
    T get(Specification query) throws QueryException;
    List<T> query(Specification query) throws QueryException;
    void query(Specification query, QueryCallback<T> callback);
    void add(T entity);
    void remove(T entity);
    void update(T entity);
    void add(List<T> records);
    int getSize();

}
