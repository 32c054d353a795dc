/*
 * Supplies a FacilityViewModel with five collaborators: the data provider, data store, real
 * service, favorites provider and local broadcast manager. The constructor or create keeps one
 * Provider for each. injectMembers pulls a value from every provider and passes it to the matching
 * static inject method. Each of those methods writes one package-visible field of the view model
 * directly.
 */
package fi.weldevel.aaltospace.room.facility;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Provider;

public final class FacilityViewModel_MembersInjector implements MembersInjector<FacilityViewModel> {
  private final Provider<DataProvider> providerProvider;

  private final Provider<DataStore> storeProvider;

  private final Provider<IRealService> serviceProvider;

  private final Provider<FavoritesProvider> favoritesProvider;

  private final Provider<LocalBroadcastManager> localBroadcastManagerProvider;

  public FacilityViewModel_MembersInjector(Provider<DataProvider> providerProvider,
      Provider<DataStore> storeProvider, Provider<IRealService> serviceProvider,
      Provider<FavoritesProvider> favoritesProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider) {
    this.providerProvider = providerProvider;
    this.storeProvider = storeProvider;
    this.serviceProvider = serviceProvider;
    this.favoritesProvider = favoritesProvider;
    this.localBroadcastManagerProvider = localBroadcastManagerProvider;
  }

  public static MembersInjector<FacilityViewModel> create(Provider<DataProvider> providerProvider,
      Provider<DataStore> storeProvider, Provider<IRealService> serviceProvider,
      Provider<FavoritesProvider> favoritesProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider) {
    return new FacilityViewModel_MembersInjector(providerProvider, storeProvider, serviceProvider, favoritesProvider, localBroadcastManagerProvider);
  }

  /**
   * Values are fetched and set in the declared field order, and each get runs once per injection,
   * so the view model receives whatever each provider yields at that moment.
   */
  @Override
  public void injectMembers(FacilityViewModel instance) {
    injectProvider(instance, providerProvider.get());
    injectStore(instance, storeProvider.get());
    injectService(instance, serviceProvider.get());
    injectFavoritesProvider(instance, favoritesProvider.get());
    injectLocalBroadcastManager(instance, localBroadcastManagerProvider.get());
  }

  /**
   * The static setters can also be called alone with ready values; each is a plain field
   * assignment with no checks, so a null is stored as given.
   */
  public static void injectProvider(FacilityViewModel instance, DataProvider provider) {
    instance.provider = provider;
  }

  public static void injectStore(FacilityViewModel instance, DataStore store) {
    instance.store = store;
  }

  public static void injectService(FacilityViewModel instance, IRealService service) {
    instance.service = service;
  }

  public static void injectFavoritesProvider(FacilityViewModel instance,
      FavoritesProvider favoritesProvider) {
    instance.favoritesProvider = favoritesProvider;
  }

  public static void injectLocalBroadcastManager(FacilityViewModel instance,
      LocalBroadcastManager localBroadcastManager) {
    instance.localBroadcastManager = localBroadcastManager;
  }
}
