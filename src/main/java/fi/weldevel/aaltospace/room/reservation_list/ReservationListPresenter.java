/*
 * Loads the reservations of every identity, flattens them into one list filtered for the session's
 * current identity and hands it to the view; it also cancels reservations and finds which identity
 * owns another identity's reservation. Loading and cancelling subscribe with the same success and
 * error actions, and both actions do nothing unless a view is attached. The last list received
 * while a view was attached is kept for the owner lookup.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.IdentityWithReservations;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.models.ReservationWithFacility;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.RxUtils;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class ReservationListPresenter extends MvpBasePresenter<ReservationListView> {

    private static final String TAG = ReservationListPresenter.class.getName();

    private final SessionStore sessionStore;
    private final DataProvider provider;
    private final IRealService service;
    private final DataStore dataStore;
    /**
     * Empty until the first load reaches an attached view, so an owner lookup before then finds
     * nothing.
     */
    private List<IdentityWithReservations> identityWithReservationsList = new ArrayList<>();

    public ReservationListPresenter(final DataProvider dataProvider,
                                    final IRealService service,
                                    final DataStore dataStore,
                                    final SessionStore sessionStore) {
        this.provider = dataProvider;
        this.service = service;
        this.dataStore = dataStore;
        this.sessionStore = sessionStore;
    }

    void getIdentitiesWithReservations() {
        provider.getIdentityWithReservations().compose(RxUtils.applySchedulers())
                .subscribe(withReservations(), withError());
    }

    private Action1<List<IdentityWithReservations>> withReservations() {
        // The list is stored only inside ifViewAttached, so results arriving while no view is
        // attached are dropped entirely.
        return (list) -> ifViewAttached(view -> {
            identityWithReservationsList = list;
            List<ReservationWithFacility> visibleReservations = new ArrayList<>();
            for(IdentityWithReservations identityWithReservations: list){
                // Each group filters with the session's identity id; two groups yielding three and
                // two visible reservations give the view one list of five.
                visibleReservations.addAll(identityWithReservations.toVisibleReservationsWithFacility(sessionStore.getIdentityId()));
            }
            view.setData(visibleReservations);
            view.showContent();
        });
    }

    private Action1<Throwable> withError() {
        return (e) -> ifViewAttached((view) -> {
            // Errors are shown as not coming from pull-to-refresh, and are logged only while a
            // view is attached.
            view.showError(e, false);
            ErrorLogger.log(TAG, "Error in reservation list presenter", e);
        });
    }

    public void cancelReservation(Reservation reservation){
        // Order: cancel on the service, reload all identities, remove the reservation from the
        // data store when the reload emits, then deliver the fresh list; a failure at any step
        // reaches withError and skips the later ones.
        service.cancelReservation(reservation.getId())
                .flatMap((_response) -> provider.getIdentityWithReservations())
                .doOnNext((_response)-> {
                    //after the reservation is canceled it is removed from the data store
                    dataStore.removeReservation(reservation.getId());
                })
                .compose(RxUtils.applySchedulers())
                .subscribe(withReservations(), withError());
    }

    public void onCancellingOtherIdentityReservation(ReservationWithFacility reservation){
        // Does not stop at the first match: every group that yields an identity triggers a prompt,
        // and no match means no prompt.
        for(IdentityWithReservations identityWithReservations: identityWithReservationsList){
            Identity identity = identityWithReservations.findIdentityFor(reservation);
            if(identity!=null){
                ifViewAttached((view)->{
                    view.withSuggestedIdentity(identity);
                });
            }
        }
    }
}
