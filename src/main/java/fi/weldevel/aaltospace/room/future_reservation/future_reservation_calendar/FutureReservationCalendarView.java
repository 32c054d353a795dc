/*
 * Declares what the future-reservation calendar screen needs beyond its loading, content and error
 * states: drawing a facility's reservations within slot and hour bounds, reporting a picked slot
 * and scrolling to a date.
 */
package fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView;

import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Reservation;

import java.util.List;

import org.joda.time.DateTime;

public interface FutureReservationCalendarView extends MvpLceView<List<Reservation>> {
  void setData(Facility facility, List<Reservation> data, DateTime slotStarts, DateTime slotEnds, boolean highlightMyReservations, int startTime, int endTime);

  void onTimeSlotPicked(DateTime starts, DateTime ends);

  void scrollTo(DateTime dateToScrollTo);
}
