/*
 * Loading, content and error contract for a list of reservations, with nothing added.
 */
package fi.weldevel.aaltospace.room.reservation_calendar;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView;

import fi.weldevel.aaltospace.models.Reservation;

import java.util.List;

public interface ReservationCalendarView extends MvpLceView<List<Reservation>> {}
