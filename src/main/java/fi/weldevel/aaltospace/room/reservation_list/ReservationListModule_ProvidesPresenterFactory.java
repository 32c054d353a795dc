/*
 * Builds ReservationListPresenter for the component: get resolves each of the four dependency
 * providers and passes the values to the module's providesPresenter. The static methods expose the
 * same steps separately: create wraps the module and providers in a factory, provideInstance
 * resolves the providers, and proxyProvidesPresenter calls the module and throws
 * NullPointerException with the given message if it returns null.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class ReservationListModule_ProvidesPresenterFactory implements Factory<ReservationListPresenter> {
  private final ReservationListModule module;

  private final Provider<DataProvider> providerProvider;

  private final Provider<IRealService> serviceProvider;

  private final Provider<DataStore> dataStoreProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  public ReservationListModule_ProvidesPresenterFactory(ReservationListModule module,
      Provider<DataProvider> providerProvider, Provider<IRealService> serviceProvider,
      Provider<DataStore> dataStoreProvider, Provider<SessionStore> sessionStoreProvider) {
    this.module = module;
    this.providerProvider = providerProvider;
    this.serviceProvider = serviceProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public ReservationListPresenter get() {
    // Every get resolves the providers again and builds a new presenter, since the module method
    // is unscoped.
    return provideInstance(module, providerProvider, serviceProvider, dataStoreProvider, sessionStoreProvider);
  }

  public static ReservationListPresenter provideInstance(ReservationListModule module,
      Provider<DataProvider> providerProvider, Provider<IRealService> serviceProvider,
      Provider<DataStore> dataStoreProvider, Provider<SessionStore> sessionStoreProvider) {
    // Providers are resolved in parameter order: DataProvider, IRealService, DataStore,
    // SessionStore.
    return proxyProvidesPresenter(module, providerProvider.get(), serviceProvider.get(), dataStoreProvider.get(), sessionStoreProvider.get());
  }

  public static ReservationListModule_ProvidesPresenterFactory create(ReservationListModule module,
      Provider<DataProvider> providerProvider, Provider<IRealService> serviceProvider,
      Provider<DataStore> dataStoreProvider, Provider<SessionStore> sessionStoreProvider) {
    return new ReservationListModule_ProvidesPresenterFactory(module, providerProvider, serviceProvider, dataStoreProvider, sessionStoreProvider);
  }

  public static ReservationListPresenter proxyProvidesPresenter(ReservationListModule instance,
      DataProvider provider, IRealService service, DataStore dataStore,
      SessionStore sessionStore) {
    // Turns a null from the module into an immediate NullPointerException instead of letting a
    // null presenter reach the fragment.
    return Preconditions.checkNotNull(instance.providesPresenter(provider, service, dataStore, sessionStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
