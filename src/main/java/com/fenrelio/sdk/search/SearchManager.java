/*
 * Holds search state in static fields: the parsed suggestion list, the search repository, the
 * excluded CSS classes and a set of index updaters. configure refreshes the CSS classes and
 * rebuilds suggestions from the config, initRepository creates the repository and starts an empty
 * updater set, and start and stop pass the started state to every registered updater.
 */
package com.fenrelio.sdk.search;

import android.content.Context;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchManager
{
    /**
     * getSuggestions returns this same list, which loadSuggestions clears and refills on each
     * configure.
     */
    private static final List<Item> suggestions = new ArrayList<>();
    private static Repository repository = null;
    private static String[] nonSearchableCssClasses = new String[0];
    /**
     * A HashSet, so registering the same updater twice keeps one entry.
     */
    private static Set<SearchIndexUpdater> indexUpdaters = new HashSet<>();
    /**
     * Lets addIndexUpdater start an updater registered after start has already run.
     */
    private static boolean started = false;

    public static List<Item> getSuggestions()
    {
        return suggestions;
    }

    static void configure(Context appContext, SdkConfig config)
    {
        nonSearchableCssClasses = config.getNonSearchableCssClasses();
        loadSuggestions(appContext, config);
    }

    /**
     * Replaces the updater set, so updaters added before this call are dropped and will not be
     * started or stopped.
     */
    static void initRepository(Context context)
    {
        repository = createRepository(context);
        indexUpdaters = new HashSet<>();
    }

    static void start()
    {
        started = true;
        for (SearchIndexUpdater searchIndexUpdater : indexUpdaters) {
            searchIndexUpdater.start();
        }
    }

    static void stop()
    {
        started = false;
        for (SearchIndexUpdater searchIndexUpdater : indexUpdaters) {
            searchIndexUpdater.stop();
        }
    }

    public static Repository createRepository(Context context)
    {
        return new SearchRepository(context);
    }

    private static void loadSuggestions(Context context, SdkConfig config)
    {
        JSONArray rawSuggestions = config.getSearchSuggestions();
        String[] nonSearchableCssClasses = config.getNonSearchableCssClasses();
        boolean sortSearchResultsByDistance = config.isSortSearchResultsByDistance();

        // Cleanup and re-create search suggestions
        suggestions.clear();
        // An entry that fails to parse is logged and skipped, so the list may hold fewer items
        // than the config array.
        for (int i = 0; i < rawSuggestions.length(); i++) {
            JSONObject json;
            try {
                json = rawSuggestions.getJSONObject(i);
                // The cast assumes parse yields a TagAction; each suggestion gets the config's
                // distance sorting and excluded CSS classes.
                TagAction action = (TagAction) TagAction.parse(context, json)
                        .setSortByDistance(sortSearchResultsByDistance)
                        .setNonSearchableCssClasses(nonSearchableCssClasses);
                suggestions.add(action);
            }
            catch (JSONException e) {
                Monitor.e(e);
            }
        }
    }

    public static String[] getNonSearchableCssClasses()
    {
        return nonSearchableCssClasses;
    }

    /**
     * If search is already started, the new updater starts at once.
     */
    public static void addIndexUpdater(SearchIndexUpdater searchIndexUpdater)
    {
        indexUpdaters.add(searchIndexUpdater);
        if (started) {
            searchIndexUpdater.start();
        }
    }

    public static Repository getRepository()
    {
        return repository;
    }
}
