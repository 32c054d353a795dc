package com.fenrelio.sdk.search;

import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.utils.internal.Utils;

/**
 * Builder class for creating search queries.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class SearchQuery extends QueryBuilder<SearchQuery> implements Specification
{
    private final String searchWord;

    /**
     * Creates a new search query.
     *
     * @param searchWord words that should be searched
     */
    public SearchQuery(String searchWord)
    {
        // Stored as given, and null is not rejected.
        this.searchWord = searchWord;
    }

    /**
     * Returns the search word of this query.
     *
     * @return search word
     */
    public String getSearchWord()
    {
        return searchWord;
    }

    @Override
    protected SearchQuery self()
    {
        // Returning this lets inherited setters chain as SearchQuery.
        return this;
    }

    @Override
    public String toString()
    {
        // Only the search word and locale appear, and the other filters are left out.
        return Utils.toString(this,
                "searchWord=" + searchWord,
                "locale=" + getLocale()
        );
    }
}
