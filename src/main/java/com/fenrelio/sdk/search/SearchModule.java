/*
 * Registers a single SearchModule with SearchProvider when the class loads and forwards each
 * lifecycle hook to SearchManager: init creates the repository, initSearch applies the config, and
 * start and stop switch the index updaters.
 */
package com.fenrelio.sdk.search;

import android.content.Context;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SearchProvider;

/**
 * Lifecycle handler for the search module.
 *
 */
public class SearchModule extends SearchProvider
{
    /**
     * Private, so the static block creates the only instance.
     */
    private SearchModule() {}

    static
    {
        SearchProvider.setInstance(new SearchModule());
    }

    @Override
    protected void init(Context appContext)
    {
        SearchManager.initRepository(appContext);
    }

    @Override
    protected void initSearch(Context appContext, SdkConfig config)
    {
        SearchManager.configure(appContext, config);
    }

    @Override
    protected void start(Context context, SdkConfig config)
    {
        SearchManager.start();
    }

    @Override
    protected void stop(Context context)
    {
        SearchManager.stop();
    }

    /**
     * Nothing is released here; SearchManager's static state is left as it is.
     */
    @Override
    protected void destroy()
    {

    }
}
