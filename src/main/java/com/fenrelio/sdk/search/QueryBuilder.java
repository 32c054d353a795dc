package com.fenrelio.sdk.search;

/**
 * Builder class for search queries. This can be used to restrict search results based on
 * parameters.
 *
 */
abstract class QueryBuilder<T>
{
    /**
     * Unset fields stay null. hasCategories and hasLocale test only for null, so an empty array or
     * string still counts as set.
     */
    private String[] nonSearchableCssClasses;
    private String[] categories;
    private boolean sortByDistance = false;
    private String locale = null;
    private String id = null;

    protected QueryBuilder()
    {
    }

    public T setSortByDistance(boolean sortByDistance)
    {
        this.sortByDistance = sortByDistance;
        return self();
    }

    public T setNonSearchableCssClasses(String... nonSearchableCssClasses)
    {
        // Stores the caller's array itself, so later changes to it show through.
        this.nonSearchableCssClasses = nonSearchableCssClasses;
        return self();
    }

    /**
     * Returns the list of CSS classes that should be excluded during search.
     * @return
     */
    public String[] getNonSearchableCssClasses()
    {
        return nonSearchableCssClasses;
    }

    /**
     * Returns whether or not the query has categories set.
     * @return True if has, otherwise false.
     */
    public boolean hasCategories()
    {
        return categories != null;
    }

    public boolean hasLocale()
    {
        return locale != null;
    }

    public boolean isSortByDistance()
    {
        return sortByDistance;
    }

    public String getId()
    {
        return id;
    }

    public T setLocale(String locale)
    {
        this.locale = locale;
        return self();
    }

    public String getLocale()
    {
        return locale;
    }

    public T setCategories(String[] categories)
    {
        this.categories = categories;
        return self();
    }

    public String[] getCategories()
    {
        return categories;
    }

    // Returns the concrete builder instance for chaining.
    protected abstract T self();
}
