/*
 * Holds search and favorites state for the find space screen and exposes it as LiveData.
 * performSearch stores the query, then starts a filtered favorites fetch and a results load.
 * loadResults splits the query and runs the parts in turn against buildings and facility search,
 * pushing each growing FindSpaceResults and a ViewState to observers. Favorite results follow
 * whichever FavoritesProvider source _favoriteTypeLiveData selects.
 */
package fi.weldevel.aaltospace.find_space;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.FacilityResult;
import fi.weldevel.aaltospace.models.SearchResult;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.RxUtils;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscription;

public class SearchResultsViewModel extends ViewModel {
    private static final String TAG = SearchResultsViewModel.class.getName();

    private final IRealService service;
    private final SessionStore sessionStore;
    private final DataProvider provider;
    private final FavoritesProvider favoritesProvider;

    private final MutableLiveData<FindSpaceResults> results = new MutableLiveData<>();
    private final MutableLiveData<FavoriteResults> favoritesResult = new MutableLiveData<>();
    private final MutableLiveData<ViewState> viewStateValues = new MutableLiveData<>();
    private ViewState state = new ViewState();
    private SearchQuery query = null;

    private Subscription searchSubscription = null;
    /**
     * Holds the results gathered across query parts; search reads and replaces it, and loadResults
     * resets it before any part runs.
     */
    private volatile FindSpaceResults searchResults = null;
    private final Subscription favoritesSubscription = null;

    public SearchResultsViewModel(final IRealService service,
                                  final DataProvider provider,
                                  final SessionStore sessionStore,
                                  final FavoritesProvider favouritesProvider) {
        this.service = service;
        this.provider = provider;
        this.sessionStore = sessionStore;
        this.favoritesProvider = favouritesProvider;
    }

    public boolean hasReservations() {
        return this.sessionStore.hasReservations();
    }

    public LiveData<FindSpaceResults> getResults() {
        return results;
    }

    private final MutableLiveData<FavoriteType> _favoriteTypeLiveData = new MutableLiveData<>(FavoriteType.All);

    public LiveData<FavoriteResults> getFavoriteResults() {
        // Each call builds a new switchMap, so every caller gets its own LiveData, which drops its
        // old provider source whenever the type changes.
        LiveData<FavoriteResults> switchMap = Transformations.switchMap(_favoriteTypeLiveData, favoriteType -> {
            if (favoriteType == FavoriteType.All) {
                return favoritesProvider.getAllFavoritesResults();
            } else {
                return favoritesProvider.getSearchFavoriteResults();
            }
        });
        return switchMap;
    }

    public LiveData<ViewState> getState() {
        return viewStateValues;
    }

    private Observable<List<FacilityResult>> getFilteredFavorites() {
        // With no query yet, a default favorites query is stored in the field, so later getQuery
        // reads, including the one in loadResults, see it too.
        if(this.getQuery() == null){
            this.query = SearchQuery.Companion.favoritesDefault();
        }
        return this.favoritesProvider.fetchSearchFavorites(this.query.asFavoriteQuery().toQueryMap());
    }

    SearchQuery getQuery() {
        return this.query;
    }

    private FindSpaceResults currentResults() {
        // Without a value this builds an empty result from an empty map, null and false. Values
        // from postValue arrive later on the main thread, so a value posted just before may not be
        // seen here yet.
        if (this.results.getValue() == null) return new FindSpaceResults(new HashMap<Building, List<SearchResult>>(), null, false);
        else return this.results.getValue();
    }

    /* load favorites with no search filters */
    public void justFavorites() {
        _favoriteTypeLiveData.postValue(FavoriteType.All);
        // The emitted value is discarded and errors go to RxUtils.error with the method tag. The
        // subscription is not kept, so onCleared does not cancel it.
        this.favoritesProvider.fetchFavorites()
                .compose(RxUtils.applySchedulers())
                .subscribe(RxUtils.noop(), RxUtils.error("SearchResultsViewModel#justFavorites"));
    }

    /* load favorites apply search filters */
    public void searchFavorites() {
        _favoriteTypeLiveData.postValue(FavoriteType.Searched);
        getFilteredFavorites()
                .compose(RxUtils.applySchedulers())
                .subscribe(RxUtils.noop(), RxUtils.error("SearchResultsViewModel#searchFavorites"));
    }

    /**
     * combineLatest emits once both sources have emitted, and again whenever either emits later.
     * Each emission builds on searchResults, which holds earlier parts of the search started by loadResults.
     */
    private Observable<FindSpaceResults> search(SearchQuery query) {
        return Observable
                .combineLatest(
                        this.provider.getBuildings(),
                        this.service.searchFacilities(query.toQueryMap()),
                        (buildings, facilities) -> {
                            // Each emission extends the results of earlier parts. This relies on
                            // loadResults having set searchResults first; otherwise the call finds
                            // null.
                            this.searchResults = this.searchResults.withResults(buildings, facilities);
                            return this.searchResults;
                        });
    }

    public void loadResults() {
        // Publishes a state copy with the current query before any request starts, so observers
        // update at once; setValue must run on the main thread.
        this.state = this.state.copy(
                this.query,
                true,
                false,
                null,
                true
        );
        this.viewStateValues.setValue(this.state);

        // Resets to a cleared, loading result so that search builds on an empty set rather than on
        // the previous query's data.
        this.searchResults = currentResults().clear().loading(true);
        this.results.postValue(this.searchResults);

        // Cancelling the earlier search keeps its late emissions from overwriting this search's
        // state and results.
        if (this.searchSubscription != null && !this.searchSubscription.isUnsubscribed()) {
            this.searchSubscription.unsubscribe();
            this.searchSubscription = null;
        }

        // concatMap subscribes to one part's search only after the previous part completes. For
        // example, a query split into three parts emits for part one, then two, then three, and
        // each emission includes all earlier results.
        this.searchSubscription = Observable
                .from(getQuery().splitQuery(4))
                .concatMap(this::search)
                .compose(RxUtils.applySchedulers())
                .subscribe(results -> {
                    // Every emission, partial ones included, publishes a new state and replaces
                    // results with the accumulated set.
                    this.state = this.state.copy(
                            this.query,
                            false,
                            false,
                            null,
                            false
                    );
                    this.viewStateValues.setValue(this.state);
                    this.results.setValue(results);
                }, (Throwable e) -> {
                    // On failure only the state changes, carrying the throwable, so results keep
                    // whatever parts had already arrived.
                    this.state = this.state.copy(
                            this.query,
                            false,
                            true,
                            e,
                            true
                    );
                    String message = "Failed to load find space results";

                    ErrorLogger.log(
                            TAG,
                            message,
                            e
                    );

                    this.viewStateValues.setValue(this.state);
                });
    }

    void performSearch(SearchQuery query) {
        // The query is set first because both searchFavorites and loadResults read it.
        this.query = query;
        searchFavorites();
        loadResults();
    }

    void loadInitial() {
        justFavorites();
    }

    void clearResults() {
        _favoriteTypeLiveData.postValue(FavoriteType.All);
        // Posts an empty, loading result set and switches favorites back to the All source.
        results.postValue(currentResults().clear().loading(true));
    }

    @Override
    protected void onCleared() {
        if (this.searchSubscription != null && !this.searchSubscription.isUnsubscribed()) {
            this.searchSubscription.unsubscribe();
        }
        super.onCleared();
    }
}
