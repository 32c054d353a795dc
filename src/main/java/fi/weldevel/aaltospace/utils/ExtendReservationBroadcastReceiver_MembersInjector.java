/*
 * Dagger members injector that fills the service and dataStore fields of an
 * ExtendReservationBroadcastReceiver from two providers. injectMembers takes one object from each
 * provider on every call and hands them to the static inject methods, which assign the fields
 * directly. Those static methods can also be called alone to set a single field without touching
 * the other.
 */
package fi.weldevel.aaltospace.utils;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Provider;

public final class ExtendReservationBroadcastReceiver_MembersInjector implements MembersInjector<ExtendReservationBroadcastReceiver> {
  private final Provider<IRealService> serviceProvider;

  private final Provider<DataStore> dataStoreProvider;

  public ExtendReservationBroadcastReceiver_MembersInjector(Provider<IRealService> serviceProvider,
      Provider<DataStore> dataStoreProvider) {
    this.serviceProvider = serviceProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  public static MembersInjector<ExtendReservationBroadcastReceiver> create(
      Provider<IRealService> serviceProvider, Provider<DataStore> dataStoreProvider) {
    return new ExtendReservationBroadcastReceiver_MembersInjector(serviceProvider, dataStoreProvider);
  }

  @Override
  public void injectMembers(ExtendReservationBroadcastReceiver instance) {
    // The service field is assigned before the data store, and each call asks the providers again
    // rather than reusing earlier objects.
    injectService(instance, serviceProvider.get());
    injectDataStore(instance, dataStoreProvider.get());
  }

  public static void injectService(ExtendReservationBroadcastReceiver instance,
      IRealService service) {
    instance.service = service;
  }

  public static void injectDataStore(ExtendReservationBroadcastReceiver instance,
      DataStore dataStore) {
    instance.dataStore = dataStore;
  }
}
