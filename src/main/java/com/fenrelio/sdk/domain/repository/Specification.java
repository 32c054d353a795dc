package com.fenrelio.sdk.domain.repository;

/**
 * Declares no methods, so any object may serve as query criteria for a Repository.
 */
public interface Specification {
    /**
     Define the criteria that an entity must satisfy.

     This could contain logical statements that the implementing repository
     uses to define the logical operation over a collection of domain objects.
     */
}
