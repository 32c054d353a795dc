/*
 * Caches buildings, per-building facility lists, reservable hours and the signed-in identity in
 * memory, and exposes them as RxJava observables that read the cache first and call IRealService
 * only when an entry is missing. Loader methods such as getBuildings and getFloorsHashMap fill the
 * caches in doOnNext, and the query methods build on them by mapping or combining their streams.
 * Pushed changes arrive through the update overloads, which replace matching facilities in the
 * cached lists and signal listeners through two PublishSubjects. Reservation and identity calls
 * refresh the cached identity and keep the SessionStore's reservations in step.
 */
package fi.weldevel.aaltospace;

import android.content.Context;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.fenrelio.sdk.meta.MetaFeature;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.find_space.FindSpaceResults;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.BuildingAndHours;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.models.FullDayReservationPayload;
import fi.weldevel.aaltospace.models.Identities;
import fi.weldevel.aaltospace.models.IdentityWithDetails;
import fi.weldevel.aaltospace.models.IdentityWithReservations;
import fi.weldevel.aaltospace.models.PaymentCommitResponse;
import fi.weldevel.aaltospace.models.RegisterPaymentRequestPayload;
import fi.weldevel.aaltospace.models.RegisterPaymentResponse;
import fi.weldevel.aaltospace.models.ReservableHours;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.models.ReservationPayload;
import fi.weldevel.aaltospace.models.SearchResult;
import fi.weldevel.aaltospace.search.SearchFilter;
import fi.weldevel.aaltospace.utils.RxUtils;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

import retrofit2.Call;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class DataProvider {

    private final FavoritesProvider favoritesProvider;
    private IdentityWithDetails identity;
    private final SessionStore sessionStore;
    /**
     * Facility lists cached by building code, filled by getFloorsHashMap and the update methods; a
     * pushed change edits a cached list in place.
     */
    private final HashMap<String, List<Facility>> buildingFacilities = new HashMap<>();
    /**
     * Emits null as a bare signal each time a cached facility list is replaced or edited.
     */
    private final PublishSubject<Void> updates = PublishSubject.create();
    /**
     * Emits the spaceId of every pushed change, even when that building's facilities are not
     * cached.
     */
    private final PublishSubject<String> facilityUpdates = PublishSubject.create();
    private final Context context;
    /**
     * Null until setCurrentBuildingId is called, in which case getCurrentBuilding resolves to the
     * first building.
     */
    private String currentBuildingId;
    private final IRealService service;
    private final MutableLiveData<Identities> identities = new MutableLiveData<>();

    /**
     * Sorted building cache; an empty list counts as not loaded, so getBuildings fetches again for
     * as long as it stays empty.
     */
    private List<Building> buildingList = new ArrayList<>();

    //Map of building hours. <BuildingId,ReservableHours (list)>
    private final HashMap<String,ReservableHours> hours = new HashMap<>();

    public DataProvider(Context context, SessionStore sessionStore, IRealService service, FavoritesProvider favoritesProvider) {
        this.context = context;
        this.service = service;
        this.sessionStore = sessionStore;
        this.favoritesProvider = favoritesProvider;
    }

    public List<Building> buildings() {
        return buildingList;
    }

    public LiveData<Identities> identitiesLiveData() {
        return identities;
    }

    public Observable<List<Building>> getBuildings() {
        // An empty cache, including one left empty by a fetch that returned no buildings, triggers
        // a network call; otherwise the cached list is emitted directly.
        if (buildingList.size() == 0) {
            return service.fetchBuildings()
                    .compose(RxUtils.applySchedulers())
                    .doOnNext(buildingList -> {
                        // Sorting before caching means buildings() and every later emission share
                        // the same order, Building's natural order.
                        Collections.sort(buildingList);

                        this.buildingList = buildingList;
                    });
        }

        return Observable.just(buildingList);
    }

    public void setCurrentBuildingId(String currentBuildingId) {
        this.currentBuildingId = currentBuildingId;
    }

    public boolean hasCurrentBuilding() {
        return currentBuildingId != null;
    }

    /**
     * Searches only the cached list, so it returns null both when the list is not loaded yet and
     * when no code matches.
     */
    public Building findFacilityBuilding(String buildingCode) {
        for (Building building: buildingList) {
            if (building.getCode().equals(buildingCode)) {
                return building;
            }
        }

        return null;
    }

    /**
     * Serves hours from the per-building cache when forDate finds the date there; otherwise it
     * fetches them and caches the fetched hours combined with those already cached, so dates from
     * either set are later answered from memory.
     */
    public Observable<ReservableHours> getReservableHours(String buildingId, DateTime dateTime, int monthDelta) {
        //Retrieving existing hours for this building Id (if any)
        ReservableHours requestedBuildingHours;
        if(hours.containsKey(buildingId)){
            requestedBuildingHours = hours.get(buildingId);
        }else{
            // An uncached building starts from a blank set, so forDate finds nothing and the fetch
            // path runs.
            requestedBuildingHours = ReservableHours.Companion.blank();
        }
        //Do we already have the hours in memory?
        if(requestedBuildingHours.forDate(dateTime) != null){
            return Observable.just(requestedBuildingHours);
        }

        //Otherwise, we need to fetch hours and save alongside existing hours (if any)
        final ReservableHours fetchedHours = requestedBuildingHours;
        return service.fetchReservableHours(buildingId, dateTime, monthDelta)
                .doOnNext(h ->
                        hours.put(buildingId, h.plus(fetchedHours))
                );
    }

    public Observable<BuildingAndHours> getBuildingAndReservableHours(String buildingId, DateTime dateTime, int monthDelta) {
        // Emits a BuildingAndHours once both the building and the hours have emitted, and again
        // whenever either of them emits later.
        return Observable.combineLatest(getBuilding(buildingId), getReservableHours(buildingId,dateTime, monthDelta),BuildingAndHours::new);
    }

    public Observable<Building> getBuilding(String id) {
        // Falls back to the first building when no code matches; with an empty list, get(0) throws
        // IndexOutOfBoundsException and the stream ends with that error.
        return getBuildings().map(list -> {
            for (Building building : list) {
                if (building.getCode().equals(id)) {
                    return building;
                }
            }

            return list.get(0);
        });
    }

    /**
     * Same lookup as getBuilding but with currentBuildingId; a null id equals no code, so an unset
     * current building resolves to the first one.
     */
    public Observable<Building> getCurrentBuilding() {
        return getBuildings().map(list -> {
            for (Building building : list) {
                if (building.getCode().equals(currentBuildingId)) {
                    return building;
                }
            }

            return list.get(0);
        });
    }

    public Observable<List<Facility>> getBuildingFacilities(String buildingCode) {
        // Buildings R038 and R028 are served together
        if (buildingCode.equalsIgnoreCase("R038") || buildingCode.equalsIgnoreCase("R028")) {
            // Each code is loaded or read from the cache on its own, and a new list holds R038's
            // facilities followed by R028's; neither cached list is changed.
            return Observable.combineLatest(
                getFloorsHashMap("R038"),
                getFloorsHashMap("R028"),
            (facilities, facilities2) -> {
                List<Facility> mergedList = new ArrayList<>();
                mergedList.addAll(facilities);
                mergedList.addAll(facilities2);

                return mergedList;
            });
        }

        return getFloorsHashMap(buildingCode);
    }

    public Observable<Facility> findFirstFacilityOfFloor(final Floor floor) {
        // Resolves the current building, loads its facilities, then picks the first facility whose
        // floor string equals the floor's name.
        return getCurrentBuilding()
                .flatMap(building -> getFloorsHashMap(building.getCode()))
                .map(new Func1<List<Facility>, Facility>() {
                    @Override
                    public Facility call(List<Facility> facilities) {
                        // Emits null when the current building has no facilities on the floor.
                        if (facilities != null) {
                            for (Facility facility : facilities) {
                                if (facility.getFloor().equals(floor.getName())) return facility;
                            }
                        }

                        return null;
                    }
                });
    }

    public Observable<Void> updateSubject() {
        // Callers re-read their data when this fires; every item it emits is null.
        return updates;
    }

    public Observable<String> refreshSubject() {
        return facilityUpdates;
    }

    /**
     * Stores the list under currentBuildingId, so setCurrentBuildingId should come first; a null
     * id is stored under HashMap's null key.
     */
    public void updateCurrentBuildingFloors(List<Facility> facilities) {
        buildingFacilities.put(currentBuildingId, facilities);
        updates.onNext(null);
    }

    public void update(String buildingId, List<Facility> facilities) {
        buildingFacilities.put(buildingId, facilities);
        updates.onNext(null);
    }

    /**
     * Applies one pushed change, a JSON object carrying buildingCode and spaceId strings; it is
     * applied only to a building whose facilities are already cached, where the matching facility
     * is replaced by facility.from(change).
     */
    public void update(JsonObject change) {
        String buildingCode = change.get("buildingCode").getAsString();
        List<Facility> facilities = buildingFacilities.get(buildingCode);

        String spaceId = change.get("spaceId").getAsString();

        // Always emit refresh for the given spaceId
        facilityUpdates.onNext(spaceId);

        // No list is cached for this building, so there is nothing to patch and no update signal
        // is sent; the next load fetches fresh data.
        if (facilities == null) {
            return;
        }

        buildingFacilities.put(buildingCode, facilities(facilities, change));
        updates.onNext(null);
    }

    /**
     * Reached from getFacilityReservations with each freshly fetched facility, replacing the
     * cached entry that has the same spaceId.
     */
    private void update(Facility facility) {
        String buildingCode = facility.getBuildingCode();
        List<Facility> facilities = buildingFacilities.get(buildingCode);

        if (facilities == null) {
            return;
        }

        buildingFacilities.put(buildingCode, facilities(facilities, facility));
        updates.onNext(null);
    }

    /**
     * For example, with buildings A and B and favorites only in A, the map holds A with those
     * favorites and B with an empty list; favorites whose building code matches no building are
     * left out.
     */
    public Observable<HashMap<Building, List<Facility>>> getFavorites() {
        // Get current favorites
        return Observable.combineLatest(
            favoritesProvider.fetchFavorites(),
            getBuildings(),
            (favorites, buildings) -> {
                HashMap<Building, List<Facility>> data = new HashMap<>();

                for (Building building : buildings) {
                    ArrayList<Facility> list = new ArrayList<>();

                    for (Facility facility : favorites) {
                        if (facility.getBuildingCode().equals(building.getCode())) {
                            list.add(facility);
                        }
                    }

                    // Include building regardless if user has added favorites
                    data.put(building, list);
                }

                return data;
        }).compose(RxUtils.applySchedulers());
    }

    /**
     * Replaces the first element whose spaceId equals the given facility's; when none matches, the
     * list comes back unchanged and the facility is not added. The list is edited in place, so the
     * cache keeps the same object.
     */
    private List<Facility> facilities(List<Facility> state, Facility facility) {
        int i = -1;
        for (Facility k : state) {
            if (k.getSpaceId().equals(facility.getSpaceId())) {
                i = state.indexOf(k);
                break;
            }
        }

        if (i > -1) {
            state.set(i, facility);
        }

        return state;
    }

    /**
     * Same in-place replacement as the Facility overload, but the new element is built by
     * from(change) on the cached element, and at most one element changes.
     */
    private List<Facility> facilities(List<Facility> state, JsonObject change) {
        String spaceId = change.get("spaceId").getAsString();

        for (Facility facility : state) {
            if (facility.getSpaceId().equals(spaceId)) {
                Facility copy = facility.from(change);

                state.set(state.indexOf(facility), copy);
                return state;
            }
        }

        return state;
    }

    /**
     * Returns the cached list for the code, or fetches it and caches it in doOnNext so later calls
     * and the update methods see it; unlike the building cache, a cached empty list counts as
     * loaded.
     */
    public Observable<List<Facility>> getFloorsHashMap(final String buildingCode) {
        if (buildingFacilities.get(buildingCode) != null) {
            return Observable.just(buildingFacilities.get(buildingCode));
        }

        return service.fetchBuildingFloors(buildingCode)
                .compose(RxUtils.applySchedulers())
                .doOnNext(facilities ->
                    buildingFacilities.put(buildingCode, facilities)
                );
    }

    /**
     * Emits null when no facility has the spaceId; because it goes through getBuildingFacilities,
     * R038 and R028 are searched together.
     */
    public Observable<Facility> findFacility(String buildingId, final String spaceId) {
        return getBuildingFacilities(buildingId)
                .map(new Func1<List<Facility>, Facility>() {
                    @Override
                    public Facility call(List<Facility> facilities) {
                        for (Facility facility : facilities) {
                            if (facility.getSpaceId().equals(spaceId)) {
                                return facility;
                            }
                        }

                        return null;
                    }
                });
    }

    public Observable<List<Floor>> getBuildingFloors(final String buildingCode) {
        // Emits only after the building's facilities are loaded and cached, although the result is
        // just the building's floor list.
        return Observable.combineLatest(
            getBuildingFacilities(buildingCode),
            getBuilding(buildingCode),
        (facilities, building) -> building.getFloors());
    }

    public Observable<List<Facility>> getFloorFacilities(final String buildingCode, final Floor floor) {
        // Compares each facility's floor string with floor.getName() and builds a new list, so the
        // cached list is not touched.
        return getFloorsHashMap(buildingCode)
                .map(facilities -> {
                    ArrayList<Facility> filtered = new ArrayList<>();

                    for (Facility facility : facilities) {
                        if (facility.getFloor().equals(floor.getName())) {
                            filtered.add(facility);
                        }
                    }

                    return filtered;
                });
    }

    public Observable<List<Facility>> getFloorFacilitiesForMap(Building building, final Floor floor) {
        // Buildings R038 and R028 share a single building map
        if (building.getCode().equalsIgnoreCase("R038") ||
                building.getCode().equalsIgnoreCase("R028")) {
            return Observable.combineLatest(
                getFloorFacilities("R038", floor),
                getFloorFacilities("R028", floor), (facilities, facilities2) -> {
                    ArrayList<Facility> list = new ArrayList<>();
                    list.addAll(facilities);
                    list.addAll(facilities2);

                    return list;
                }
            );
        }

        return getFloorFacilities(building.getCode(), floor);
    }

    public Observable<Building> findBuildingByBuildingFeature(final MetaFeature feature) {
        // Emits the first building for which isBuildingFor(feature) holds, or null when none does.
        return getBuildings()
                .map(buildings -> {
                    for (Building building : buildings) {
                        if (building.isBuildingFor(feature)) {
                            return building;
                        }
                   }

                   return null;
                });
    }

    private Observable<List<Facility>> searchGlobally(SearchFilter searchFilter) {
        return Observable.just(new ArrayList<>());
    }

    public Observable<List<Facility>> searchFacilityBySearchFilter(final SearchFilter searchFilter, Building building) {
        // No building given: search globally
        if (building == null) {
            return searchGlobally(searchFilter);
        }

        final List<Facility> searchResult = new ArrayList<>();

        return getFloorsHashMap(building.getCode())
                .map(facilities -> {
                    for (Facility facility : facilities) {
                        // Matching uses the cached identity's identity, so
                        // getIdentityWithRoomReservations must have loaded an identity before a
                        // building search is made.
                        if (facility.matchesSearchFilter(searchFilter, identity.getIdentity())) {
                            searchResult.add(facility);
                        }
                    }

                    return searchResult;
                });
    }

    public Observable<Pair<Facility, List<Reservation>>> getFacilityReservations(String buildingId, String spaceId, DateTime when) {
        // Passing null for when sends a null datetime to the service.
        String datetime = null;

        if (when != null) {
            datetime = when.toString("yyyy-MM-dd HH:mm:ss");
        }

        return service.fetchFacility(buildingId, spaceId, datetime)
                .doOnNext(this::update)
                .compose(RxUtils.applySchedulers())
                .map(response -> {
                    List<Reservation> list = new ArrayList<>();

                    // A null or empty reservation list becomes a new empty list, so the pair's
                    // second slot is never null.
                    if (response.getReservations() != null && response.getReservations().size() > 0) {
                        list = response.getReservations();
                    }

                    return new Pair<>(response, list);
                });
    }

    public Observable<List<IdentityWithReservations>> getIdentityWithReservations() {
        return service.fetchIdentitiesWithReservations();
    }

    public Observable<IdentityWithDetails> getIdentityWithRoomReservations() {
        // Always goes to the network; each result replaces the cached identity, becomes the
        // application's current identity and overwrites the session's stored reservations.
        return service.fetchIdentityWithDetails(sessionStore.getIdentityId())
            .doOnNext(identity -> {
                this.identity = identity;
                SpaceApplication.setCurrentIdentity(context, identity);
                sessionStore.overrideReservations(identity.getReservations());
            });
    }

    public Observable<IdentityWithDetails> getIdentityWithRoomReservations(boolean reFetch) {
        Observable<IdentityWithDetails> fromNetwork = service.fetchIdentityWithDetails(sessionStore.getIdentityId())
                .doOnNext(identity -> {
                    this.identity = identity;
                    SpaceApplication.setCurrentIdentity(context, identity);
                    sessionStore.overrideReservations(identity.getReservations());
                });

        // With reFetch true, the cached identity (if any) and the network result are both emitted;
        // with reFetch false, a cached identity is emitted without a network call.
        if (reFetch) {
            // When nothing is cached, never() adds no item, and because it does not complete, the
            // merged stream does not complete either.
            return Observable.merge(this.identity != null ? Observable.just(this.identity) : Observable.never(), fromNetwork)
                    .compose(RxUtils.applySchedulers());
        }

        if (this.identity == null) {
            return fromNetwork.compose(RxUtils.applySchedulers());
        }

        return Observable.just(this.identity)
            .compose(RxUtils.applySchedulers());
    }

    public Observable<Identities> getIdentities(boolean reFetch) {
        // Emits once both the identity and the identity list have arrived, and again on each later
        // emission of either; every result is posted to the LiveData with postValue, which may be
        // called from a background thread.
        return Observable.combineLatest(
                getIdentityWithRoomReservations(reFetch),
                service.fetchIdentities(),
                Identities::new
        )
        .doOnNext(identities::postValue);
    }

    public Observable<Reservation> makeReservation(ReservationPayload reservationPayload) {
        return service.makeReservation(reservationPayload)
                .flatMap(reservation -> getIdentityWithRoomReservations(true), (reservation, identity) -> reservation);
    }

    public Observable<Reservation> makeFullDayReservation(FullDayReservationPayload payload){
        // Same identity refresh as makeReservation, for a full-day payload.
        return service.makeFullDayReservation(payload)
                .flatMap(reservation -> getIdentityWithRoomReservations(true), (reservation, identity) -> reservation);
    }

    public Observable<FindSpaceResults> searchForFacilityByName(String term) {
        // Groups the search hits by building: every building gets a list, empty when nothing
        // matched, and each hit goes to the building whose code equals its buildingCode.
        return Observable.combineLatest(
            getBuildings(),
            service.searchFacility(term),
            (buildings, facilities) -> {
                HashMap<Building, List<SearchResult>> results = new HashMap<>();
                HashMap<String, Building> map = new HashMap<>();

                for (Building building : buildings) {
                    map.put(building.getCode(), building);
                    results.put(building, new ArrayList<>());
                }

                for (Facility facility : facilities) {
                    results.get(map.get(facility.getBuildingCode())).add(facility);
                }

                return new FindSpaceResults(results, Collections.emptyList(), false);
            }
        ).compose(RxUtils.applySchedulers());
    }

    public Call<RegisterPaymentResponse> registerPayment(RegisterPaymentRequestPayload payload) {
        return service.registerPayment(payload);
    }

    public Observable<PaymentCommitResponse> processPayment(String transactionId) {
        return service.processPayment(transactionId);
    }

    public Observable<JsonObject> cancelReservation(int reservationId) {
        // The id is removed from the session store only after the backend answers; a failed call
        // leaves it there.
        return service.cancelReservation(reservationId)
                .doOnNext(reservation -> sessionStore.removeReservation(reservationId));
    }
}
