/*
 * Drives the search screen. It keeps a SearchFilter built from the query text, usage type, head
 * count, feature checkboxes and reservable flags. On each change it asks the DataProvider for
 * matching facilities, adds the map features the filter matches that no facility already stands
 * for, and passes the merged list to the view. The constructor starts loading features for one
 * building or for all buildings, with generic titles dropped. Selecting a result turns it into an
 * Intent that carries the facility or feature and its floor. The presenter also answers the
 * building and floor-name lookups that result rows make.
 */
package fi.weldevel.aaltospace.search;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrelio.sdk.meta.MetaFeature;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.ReductorPresenter;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.models.FacilityFeature;
import fi.weldevel.aaltospace.models.FacilityUsageType;
import fi.weldevel.aaltospace.models.FeatureResult;
import fi.weldevel.aaltospace.models.SearchResult;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.FeatureProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;

public class SearchPresenter extends ReductorPresenter<SearchActivityView>
        implements SearchResultAdapter.OnResultSelectedListener, FeatureProvider.BuildingFinder {
    private static final String TAG = SearchPresenter.class.getCanonicalName();
    private final DataProvider facilitiesProvider;
    private final FeatureProvider featureProvider;
    /**
     * Filled by the feature callbacks set up in the constructor and read by each search; until a
     * callback has run it is empty, so a search returns facilities alone.
     */
    private final List<MetaFeature> features = new ArrayList<>();
    /**
     * Reassigned from the value each update call returns. The map step of a search reads this
     * field when it runs, not the filter that was current when the search started.
     */
    private SearchFilter filter;
    /**
     * Null means no single building: it picks which feature load the constructor starts, and it is
     * passed to every facility search.
     */
    private final Building building;
    /**
     * Feature titles are lower-cased before lookup, so titles such as "WC" or "Stairs" are dropped
     * as well.
     */
    private final List<String> omittedTitles = Arrays.asList(
            "wc", "stairs", "elevator", "exit", "restaurant", "disabled access", "showers",
            "a-wing", "information", "naulakkotila", "a wing", "toilet", "printer", "cafe",
            "y wing", "b-wing", "c-wing", "h wing", "u wing", "m wing", "c wing", "b wing",
            "food", "cloakroom"
    );

    public SearchPresenter(Context context, Building building, boolean searchFromReservable, boolean searchFromPrereservable, DataProvider facilitiesProvider) {
        super(context);
        this.building = building;
        this.facilitiesProvider = facilitiesProvider;
        // Starts from the two reservable flags only; the change handlers add the other criteria
        // later.
        filter = new SearchFilter().update(searchFromReservable, searchFromPrereservable);
        featureProvider = new FeatureProvider(context);

        // With a building, only that building's features are fetched; with null, all features are
        // fetched.
        if (building != null) {
            featureProvider.getFeatures(building, new FeatureProvider.FeaturesListener() {
                @Override
                public void onFeatures(MetaFeature metaFeature, Building building, List<MetaFeature> featuresList) {
                    List<MetaFeature> filteredFeatures = new ArrayList<>();

                    for (MetaFeature feature : featuresList) {
                        // Matches the whole lower-cased title exactly: "Cafe" is dropped, but
                        // "Main cafe" is kept.
                        if (omittedTitles.indexOf(feature.getTitle().toLowerCase()) == -1)
                            filteredFeatures.add(feature);
                    }
                    // Clearing first means a repeated callback replaces the list instead of
                    // appending duplicates.
                    features.clear();
                    features.addAll(filteredFeatures);
                    // With a non-default filter, the search is run again so the newly loaded
                    // features join the results. With the default filter, no search runs and
                    // loading is only switched off.
                    if (!filter.isDefault()) {
                        performSearch();
                    } else {
                        ifViewAttached(view -> view.setLoading(false));
                    }
                }
            });
        } else {
            // Same title filtering and follow-up as the single-building branch, applied to every
            // feature returned.
            featureProvider.getAllFeatures(new FeatureProvider.AllFeaturesListener() {
                @Override
                public void onAllFeatures(List<MetaFeature> allFeatures) {
                    Log.d(TAG, "onAllFeatures: got all features "+allFeatures.size());
                    List<MetaFeature> filteredFeatures = new ArrayList<>();

                    for (MetaFeature feature : allFeatures) {
                        if (omittedTitles.indexOf(feature.getTitle().toLowerCase()) == -1)
                            filteredFeatures.add(feature);
                    }
                    features.clear();
                    features.addAll(filteredFeatures);
                    if (!filter.isDefault()) {
                        performSearch();
                    } else {
                        ifViewAttached(view -> view.setLoading(false));
                    }
                }
            });
        }
    }

    /**
     * The flags are sent with every query, so the filter also picks up their current state.
     */
    public void onQueryStringChanged(String searchString, boolean searchFromReservable, boolean searchFromPrereservable) {
        onFilterChanged(searchString, searchFromReservable, searchFromPrereservable);
    }

    private void onFilterChanged(String searchString, boolean searchFromReservable, boolean searchFromPrereservable) {
        // The flags are applied before the text, and both updates finish before the single search
        // starts.
        filter = filter.update(searchFromReservable, searchFromPrereservable).update(searchString);
        performSearch();
    }

    /**
     * A linear scan for each feature, so merging costs roughly facilities × features comparisons.
     */
    private boolean matchesFacilityResult(List<SearchResult> searchResults, MetaFeature metaFeature) {
        for (SearchResult result : searchResults) {
            // Only Facility entries are compared; features already appended are never compared
            // with each other.
            if (result instanceof Facility
                    && ((Facility) result).isSameAsFeature(metaFeature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each filter change starts a new search. Facilities come first, then matching features not
     * already covered by a facility. Errors are logged and end the loading state.
     */
    private void performSearch() {

        ifViewAttached(view -> view.setLoading(true));

        facilitiesProvider.searchFacilityBySearchFilter(filter, building)
                .map(new Func1<List<Facility>, List<SearchResult>>() {
                    @Override
                    public List<SearchResult> call(List<Facility> searchedFacilities) {
                        List<SearchResult> searchResults = new ArrayList<>();
                        // Facilities go in first so the duplicate check below can see them.
                        searchResults.addAll(searchedFacilities);

                        for (MetaFeature metaFeature : features) {
                            // Example: if a facility and a feature describe the same room, only
                            // the facility is shown. A matching feature with no such facility is
                            // added as a FeatureResult with an empty second argument.
                            if (filter.matches(metaFeature)
                                    && !matchesFacilityResult(searchResults, metaFeature)) {
                                searchResults.add(new FeatureResult(metaFeature, ""));
                            }
                        }

                        return searchResults;
                    }
                })
                .subscribe(new Action1<List<SearchResult>>() {
                    @Override
                    public void call(List<SearchResult> searchResults) {
                        onSearchResults(searchResults);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ErrorLogger.log(TAG, "Search presenter failed to get facilities", throwable);
                        ifViewAttached(view -> view.setLoading(false));
                    }
                });
    }

    /**
     * The view receives the filter together with the results, read at delivery time.
     */
    private void onSearchResults(List<SearchResult> searchResults) {
        ifViewAttached(view -> {
            view.setLoading(false);
            view.onSearchResults(searchResults, filter);
        });
    }

    void onFacilityTypeFilterChanged(int index) {
        // The int received is resolved through FacilityUsageType's resource-id lookup.
        FacilityUsageType facilityUsageType = FacilityUsageType.Companion.findWithResId(index);
        filter = filter.update(facilityUsageType);
        performSearch();
    }

    void onPersonsAmountChanged(int amount) {
        filter = filter.update(amount);
        performSearch();
    }

    void onFeatureFilterChanged(FacilityFeature facilityFeature, boolean isChecked) {
        filter = filter.update(facilityFeature, isChecked);
        performSearch();
    }

    @Override
    public void onSearchResultSelected(SearchResult result) {
        Intent intent = new Intent();
        // Feature results put the floor index under "SEARCH_RESULT_FLOOR", while facility results
        // put a Floor object under the same key, so the receiver gets different value types. A
        // result of any other type sends no intent.
        if (result instanceof FeatureResult) {
            FeatureResult featureResult = (FeatureResult) result;
            MetaFeature metaFeature = featureResult.feature;

            intent.putExtra("SEARCH_RESULT_FEATURE", metaFeature);

            int floorIndex = metaFeature.getFloorIndex();
            intent.putExtra("SEARCH_RESULT_FLOOR", floorIndex);

            ifViewAttached(view -> view.onResultIntent(intent));
        } else if (result instanceof Facility) {
            Facility facility = (Facility) result;
            // The building is looked up by the facility's own code, not taken from the building
            // field, so results from an all-buildings search still get a floor.
            Building resultBuilding = facilitiesProvider.findFacilityBuilding(facility.getBuildingCode());
            Floor floor = resultBuilding.findFloorFor(facility);

            intent.putExtra("SEARCH_RESULT_FACILITY", facility);
            intent.putExtra("SEARCH_RESULT_FLOOR", floor);

            ifViewAttached(view -> view.onResultIntent(intent));
        }
    }

    @Override
    public Building findBuilding(String buildingCode) {
        // First finds building features whose ref equals the code, ignoring case, then returns the
        // first local Building that isBuildingFor one of them. Returns null if nothing matches at
        // either step.
        List<MetaFeature> buildings = featureProvider.getBuildingFeatures();
        for (MetaFeature feature : buildings) {
            if (feature.getBuildingRef().equalsIgnoreCase(buildingCode)) {
                List<Building> localBuildings = facilitiesProvider.buildings();
                for (Building building: localBuildings) {
                    if (building.isBuildingFor(feature)) {
                        return building;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String findFloorName(MetaFeature feature) {
        return featureProvider.findFloorName(feature);
    }
}
