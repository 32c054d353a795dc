/*
 * Supplies a MakeReservationActivity with its data provider and data store. injectMembers takes
 * one value from each of the two providers kept by the constructor or create. It then writes each
 * value into the activity's package-visible field through the static inject methods.
 */
package fi.weldevel.aaltospace.room.future_reservation;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Provider;

public final class MakeReservationActivity_MembersInjector implements MembersInjector<MakeReservationActivity> {
  private final Provider<DataProvider> providerProvider;

  private final Provider<DataStore> dataStoreProvider;

  public MakeReservationActivity_MembersInjector(Provider<DataProvider> providerProvider,
      Provider<DataStore> dataStoreProvider) {
    this.providerProvider = providerProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  public static MembersInjector<MakeReservationActivity> create(
      Provider<DataProvider> providerProvider, Provider<DataStore> dataStoreProvider) {
    return new MakeReservationActivity_MembersInjector(providerProvider, dataStoreProvider);
  }

  @Override
  public void injectMembers(MakeReservationActivity instance) {
    // The provider is set before the data store, and both are written on every call, replacing
    // earlier values.
    injectProvider(instance, providerProvider.get());
    injectDataStore(instance, dataStoreProvider.get());
  }

  public static void injectProvider(MakeReservationActivity instance, DataProvider provider) {
    instance.provider = provider;
  }

  public static void injectDataStore(MakeReservationActivity instance, DataStore dataStore) {
    instance.dataStore = dataStore;
  }
}
