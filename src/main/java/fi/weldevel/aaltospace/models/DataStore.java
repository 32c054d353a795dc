/*
 * Front for a SessionStore that stores reservations, answers ongoing and future queries, and
 * passes reservation changes on to registered listeners. Storage and lookups are handed to the
 * session store, while the two filter flags and the listener list live only in this object.
 * addReservation, removeReservation and removeAdHocReservation notify listeners after changing the
 * store; addRoomReservation stores without notifying.
 */
package fi.weldevel.aaltospace.models;

import fi.weldevel.aaltospace.db.RoomReservation;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.ArrayList;
import java.util.List;

public class DataStore {

    @SuppressWarnings("unused")
    private final static String TAG = DataStore.class.getName();

    private final SessionStore sessionStore;

    public DataStore(SessionStore store) {
        sessionStore = store;
    }

    // Reservation stuff

    public void addRoomReservation(RoomReservation reservation){
        // Stores the reservation as given and fires no listener event.
        sessionStore.addRoomReservation(reservation);
    }

    public List<RoomReservation> getReservations() {
        return sessionStore.getRoomReservations();
    }

    public void addReservation(Reservation reservation) {
        // The Reservation is converted with RoomReservation.Companion.build before storing, but
        // listeners still receive the original Reservation with ADD.
        sessionStore.addRoomReservation(RoomReservation.Companion.build(reservation));
        
        for (ReservationChangedListener listener : reservationChangedListeners) {
            listener.onReservationChanged(ReservationChangeEvent.ADD, reservation);
        }
    }


    /**
     * Both flags start false and are only read and written through the getters and setters below;
     * nothing in this class applies them.
     */
    private boolean filterReservable = false;
    private boolean filterPrereservable = false;

    public void clear() {
        // Only the listener list is emptied; stored reservations and the filter flags keep their
        // values.
        reservationChangedListeners.clear();
    }

    public boolean getFilterReservable() {
        return filterReservable;
    }

    public boolean getFilterPrereservable() {
        return filterPrereservable;
    }

    public void setFilterReservable(boolean filter) {
        filterReservable = filter;
    }

    public void setFilterPrereservable(boolean filter) {
        filterPrereservable = filter;
    }


    public boolean reservationOngoingInSpaceId(String spaceId) {
        // A null result means no matching reservation; otherwise the reservation must also report
        // isOngoing to give true.
        RoomReservation reservation = sessionStore.getOngoingReservationWithSpaceId(spaceId);

        //The reservation is in progress
        return reservation != null && reservation.isOngoing();
    }


    public boolean hasOngoingReservation() {
        return sessionStore.hasOngoingReservation();
    }

    public boolean hasFutureReservation() {
        return sessionStore.hasFutureReservation();
    }

    public boolean hasActiveReservations() {
        return hasFutureReservation() || hasOngoingReservation();
    }

    public void removeAdHocReservation() {
        // Listeners get CANCEL with a null reservation every time, whether or not the store held
        // an ad hoc reservation.
        sessionStore.removeAdHocReservation();

        for(ReservationChangedListener listener : reservationChangedListeners) {
            listener.onReservationChanged(ReservationChangeEvent.CANCEL, null);
        }
    }

    public void removeReservation(int reservationId) {
        // A null return from the store means nothing was removed, and then no listener is told.
        if (sessionStore.removeReservation(reservationId) != null) {
            for (ReservationChangedListener listener : reservationChangedListeners) {
                listener.onReservationChanged(ReservationChangeEvent.CANCEL, null);
            }
        }
    }

    // Reservation Change Stuff

    public enum ReservationChangeEvent {
        ADD,
        CANCEL,
    }

    public interface ReservationChangedListener {
        void onReservationChanged(ReservationChangeEvent event, Reservation reservation);
    }

    private final List<ReservationChangedListener> reservationChangedListeners = new ArrayList<>();

    public void addReservationChangedListener(ReservationChangedListener listener) {
        // contains uses equals, so registering the same listener twice leaves one entry and it is
        // notified once per event.
        if(!reservationChangedListeners.contains(listener)) {
            reservationChangedListeners.add(listener);
        }
    }

    public void removeReservationChangedListener(ReservationChangedListener listener) {
        reservationChangedListeners.remove(listener);
    }


    public boolean hasReservations() {
        return sessionStore.hasReservations();
    }
}
