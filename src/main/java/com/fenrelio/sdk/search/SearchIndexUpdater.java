package com.fenrelio.sdk.search;

/**
 * Updater for the search index.
 * The updater is started and stopped along with the search module.
 *
 */
public interface SearchIndexUpdater
{
    /**
     * Started when the manager starts, or immediately if registered while running.
     */
    void start();
    void stop();
}
