/*
 * Provides presenters from ReservationCalendarModule. get calls provideInstance, which asks the
 * module through proxyProvidesPresenter and turns a null result into a NullPointerException with
 * the given message. create wraps a module in a factory. Each get asks the module again, so each
 * call returns a fresh presenter.
 */
package fi.weldevel.aaltospace.room.reservation_calendar;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ReservationCalendarModule_ProvidesPresenterFactory implements Factory<ReservationCalendarPresenter> {
  private final ReservationCalendarModule module;

  public ReservationCalendarModule_ProvidesPresenterFactory(ReservationCalendarModule module) {  
    this.module = module;
  }

  @Override
  public ReservationCalendarPresenter get() {  
    return provideInstance(module);
  }

  public static ReservationCalendarPresenter provideInstance(ReservationCalendarModule module) {
    return proxyProvidesPresenter(module);
  }

  public static ReservationCalendarModule_ProvidesPresenterFactory create(ReservationCalendarModule module) {
    return new ReservationCalendarModule_ProvidesPresenterFactory(module);
  }

  public static ReservationCalendarPresenter proxyProvidesPresenter(ReservationCalendarModule instance) {
    return Preconditions.checkNotNull(instance.providesPresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
