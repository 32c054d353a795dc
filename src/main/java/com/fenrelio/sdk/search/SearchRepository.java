/*
 * Keeps an in-memory set of items and answers asynchronous searches over it, either by free text
 * (SearchQuery) or by tag matching (TagAction). query picks the search kind from the
 * specification's type. A fresh TextSearch or TagSearch then builds an android.widget.Filter whose
 * performFiltering scans the shared set on a worker thread and whose publishResults sorts the
 * matches and hands them to the QueryCallback. Both search kinds share the static helpers below
 * for visibility checks, tag matching and distance updates. Items are added and removed under the
 * same lock that the scans hold, so a scan never sees a half-updated set.
 */
package com.fenrelio.sdk.search;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.fenrelio.sdk.common.SdkNotStartedRuntimeException;
import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Search engine
 */
class SearchRepository implements Repository<Item>, Filter.FilterListener {

    /**
     * Shared by reference with every search, and every access, including the scans in
     * performFiltering, synchronizes on this set. Being a HashSet, it keeps one copy of items that
     * are equal and has no order, so results get their order only from sortResults.
     */
    private final Set<Item> items = new HashSet<>();

    /**
     * Created once per repository and passed to each search, so the translation table is loaded
     * only once.
     */
    private final TagTranslator translator;

    SearchRepository(Context context) {
        translator = new TagTranslator(context);
    }

    /*
     * Filters off items matching to search key
     */
    @Override
    public void query(Specification spec, QueryCallback callback) {
        // Stays null when the location provider has not started; the searches then skip distance
        // updates and sortResults falls back to title order.
        Location lastLocation = null;
        try {
            lastLocation = LocationServices.getLocationProvider().getUserLocation();
        } catch (SdkNotStartedRuntimeException e) {
            // Search works without a user location
        }
        // Specifications of any other type are ignored and the callback is never called.
        if (spec instanceof TagAction) {
            searchTags((TagAction)spec, lastLocation, callback);
        } else if (spec instanceof SearchQuery) {
            searchText((SearchQuery)spec, lastLocation, callback);
        }
    }

    private void searchTags(TagAction spec, Location location, QueryCallback callback) {
        Monitor.add("[ QUERY ]", "searching... " + spec);
        TagSearch ts = new TagSearch(spec, items, location, translator, callback);
        // Tag matching needs no constraint text, so null is passed; results reach the callback
        // later from publishResults, and this repository only receives the empty onFilterComplete
        // notice.
        ts.getFilter().filter(null, this);
    }

    private void searchText(SearchQuery spec, Location location, QueryCallback callback) {
        Monitor.add("[ QUERY ]", "searching... " + spec);
        TextSearch ts = new TextSearch(spec, items, location, translator, callback);
        // The search word becomes the constraint that performFiltering lowercases and looks for in
        // each item's text.
        ts.getFilter().filter(spec.getSearchWord(), this);
    }

    /**
     * Required by Filter.FilterListener; there is nothing to do here because publishResults has
     * already delivered the results to the callback.
     */
    @Override
    public void onFilterComplete(int count) {
    }

    @Override
    public void add(Item item) {
        synchronized (items) {
            items.add(item);
        }
    }

    @Override
    public int getSize() {
        synchronized (items) {
            return items.size();
        }
    }

    /**
     * Only the asynchronous query with a callback is supported; this lookup, the list-returning
     * query and update all throw.
     */
    @Override
    public Item get(Specification spec) throws QueryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Item> query(Specification spec) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Item item) {
        synchronized (items) {
            items.remove(item);
        }
    }

    @Override
    public void update(Item item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(List<Item> data) {
        synchronized (items) {
            items.addAll(data);
        }
    }

    /**
     * Holds what both search kinds share: the live item set, the user location (possibly null),
     * the translator and the callback. Each instance serves one query.
     */
    private static class SearchBase {

        protected final Collection<Item> items;

        protected final QueryCallback callback;
        protected final Location location;
        protected final TagTranslator translator;
        /**
         * Set when filtering starts and read in publishResults to log how long the search took.
         */
        protected long timestamp;

        private SearchBase(Collection<Item> items, Location location, TagTranslator translator, QueryCallback callback) {
            this.items = items;
            this.location = location;
            this.callback = callback;
            this.translator = translator;
        }

        /**
         * Sorts res in place and returns the same list.
         */
        protected List<Item> sortResults(QueryBuilder queryBuilder, List<Item> res) {
            Comparator<Item> comparator;
            // Distance order is used only when requested and when the location's provider string
            // contains the same marker updateDistance requires, so the compared distances are
            // those written during this search's filtering; otherwise titles are compared
            // case-insensitively with null titles last.
            if (queryBuilder.isSortByDistance() && location != null && location.getProvider().contains("Fenrelio")) {

                comparator = (item, t1) -> Integer.compare(item.getDistance(), t1.getDistance());

            } else if (queryBuilder.hasLocale()) {

                String locale = queryBuilder.getLocale();
                // Example: localized titles "beta", null and "Alpha" sort as "Alpha", "beta",
                // null.
                comparator = (item, t1) -> compareIgnoreCaseNullsLast(item.getLocalizedTitle(locale), t1.getLocalizedTitle(locale));

            } else {
                comparator = (item, t1) -> compareIgnoreCaseNullsLast(item.getTitle(), t1.getTitle());
            }
            // Sort results
            Collections.sort(res, comparator);
            // Result
            return res;
        }
    }

    /**
     * Matches items whose combined title, description, keyword and tag text contains the search
     * word as a substring.
     */
    private static class TextSearch extends SearchBase implements Filterable {

        private final SearchQuery spec;
        /**
         * The lowercased constraint of the latest filtering run.
         */
        private String lastQuery;

        private TextSearch(SearchQuery spec, Collection<Item> items, Location location, TagTranslator translator, QueryCallback callback) {
            super(items, location, translator, callback);
            this.spec = spec;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    timestamp = System.currentTimeMillis();
                    // Init
                    FilterResults result = new FilterResults();
                    // Lowercasing both this and the text from buildText with the default locale
                    // makes the match case-insensitive.
                    lastQuery = constraint.toString().toLowerCase(Locale.getDefault());
                    List<Item> filteredValues = new ArrayList<>();
                    // An empty search word matches nothing rather than everything, so the callback
                    // receives an empty list.
                    if (!TextUtils.isEmpty(lastQuery)) {
                        // Holding the set's lock for the whole scan keeps add and remove from
                        // changing it mid-iteration, which would make the HashSet iterator throw
                        // ConcurrentModificationException.
                        synchronized (items) {
                            // Process all items within set
                            for (Item t1 : items) {
                                // Do not continue if hidden or not searchable
                                if (isAllowed(spec, t1)) {

                                    // Items with neither a plain title nor a plain description are
                                    // skipped, even when a localized search could match their
                                    // other text.
                                    if (hasTitleOrDescription(t1)) {
                                        // Example: title "Cafe Nord", description "Coffee",
                                        // keywords ["espresso"] and tags ["food"] with no locale
                                        // give "cafe nord|coffee|espresso|food", which contains
                                        // the query "nord".
                                        String text = buildText(spec, t1, translator);
                                        if (text.contains(lastQuery)) {

                                            // Distances are written only for matches and only when
                                            // distance sorting was requested, so sortResults
                                            // compares values from this run.
                                            if (spec.isSortByDistance()) {
                                                updateDistance(location, t1);
                                            }
                                            filteredValues.add(t1);
                                        }

                                    }
                                }
                            }
                        }
                        // assign the data to the FilterResults
                        if (filteredValues.size() > 0) {
                            // Filter hands these results to publishResults, which reads count to
                            // decide whether values holds anything.
                            result.values = filteredValues;
                            result.count = filteredValues.size();
                        } else {
                            result.values = null;
                            result.count = 0;
                        }
                    } else {
                        result.values = null;
                        result.count = 0;
                    }
                    return result;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Starts empty so the callback gets an empty list, never null, when nothing
                    // matched.
                    List<Item> res = new ArrayList<>();

                    if (results.count > 0) {
                        // Only Item entries are copied, and only up to count.
                        List<Object> temp = (List<Object>) results.values;
                        for (int i = 0; i < results.count; i++) {
                            if (temp.get(i) instanceof Item) {
                                res.add(((Item) temp.get(i)));
                            }
                        }
                        res = sortResults(spec, res);
                    }

                    // Logs the match count and the time since performFiltering set timestamp.
                    Monitor.add("[ QUERY ]", "... found " + res.size() + ", took: " + Utils.toDurationSince(timestamp));

                    // With a null callback the search still runs, but its results are dropped.
                    if (callback != null)
                        callback.onResult(spec, res);
                }
            };
        }

        /**
         * Fields are joined with "|" and lowercased; missing fields are left out rather than added
         * as empty entries.
         */
        private static String buildText(SearchQuery queryBuilder, Item t1, TagTranslator translator) {
            // Build search text
            StringBuilder sb = new StringBuilder();
            // With a locale the title falls back to the plain title, but description and keywords
            // are taken only in localized form and tags only in translated form.
            if (queryBuilder.hasLocale()) {
                // Full localized
                if (hasLocalizedTitle(queryBuilder, t1)) {

                    sb.append(localizedTitle(queryBuilder, t1));
                    sb.append("|");

                } else if (hasTitle(t1)) {

                    sb.append(titleOf(t1));
                    sb.append("|");
                }
                if (hasLocalizedDescription(queryBuilder, t1)) {

                    sb.append(localizedDescription(queryBuilder, t1));
                    sb.append("|");
                }
                if (hasLocalizedKeywords(queryBuilder, t1)) {

                    sb.append(keywordsString(queryBuilder, t1));
                    sb.append("|");
                }
                // Tags are translated to the requested language
                if (hasTags(t1)) {
                    // Translated tags come last with no trailing separator; while the translator
                    // has no table loaded this appends an empty string.
                    sb.append(translator.translate(queryBuilder.getLocale(), t1.getTags()));
                }

            } else {
                // Full none localized
                if (hasTitle(t1)) {

                    sb.append(titleOf(t1));
                    sb.append("|");
                }
                if (hasDescription(t1)) {

                    sb.append(descriptionOf(t1));
                    sb.append("|");
                }
                if (hasKeywords(t1)) {

                    sb.append(TextUtils.join("|", t1.getKeywords()));
                    sb.append("|");
                }
                if (hasTags(t1)) {
                    sb.append(TextUtils.join("|", t1.getTags()));
                }
            }
            // Lowercased with the default locale, the same way as the query.
            return sb.toString().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Matches items whose tag text contains the action's tags, all or any of them depending on its
     * match mode, optionally narrowed to items whose local reference equals one of the action's
     * categories.
     */
    private static class TagSearch extends SearchBase implements Filterable {

        private final TagAction spec;

        private TagSearch(TagAction spec, Collection<Item> items, Location location, TagTranslator translator, QueryCallback callback) {
            super(items, location, translator, callback);
            this.spec = spec;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    timestamp = System.currentTimeMillis();
                    // Init
                    FilterResults result = new FilterResults();
                    List<Item> filteredValues = new ArrayList<>();
                    // The same lock as add and remove guards the whole scan.
                    synchronized (items) {
                        // Process all items within set
                        for (Item t1 : items) {
                            // Do not continue if hidden or not searchable
                            if (isAllowed(spec, t1)) {
                                if (hasTitleOrDescription(t1)) {

                                    // Only tags are searched here; title and description serve
                                    // just as the presence check above.
                                    String text = buildSearchText(spec, t1, translator);

                                    // Match mode 0 requires all tags, otherwise any tag is enough
                                    boolean addAsTag = spec.getMatchMode() == 0 ?
                                            containsAllTags(spec.getTags(), text) :
                                            containsAnyTag(spec.getTags(), text);

                                    if (addAsTag) {
                                        boolean addToFilter = true;

                                        // Items without a local reference, or actions without
                                        // categories, skip this check and stay matched.
                                        if (isLocalRefAllowed(spec, t1)) {
                                            addToFilter = matchesLocalRef(spec, t1);
                                        }
                                        if (addToFilter) {
                                            if (spec.isSortByDistance()) {
                                                updateDistance(location, t1);
                                            }
                                            filteredValues.add(t1);
                                        }
                                    }
                                    // Rewritten after each item that passes the checks above; if
                                    // none passes, count keeps its default of zero and
                                    // publishResults reports an empty list.
                                    result.values = filteredValues;
                                    result.count = filteredValues.size();
                                }
                            }
                        }
                    }
                    return result;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    List<Item> res = new ArrayList<>();

                    if (results.count > 0) {
                        List<Object> temp = (List<Object>) results.values;
                        for (int i = 0; i < results.count; i++) {
                            if (temp.get(i) instanceof Item) {
                                res.add(((Item) temp.get(i)));
                            }
                        }
                        res = sortResults(spec, res);
                    }
                    Monitor.add("[ QUERY ]", "... found " + res.size() + ", took: " + Utils.toDurationSince(timestamp));

                    if (callback != null)
                        callback.onResult(spec, res);
                }
            };
        }

        /**
         * Example: tags ["Cafe"] with a locale whose table maps Cafe to "kahvila" give "kahvila|"
         * followed by the untranslated tags, all lowercased, so action tags in either language
         * match. Without item tags the text is empty and no non-empty action tag is found in it.
         */
        private static String buildSearchText(TagAction queryBuilder, Item t1, TagTranslator translator) {

            StringBuilder sb = new StringBuilder();
            if (hasTags(t1)) {
                if (queryBuilder.hasLocale()) {
                    sb.append(translator.translate(queryBuilder.getLocale(), t1.getTags()));
                    sb.append("|");
                    sb.append(Utils.convertStringArrayToString(t1.getTags(),"|"));
                } else {
                    sb.append(TextUtils.join("|", t1.getTags()));
                }
            }
            return sb.toString().toLowerCase(Locale.getDefault());
        }

        private static boolean isLocalRefAllowed(QueryBuilder queryBuilder, Item t1) {
            return queryBuilder.hasCategories() && isNotEmpty(t1.getLocalRef());
        }

        /**
         * The comparison is exact and case-sensitive; the first equal category ends the loop.
         */
        private static boolean matchesLocalRef(QueryBuilder queryBuilder, Item t1) {
            boolean addToFilter = false;
            for (String category : queryBuilder.getCategories()) {
                if (category.compareTo(t1.getLocalRef()) == 0) {
                    addToFilter = true;
                    break;
                }
            }
            return addToFilter;
        }
    }

    private static boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    /**
     * Sorts nulls after every non-null value, and two nulls compare equal. Example: ("b", null)
     * gives -1, so "b" comes first.
     */
    private static int compareIgnoreCaseNullsLast(String a, String b) {
        if (a == null) {
            return b == null ? 0 : 1;
        }
        if (b == null) {
            return -1;
        }
        return a.compareToIgnoreCase(b);
    }

    /**
     * An item is excluded when any of its tags, lowercased, occurs inside the word "hidden", such
     * as a tag "Hidden".
     */
    private static boolean isAllowed(QueryBuilder queryBuilder, Item t1) {
        // Do not continue if hidden
        if (containsAnyTag(t1.getTags(),"hidden"))
            return false;
        // Do not continue if excluded CSS in use
        String[] nonCss = queryBuilder.getNonSearchableCssClasses();
        // The excluded classes are joined with "|" and lowercased, then each item tag is looked
        // for in that string. Example: classes ["Closed", "Staff"] give "closed|staff", so an item
        // tag "staff" excludes the item. A null or empty class list excludes nothing.
        return nonCss == null || nonCss.length <= 0 || !containsAnyTag(t1.getTags(), joinLowercase(nonCss));
    }

    /**
     * Looks for each tag, lowercased, as a substring of template, which every caller has already
     * lowercased; null or empty tags are skipped, and a null array or template gives false.
     */
    private static boolean containsAnyTag(String[] tags, String template) {
        if (tags != null && template != null) {
            for (String tag : tags) {
                if (tag != null && !tag.isEmpty()) {
                    if (template.contains(tag.toLowerCase(Locale.getDefault())))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Every tag must occur in template. Unlike containsAnyTag, a null or empty tag fails the whole
     * match, while an empty tag array passes.
     */
    private static boolean containsAllTags(String[] tags, String template) {
        if (tags != null && template != null) {
            for (String tag : tags) {
                if (tag != null && !tag.isEmpty()) {
                    if (!template.contains(tag.toLowerCase(Locale.getDefault())))
                        return false;
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static String joinLowercase(String[] arr) {
        return TextUtils.join("|", arr).toLowerCase(Locale.getDefault());
    }

    /**
     * Joins the localized keywords with "|" without a trailing separator; buildText calls this
     * only after hasLocalizedKeywords has confirmed the array is non-null and non-empty.
     */
    private static String keywordsString(QueryBuilder queryBuilder, Item t1) {
        StringBuilder sb = new StringBuilder();
        String[] keywords = t1.getLocalizedKeywords(queryBuilder.getLocale());
        for (int i = 0, len = keywords.length; i < len; i++) {
            sb.append(keywords[i]);
            if (i != len - 1)
                sb.append("|");
        }
        return sb.toString();
    }

    private static boolean hasKeywords(Item t1) {
        return hasAny(t1.getKeywords());
    }

    private static boolean hasAny(String[] arr) {
        return arr != null && arr.length > 0;
    }

    private static boolean hasLocalizedKeywords(QueryBuilder queryBuilder, Item t1) {
        return hasAny(t1.getLocalizedKeywords(queryBuilder.getLocale()));
    }

    private static boolean hasTitleOrDescription(Item t1) {
        return isNotEmpty(t1.getTitle()) || isNotEmpty(t1.getDescription());
    }

    private static boolean hasTags(Item t1) {
        return t1.getTags() != null && t1.getTags().length > 0;
    }

    private static boolean hasTitle(Item t1) {
        return isNotEmpty(t1.getTitle());
    }

    private static String localizedTitle(QueryBuilder queryBuilder, Item t1) {
        return t1.getLocalizedTitle(queryBuilder.getLocale());
    }

    private static String titleOf(Item t1) {
        return t1.getTitle();
    }

    private static String localizedDescription(QueryBuilder queryBuilder, Item t1) {
        return t1.getLocalizedDescription(queryBuilder.getLocale());
    }

    private static boolean hasLocalizedTitle(QueryBuilder queryBuilder, Item t1) {
        return isNotEmpty(t1.getLocalizedTitle(queryBuilder.getLocale()));
    }

    private static boolean hasLocalizedDescription(QueryBuilder queryBuilder, Item t1) {
        return isNotEmpty(t1.getLocalizedDescription(queryBuilder.getLocale()));
    }

    private static boolean hasDescription(Item t1) {
        return isNotEmpty(t1.getDescription());
    }

    private static String descriptionOf(Item t1) {
        return t1.getDescription();
    }

    /**
     * This writes the distance onto the item itself, which sortResults reads back through
     * getDistance. Items stay unchanged when there is no location or the provider is not
     * Fenrelio.
     */
    private static void updateDistance(Location location, Item t1) {
        // Uses the same provider check as sortResults, so distances are written only when they can
        // also drive the distance sort.
        if (location != null && location.getProvider().contains("Fenrelio")) {
            double lat1 = location.getLatitude();
            double lon1 = location.getLongitude();
            double lat2 = t1.getLocation().getLatitude();
            double lon2 = t1.getLocation().getLongitude();
            float[] distance = new float[2];
            Location.distanceBetween(lat1, lon1, lat2, lon2, distance);
            // Only the first element of the result array is read.
            float x = distance[0];

            // On another floor the distance is multiplied by the number of floors between
            int distanceInFloors = location.getFloorIndex() - t1.getLocation().getFloorIndex();
            // Example: 12.4 between the points, with the user on floor 3 and the item on floor 1,
            // gives 12.4 × 2 = 24.8, stored as 25; on the same floor it stays 12.4, stored as 12.
            t1.setDistance(Math.round(distanceInFloors != 0 ? x * Math.abs(distanceInFloors) : x));
        }
    }
}
