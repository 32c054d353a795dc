/*
 * Backs the reservation calendar: setReservations keeps the latest reservation list and passes it,
 * with the selection and slot lengths, to the attached view's setData. The view also asks it
 * whether a reservation is the user's own and whether the current identity may reserve a whole
 * facility. Its fields are injected from the application component in the constructor, so the
 * Context must lead to that component.
 */
package fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar;

import android.content.Context;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.api.ApiService;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class FutureReservationCalendarPresenter extends MvpBasePresenter<FutureReservationCalendarView> {

    @Inject
    SessionStore store;

    @Inject
    DataStore dataStore;

    @Inject
    ApiService service;

    private List<Reservation> reservations;

    public FutureReservationCalendarPresenter(Context context) {
        SpaceApplication.getAppComponent(context).inject(this);
    }

    public void setReservations(Facility facility, List<Reservation> reservations,
                         DateTime start, DateTime end, boolean scroll, int defaultLength, int minimumLength) {
        this.reservations = reservations;

        // Without an attached view the call is dropped, though the list is still kept.
        ifViewAttached(view -> view.setData(facility, this.reservations,
                start, end, scroll, defaultLength, minimumLength));
    }

    public boolean isOwnReservation(Reservation reservation) {
        // A reservation counts as own only if the session store knows its id and it is visible.
        return store.findReservationById(reservation.getId()) != null && reservation.getVisible();
    }

    public boolean canReserveWhole(Facility facility, Identity identity){
        if(identity==null){
            return false;
        }
        return facility.canReserveWhole(identity);
    }
}
