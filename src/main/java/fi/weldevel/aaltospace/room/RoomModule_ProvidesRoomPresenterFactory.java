/*
 * Builds RoomPresenter instances for the dependency graph from the module and six providers. get
 * delegates to provideInstance, which calls each Provider.get at that moment and passes the
 * results to proxyProvidesRoomPresenter. That method calls RoomModule.providesRoomPresenter and
 * rejects a null result. The static create and static helpers let callers build or use the factory
 * without an existing instance.
 */
package fi.weldevel.aaltospace.room;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Provider;

public final class RoomModule_ProvidesRoomPresenterFactory implements Factory<RoomPresenter> {
  private final RoomModule module;

  /**
   * Providers are stored rather than values, so each get resolves its dependencies again,
   * following however each provider is scoped.
   */
  private final Provider<Context> contextProvider;

  private final Provider<DataStore> dataStoreProvider;

  private final Provider<IRealService> serviceProvider;

  private final Provider<LocalBroadcastManager> localBroadcastManagerProvider;

  private final Provider<DataProvider> providerProvider;

  /**
   * Despite its name, this field holds a Provider that yields the FavoritesProvider.
   */
  private final Provider<FavoritesProvider> favoritesProvider;

  public RoomModule_ProvidesRoomPresenterFactory(
      RoomModule module,
      Provider<Context> contextProvider,
      Provider<DataStore> dataStoreProvider,
      Provider<IRealService> serviceProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<DataProvider> providerProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.serviceProvider = serviceProvider;
    this.localBroadcastManagerProvider = localBroadcastManagerProvider;
    this.providerProvider = providerProvider;
    this.favoritesProvider = favoritesProvider;
  }

  @Override
  public RoomPresenter get() {
    return provideInstance(
        module,
        contextProvider,
        dataStoreProvider,
        serviceProvider,
        localBroadcastManagerProvider,
        providerProvider,
        favoritesProvider);
  }

  public static RoomPresenter provideInstance(
      RoomModule module,
      Provider<Context> contextProvider,
      Provider<DataStore> dataStoreProvider,
      Provider<IRealService> serviceProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<DataProvider> providerProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    // Java evaluates the arguments left to right, so if one provider throws, construction stops
    // before the later providers are resolved.
    return proxyProvidesRoomPresenter(
        module,
        contextProvider.get(),
        dataStoreProvider.get(),
        serviceProvider.get(),
        localBroadcastManagerProvider.get(),
        providerProvider.get(),
        favoritesProvider.get());
  }

  public static RoomModule_ProvidesRoomPresenterFactory create(
      RoomModule module,
      Provider<Context> contextProvider,
      Provider<DataStore> dataStoreProvider,
      Provider<IRealService> serviceProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<DataProvider> providerProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    return new RoomModule_ProvidesRoomPresenterFactory(
        module,
        contextProvider,
        dataStoreProvider,
        serviceProvider,
        localBroadcastManagerProvider,
        providerProvider,
        favoritesProvider);
  }

  /**
   * Unlike provideInstance, this takes ready values, so a caller that already holds the
   * dependencies can skip the providers.
   */
  public static RoomPresenter proxyProvidesRoomPresenter(
      RoomModule instance,
      Context context,
      DataStore dataStore,
      IRealService service,
      LocalBroadcastManager localBroadcastManager,
      DataProvider provider,
      FavoritesProvider favoritesProvider) {
    // checkNotNull throws a NullPointerException with this message if the module returns null, so
    // get never hands out a null presenter.
    return Preconditions.checkNotNull(
        instance.providesRoomPresenter(
            context, dataStore, service, localBroadcastManager, provider, favoritesProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
