/*
 * Supplies a new ReservationCalendarPresenter on every request, because the provider method has no
 * scope.
 */
package fi.weldevel.aaltospace.room.reservation_calendar;

import dagger.Module;
import dagger.Provides;

@Module
public class ReservationCalendarModule {
  @Provides
  ReservationCalendarPresenter providesPresenter() {
    return new ReservationCalendarPresenter();
  }
}
