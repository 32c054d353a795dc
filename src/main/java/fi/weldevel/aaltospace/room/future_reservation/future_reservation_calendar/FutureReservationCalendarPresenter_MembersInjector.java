/*
 * Fills the calendar presenter's three injected fields. The constructor or create keeps one
 * Provider per field. injectMembers asks each provider for a value in the order session store,
 * data store, API service, and writes the values through the static inject methods. Those methods
 * assign the package-visible fields directly, so they can also be called one at a time with
 * ready-made values.
 */
package fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.api.ApiService;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class FutureReservationCalendarPresenter_MembersInjector implements MembersInjector<FutureReservationCalendarPresenter> {
  private final Provider<SessionStore> storeProvider;

  private final Provider<DataStore> dataStoreProvider;

  private final Provider<ApiService> serviceProvider;

  public FutureReservationCalendarPresenter_MembersInjector(Provider<SessionStore> storeProvider,
      Provider<DataStore> dataStoreProvider, Provider<ApiService> serviceProvider) {
    this.storeProvider = storeProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.serviceProvider = serviceProvider;
  }

  public static MembersInjector<FutureReservationCalendarPresenter> create(
      Provider<SessionStore> storeProvider, Provider<DataStore> dataStoreProvider,
      Provider<ApiService> serviceProvider) {
    return new FutureReservationCalendarPresenter_MembersInjector(storeProvider, dataStoreProvider, serviceProvider);
  }

  @Override
  public void injectMembers(FutureReservationCalendarPresenter instance) {
    // Each call fetches values from the providers again; whether the presenter gets shared
    // instances depends on how each provider is bound.
    injectStore(instance, storeProvider.get());
    injectDataStore(instance, dataStoreProvider.get());
    injectService(instance, serviceProvider.get());
  }

  public static void injectStore(FutureReservationCalendarPresenter instance, SessionStore store) {
    instance.store = store;
  }

  public static void injectDataStore(FutureReservationCalendarPresenter instance, DataStore dataStore) {
    instance.dataStore = dataStore;
  }

  public static void injectService(FutureReservationCalendarPresenter instance, ApiService service) {
    instance.service = service;
  }
}
