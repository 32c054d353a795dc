/*
 * Dagger subcomponent built with ReservationCalendarModule; inject fills the widget's injected
 * fields and returns that same widget.
 */
package fi.weldevel.aaltospace.room.reservation_calendar;

import dagger.Subcomponent;

@Subcomponent(modules = {ReservationCalendarModule.class})
public interface ReservationCalendarComponent {
  ReservationCalendarWidget inject(ReservationCalendarWidget rcw);
}
