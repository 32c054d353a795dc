/*
 * Loads the facilities of one floor, filters them for the current identity and search filter, and
 * pushes the result to an attached FacilitiesView. Every load fetches the identity first, which
 * caches it in a field the filter reads, then the floor's facilities, then filters them.
 * attachView starts a long-lived subscription that reloads on each signal of the provider's update
 * subject and also loads once; detachView ends that subscription. The filter starts from values
 * saved in DataStore, and updateFilter writes changes back before reloading.
 */
package fi.weldevel.aaltospace.facilities;

import android.content.Context;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.ReductorPresenter;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.IdentityWithDetails;
import fi.weldevel.aaltospace.search.SearchFilter;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class FacilitiesPresenter extends ReductorPresenter<FacilitiesView> {
    private static final String TAG = FacilitiesPresenter.class.getCanonicalName();
    private final DataProvider provider;
    private final SessionStore sessionStore;
    private final DataStore store;
    private final Floor floor;
    private final Building building;
    private Subscription updateSubscription;
    private SearchFilter filter;
    /**
     * Last identity fetched; applyFilters and updateFloor read it, so getIdentity must run earlier
     * in the same chain.
     */
    private Identity identity;

    public FacilitiesPresenter(Context context, Floor floor, Building building, DataProvider provider, DataStore store, SessionStore sessionStore) {
        super(context);

        this.provider = provider;
        this.store = store;
        this.floor = floor;
        this.building = building;
        this.sessionStore = sessionStore;
        this.filter = new SearchFilter().update(store.getFilterReservable(), store.getFilterPrereservable());
    }

    private Observable<Identity> getIdentity() {
        // The doOnNext side effect stores the identity so later steps in the chain can read the
        // field.
        return provider.getIdentityWithRoomReservations(false)
                .map(IdentityWithDetails::getIdentity)
                .doOnNext(identity -> this.identity = identity);
    }

    boolean hasReservations() {
        return sessionStore.hasReservations();
    }

    private void handleUpdates() {
        // Each update event triggers a full reload of identity, then facilities, then filtering.
        // In RxJava an error reaching subscribe ends this subscription, so later update events are
        // not seen until the view attaches again.
        updateSubscription = provider.updateSubject()
                .flatMap(z -> getIdentity())
                .flatMap(identity -> provider.getFloorFacilities(building.getCode(), floor))
                .map(applyFilters())
                .subscribe(updateFloor(), onUpdateFloorError());
    }

    @Override
    public void attachView(FacilitiesView view) {
        super.attachView(view);

        handleUpdates();
        getFacilities();
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        // Unsubscribing stops reloads for a detached view; the one-off subscriptions started by
        // getFacilities are not tracked here.
        if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
            updateSubscription = null;
        }
    }

    /**
     * One-off load; updateFloor drops the result if no view is attached when it arrives.
     */
    void getFacilities() {
        getIdentity()
                .flatMap(identity -> provider.getFloorFacilities(building.getCode(), floor))
                .map(applyFilters())
                .subscribe(updateFloor(), onUpdateFloorError());
    }

    private Func1<List<Facility>, List<Facility>> applyFilters() {

        return facilities -> {
            List<Facility> filteredRooms = new ArrayList<>();
            // Keeps a facility only if it matches both the current filter and the cached identity;
            // an empty input gives an empty list.
            for (Facility f: facilities) {
                if (f.matchesSearchFilter(filter, identity))
                    filteredRooms.add(f);
            }
            return filteredRooms;
        };
    }


    public void updateFilter(boolean reservable, boolean preReservable) {
        // The new values are saved to DataStore so the next presenter starts with the same filter.
        filter = filter.update(reservable, preReservable);
        store.setFilterReservable(filter.getSearchFromReservable());
        store.setFilterPrereservable(filter.getSearchFromPrereservable());

        getFacilities();
    }

    private Action1<List<Facility>> updateFloor() {
        return filtered -> ifViewAttached(view -> {
            // isSearchFilterOn is true whenever the filter differs from a default SearchFilter;
            // the fragment uses it to choose the empty-list message.
            view.onFacilitiesLoaded(filtered, identity, !filter.equals(new SearchFilter()));
            view.setToolbarInfo(building, floor);
        });
    }

    private Action1<Throwable> onUpdateFloorError() {
        return e -> ErrorLogger.log(TAG, "Failed to update floor", e);
    }

}
