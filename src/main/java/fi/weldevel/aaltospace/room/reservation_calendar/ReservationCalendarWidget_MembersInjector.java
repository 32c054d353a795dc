/*
 * Fills the widget's presenter field. injectMembers takes a presenter from the provider on each
 * call and hands it to injectPresenter, which writes the package-visible field directly. create
 * wraps a provider in an injector.
 */
package fi.weldevel.aaltospace.room.reservation_calendar;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReservationCalendarWidget_MembersInjector implements MembersInjector<ReservationCalendarWidget> {
  private final Provider<ReservationCalendarPresenter> presenterProvider;

  public ReservationCalendarWidget_MembersInjector(Provider<ReservationCalendarPresenter> presenterProvider) {  
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<ReservationCalendarWidget> create(Provider<ReservationCalendarPresenter> presenterProvider) {
    return new ReservationCalendarWidget_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(ReservationCalendarWidget instance) {  
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(ReservationCalendarWidget instance, ReservationCalendarPresenter presenter) {
    instance.presenter = presenter;
  }
}
