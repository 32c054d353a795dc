/*
 * Dagger members injector for the messaging service: it holds one provider per injected field, and
 * injectMembers takes a value from each provider and writes it through the matching static setter.
 * The four fields are set in the order data store, data provider, session store, service. Each
 * static setter writes one package-visible field of the service with no checks, so it can also be
 * called alone to set just that field.
 */
package fi.weldevel.aaltospace.services;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class AaltoFcmMessagingService_MembersInjector implements MembersInjector<AaltoFcmMessagingService> {
  private final Provider<DataStore> dataStoreProvider;

  private final Provider<DataProvider> providerProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<IRealService> serviceProvider;

  public AaltoFcmMessagingService_MembersInjector(Provider<DataStore> dataStoreProvider,
      Provider<DataProvider> providerProvider, Provider<SessionStore> sessionStoreProvider,
      Provider<IRealService> serviceProvider) {
    this.dataStoreProvider = dataStoreProvider;
    this.providerProvider = providerProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.serviceProvider = serviceProvider;
  }

  /**
   * Static factory that takes the same arguments as the constructor and returns the injector
   * through the MembersInjector interface.
   */
  public static MembersInjector<AaltoFcmMessagingService> create(
      Provider<DataStore> dataStoreProvider, Provider<DataProvider> providerProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<IRealService> serviceProvider) {
    return new AaltoFcmMessagingService_MembersInjector(dataStoreProvider, providerProvider, sessionStoreProvider, serviceProvider);
  }

  @Override
  public void injectMembers(AaltoFcmMessagingService instance) {
    // Each get() asks its provider again on every injectMembers call, so whether the same object
    // is reused depends on how the binding is scoped in the component.
    injectDataStore(instance, dataStoreProvider.get());
    injectProvider(instance, providerProvider.get());
    injectSessionStore(instance, sessionStoreProvider.get());
    injectService(instance, serviceProvider.get());
  }

  public static void injectDataStore(AaltoFcmMessagingService instance, DataStore dataStore) {
    instance.dataStore = dataStore;
  }

  public static void injectProvider(AaltoFcmMessagingService instance, DataProvider provider) {
    instance.provider = provider;
  }

  public static void injectSessionStore(AaltoFcmMessagingService instance,
      SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }

  public static void injectService(AaltoFcmMessagingService instance, IRealService service) {
    instance.service = service;
  }
}
