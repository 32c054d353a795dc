package com.fenrelio.sdk.common;

import android.content.Context;

import com.fenrelio.sdk.search.SearchModule;

/**
 * Provides the search module.
 * <p>
 * The actual implementation is done elsewhere.
 */
public abstract class SearchProvider extends LifecycleModule
{
    //
    // STATIC

    private static SearchProvider instance;

    /**
     * Loads and initializes SearchModule on first use. Returns null if that fails or if the
     * module does not call setInstance.
     */
    public static SearchProvider getInstance()
    {
        if (instance != null) {
            return instance;
        }

        try {
            Class.forName(SearchModule.class.getName(), true, SearchModule.class.getClassLoader());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(SearchProvider instance)
    {
        if (SearchProvider.instance != null) {
            // A second registration throws, even with the same instance.
            throw new IllegalStateException();
        }

        SearchProvider.instance = instance;
    }

    //
    // METHODS

    protected abstract void initSearch(Context context, SdkConfig config);
}
