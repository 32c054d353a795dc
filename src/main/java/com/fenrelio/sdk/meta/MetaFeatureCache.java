/*
 * Keeps meta features in memory in three Hashtables keyed by feature id: buildings, points of
 * interest and tracked assets. add routes each feature to one table by its subtype and asset
 * tracking id, and both query methods pick a table by the MetaQuery data type, copy its values and
 * run them through filterFeatures. The synchronous query returns the matches directly, while the
 * callback query wraps the same filtering in an Android Filter so that matching runs off the
 * calling thread and the result reaches the QueryCallback. The geodesic helpers turn a metre
 * radius into degree offsets for the radius test.
 */
package com.fenrelio.sdk.meta;

import android.widget.Filter;
import android.widget.Filterable;

import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * In-memory cache for meta features.
 *
 */
class MetaFeatureCache implements Repository<MetaFeature>, Filter.FilterListener
{
    /**
     * Hashtable rejects null keys and values, so a feature with a null id cannot be stored; adding
     * a feature with an existing id replaces the earlier entry.
     */
    private final Hashtable<String, MetaFeature> buildings = new Hashtable<String, MetaFeature>();
    private final Hashtable<String, MetaFeature> pois = new Hashtable<String, MetaFeature>();
    private final Hashtable<String, MetaFeature> assets = new Hashtable<String, MetaFeature>();

    /**
     * Single lookups are not supported; callers must use query.
     */
    @Override
    public MetaFeature get(Specification specification) throws QueryException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps the POINTS_OF_INTEREST data type to pois, BUILDINGS to buildings and BEACONS to assets;
     * any other data type, or a specification that is not a MetaQuery, throws
     * IllegalArgumentException.
     */
    @Override
    public List<MetaFeature> query(Specification specification)
    {
        if (!(specification instanceof MetaQuery)) {
            throw new IllegalArgumentException("Specification must be instance of MetaQuery");
        }

        MetaQuery qry = (MetaQuery)specification;

        if (qry.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            return filterFeatures(qry, toList(pois));
        }
        if (qry.getDataType() == MetaQuery.DataType.BUILDINGS) {
            return filterFeatures(qry, toList(buildings));
        }
        if (qry.getDataType() != MetaQuery.DataType.BEACONS) {
            throw new IllegalArgumentException("Unknown MetaQuery data type: " + specification);
        }
        return filterFeatures(qry, toList(assets));
    }

    /**
     * Queries objects that match specifications.
     * The query is performed asynchronously and its result is passed to {@link QueryCallback#onResult(Specification, List)}.
     *
     * @param specification
     * @param queryCallback
     */
    public void query(Specification specification, QueryCallback<MetaFeature> queryCallback)
    {
        if (!(specification instanceof MetaQuery)) {
            throw new IllegalArgumentException("Specification must be instance of MetaQuery");
        }

        MetaQuery qry = (MetaQuery)specification;

        if (qry.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            // toList copies the table's values when the call is made, so features added while
            // filtering runs do not change this query's input.
            QueryFilterable qf = new QueryFilterable(qry, toList(pois), queryCallback);
            Filter f = qf.getFilter();
            // The constraint string is ignored by performFiltering; Android's Filter runs
            // performFiltering on a worker thread and then calls publishResults and this
            // listener's onFilterComplete.
            f.filter("", this);
        }
        else if (qry.getDataType() == MetaQuery.DataType.BUILDINGS) {
            QueryFilterable qf = new QueryFilterable(qry, toList(buildings), queryCallback);
            Filter f = qf.getFilter();
            f.filter("", this);
        }
        else if (qry.getDataType() == MetaQuery.DataType.BEACONS) {
            QueryFilterable qf = new QueryFilterable(qry, toList(assets), queryCallback);
            Filter f = qf.getFilter();
            f.filter("", this);
        }
        else {
            throw new IllegalArgumentException("Unknown MetaQuery data type: " + specification);
        }
    }

    /**
     * The building test comes first, so a building that also has an asset tracking id still lands
     * in buildings; the subtype must be exactly "building", case included.
     */
    @Override
    public void add(MetaFeature metaFeature)
    {
        if (metaFeature.getSubType().compareTo("building") == 0) {
            addBuilding(metaFeature);
        } else if (!metaFeature.getAssetTrackingId().isEmpty()) {
            addAsset(metaFeature);
        } else {
            addPoi(metaFeature);
        }
    }

    @Override
    public void add(List<MetaFeature> items)
    {
        for (MetaFeature mf : items) {
            add(mf);
        }

        // The log line uses toString, so it shows the table sizes after the whole batch has been
        // added.
        Monitor.add("[ CACHE ]", "added " + items.size() + " item(s), " + this);
    }

    /**
     * Only a feature with a non-empty asset tracking id and a non-null id is removed, and only
     * from the asset table; buildings and points of interest stay cached.
     */
    @Override
    public void remove(MetaFeature metaFeature)
    {
        if (!metaFeature.getAssetTrackingId().isEmpty() && metaFeature.getId() != null) {
            assets.remove(metaFeature.getId());
        }
    }

    /**
     * In-place updates are not supported; add with the same id replaces the stored feature
     * instead.
     */
    @Override
    public void update(MetaFeature metaFeature)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Receives the match count once filtering finishes; the matches themselves reach the caller
     * through QueryCallback in publishResults.
     */
    @Override
    public void onFilterComplete(int i)
    {

    }

    @Override
    public int getSize()
    {
        // Sums the three tables, so an id stored in more than one table is counted once per table.
        return buildings.size() + pois.size() + assets.size();
    }

    /**
     * A feature is kept only if every criterion set on the query matches; a null criterion matches
     * all features.
     */
    private static List<MetaFeature> filterFeatures(MetaQuery query, List<MetaFeature> features)
    {
        List<MetaFeature> ret = new ArrayList<MetaFeature>();
        for (MetaFeature mf : features) {
            boolean floorMatch = query.getFloor() == null || mf.getFloorIndex() == query.getFloor();
            boolean areaMatch = query.hasArea() == null || mf.hasArea() == query.hasArea();
            boolean tagsMatch = true;
            if (query.getAllTags() != null) {
                // When all-tags is set, any-tags is ignored; tag comparison is case-insensitive.
                tagsMatch = allTagsMatch(query.getAllTags(), mf.getTags().toArray(new String[0]));
            } else if (query.getAnyTags() != null) {
                tagsMatch = anyTagMatches(query.getAnyTags(), mf.getTags().toArray(new String[0]));
            }
            // With an asset tracking id list set, a feature matches only if its id equals one
            // entry exactly, so an empty list matches nothing.
            boolean assetTrackingIdMatch = false;
            if (query.getAssetTrackingIds() != null) {
                for (String assetTrackingId : query.getAssetTrackingIds()) {
                    if (mf.getAssetTrackingId().compareTo(assetTrackingId) == 0) {
                        assetTrackingIdMatch = true;
                        break;
                    }
                }
            } else {
                assetTrackingIdMatch = true;
            }
            boolean buildingMatch = true;
            if (query.getBuildingReference() != null && mf.getBuildingRef().compareTo(query.getBuildingReference()) != 0) {
                buildingMatch = false;
            }
            boolean localRefMatch = true;
            if (query.getLocalRef() != null && mf.getLocalRef().compareTo(query.getLocalRef()) != 0) {
                localRefMatch = false;
            }
            boolean radiusMatch = true;
            // The radius test uses a latitude/longitude box around the centre, not a circle. At
            // latitude 0 one degree of latitude is 111132.954 - 559.822 + 1.175 = 110574.307 m, so
            // a 100 m radius gives about ±0.000904°. One degree of longitude is about 111319.5 m,
            // so the same radius gives about ±0.000898°.
            if (query.getLatitude() != null && query.getLongitude() != null && query.getRadius() != null) {
                double degreesLatitudePerMeter = degreesLatitudePerMeter(query.getLatitude(), query.getLongitude());
                double degreesLongitudePerMeter = degreesLongitudePerMeter(query.getLatitude(), query.getLongitude());
                double southLat = query.getLatitude() - (degreesLatitudePerMeter * query.getRadius());
                double westLon = query.getLongitude() - (degreesLongitudePerMeter * query.getRadius());
                double northLat = query.getLatitude() + (degreesLatitudePerMeter * query.getRadius());
                double eastLon = query.getLongitude() + (degreesLongitudePerMeter * query.getRadius());
                // Strict comparisons exclude a feature lying exactly on the box edge.
                if (!(mf.getLatitude() > southLat && mf.getLatitude() < northLat && mf.getLongitude() > westLon && mf.getLongitude() < eastLon)) {
                    radiusMatch = false;
                }
            }
            boolean boundingBoxMatch = true;
            // The box is read as [west, south, east, north], i.e. index 0 and 2 are longitudes and
            // 1 and 3 are latitudes; edges are exclusive here too.
            double[] boundingBox = query.getBoundingBox();
            if (boundingBox != null) {
                final double southLat = boundingBox[1];
                final double westLon = boundingBox[0];
                final double northLat = boundingBox[3];
                final double eastLon = boundingBox[2];
                if (!(mf.getLatitude() > southLat && mf.getLatitude() < northLat && mf.getLongitude() > westLon && mf.getLongitude() < eastLon)) {
                    boundingBoxMatch = false;
                }
            }
            if (floorMatch && areaMatch && tagsMatch && assetTrackingIdMatch && buildingMatch && localRefMatch && radiusMatch && boundingBoxMatch) {
                ret.add(mf);
            }
        }
        return ret;
    }

    @Override
    public String toString()
    {
        return Utils.toString("MetaFeatureCache", this,
                "buildings=" + buildings.size(),
                "pois=" + pois.size(),
                "assets=" + assets.size()
        );
    }

    /**
     * Returns false when either array is null; an empty query array returns true because no tag
     * can fail.
     */
    private static boolean allTagsMatch(String[] tags, String[] featureTags) {
        if (tags == null || featureTags == null) {
            return false;
        }
        for (String tag : tags) {
            if (!containsTag(tag, featureTags)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty query tags are skipped, so an array of only empty strings never matches.
     */
    private static boolean anyTagMatches(String[] tags, String[] featureTags) {
        if (tags == null || featureTags == null) {
            return false;
        }
        for (String tag : tags) {
            if (!tag.isEmpty() && containsTag(tag, featureTags)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both sides are lowercased with the device default locale, so case folding follows that
     * locale's rules.
     */
    private static boolean containsTag(String needle, String... haystack) {
        for (String hay : haystack) {
            if (needle.toLowerCase(Locale.getDefault()).compareTo(hay.toLowerCase(Locale.getDefault())) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses a truncated cosine series in latitude; longitude does not affect the result.
     */
    static double metersPerDegreeLatitude(double latitude, double longitude) {
        // Returns the number of meters in one degree of latitude at the specified latitude and longitude (approximation).
        final double dY = (Math.PI * latitude) / 180.0;
        // Example: at latitude 60, cos(120°) = -0.5 and cos(240°) = -0.5, giving 111132.954 +
        // 279.911 - 0.5875 ≈ 111412.3 m.
        return 111132.954 - 559.822 * Math.cos(2.0 * dY) + 1.175 * Math.cos(4.0 * dY);
    }

    static double metersPerDegreeLongitude(double latitude, double longitude) {
        // Returns the number of meters in one degree of longitude at the specified latitude and longitude (approximation).
        final double dY = (Math.PI * latitude) / 180.0;
        // Uses equatorial radius 6378137 m and cos(latitude), so the result shrinks toward zero
        // near the poles.
        final double numerator = Math.PI * 6378137.0 * Math.cos(dY);
        // The square root corrects for ellipsoid flattening using the squared eccentricity
        // constant; at latitude 0 the sine is 0 and the denominator is just 180.
        final double denominator = 180.0 * (Math.sqrt(1.0 - 0.006694380004260827 * (Math.sin(dY) * Math.sin(dY))));

        return (numerator / denominator);
    }

    /**
     * Inverts the metres-per-degree value to give the degree span of one metre at that latitude.
     */
    static double degreesLatitudePerMeter(double latitude, double longitude) {
        // 111132.954 - 559.822	* cos( 2 * latitude) + 1.175 * cos( 4 * latitude)
        return 1.0 / (metersPerDegreeLatitude(latitude, longitude));
    }

    static double degreesLongitudePerMeter(double latitude, double longitude) {
        // Near the poles metersPerDegreeLongitude approaches zero, so this value grows very large
        // and the longitude span of the radius box widens.
        return 1.0 / (metersPerDegreeLongitude(latitude, longitude));
    }

    private void addBuilding(MetaFeature metaFeature)
    {
        buildings.put(metaFeature.getId(), metaFeature);
    }

    private void addPoi(MetaFeature metaFeature)
    {
        pois.put(metaFeature.getId(), metaFeature);
    }

    private void addAsset(MetaFeature metaFeature)
    {
        assets.put(metaFeature.getId(), metaFeature);
    }

    private List<MetaFeature> toList(Hashtable<String, MetaFeature> hashtable)
    {
        // Builds a new list holding the table's current values, so filtering works on a snapshot
        // rather than on the live table.
        return new ArrayList<MetaFeature>(hashtable.values());
    }

    /**
     * Filterable class for querying objects by specification.
     */
    private static class QueryFilterable implements Filterable
    {
        private final MetaQuery query;
        private final List<MetaFeature> features;
        private final QueryCallback callback;

        private QueryFilterable(MetaQuery query, List<MetaFeature> features, QueryCallback callback)
        {
            this.query = query;
            this.features = features;
            this.callback = callback;
        }

        @Override
        public Filter getFilter()
        {
            // Each call returns a new Filter bound to this query, snapshot and callback.
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence)
                {
                    FilterResults results = new FilterResults();
                    // Runs on Filter's worker thread and only reads the snapshot list.
                    List<MetaFeature> list = filterFeatures(query, features);
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults)
                {
                    List<MetaFeature> list = new ArrayList<MetaFeature>();
                    // Elements that are not MetaFeature are skipped, and a zero count yields an
                    // empty list rather than null.
                    if (filterResults.count > 0) {
                        List results = (List) filterResults.values;
                        for (int i = 0; i < filterResults.count; i++) {
                            if (results.get(i) instanceof MetaFeature) {
                                list.add((MetaFeature) results.get(i));
                            }
                        }
                    }
                    // With a null callback the result is discarded.
                    if (callback != null) {
                        callback.onResult(query, list);
                    }
                }
            };
        }
    }
}
