/*
 * Supplies a SearchResultsViewModelFactory to the Dagger graph by delegating to
 * ApplicationModule.providesSearchResultsViewModelFactory. create() stores the module and four
 * providers: service, data, session store and favorites. get() forwards them to provideInstance,
 * which resolves each one and passes the objects to the proxy method. The proxy method rejects a
 * null result. The static methods serve callers that already hold a module or resolved
 * dependencies.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.find_space.SearchResultsViewModelFactory;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesSearchResultsViewModelFactoryFactory implements Factory<SearchResultsViewModelFactory> {
  private final ApplicationModule module;

  private final Provider<IRealService> serviceProvider;

  private final Provider<DataProvider> providerProvider;

  /**
   * Resolves to the SessionStore passed as the module method's third argument.
   */
  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<FavoritesProvider> favoritesProvider;

  public ApplicationModule_ProvidesSearchResultsViewModelFactoryFactory(ApplicationModule module,
      Provider<IRealService> serviceProvider, Provider<DataProvider> providerProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<FavoritesProvider> favoritesProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
    this.providerProvider = providerProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.favoritesProvider = favoritesProvider;
  }

  @Override
  public SearchResultsViewModelFactory get() {
    // Holds no result between calls: each get() resolves every provider and calls the module
    // again.
    return provideInstance(module, serviceProvider, providerProvider, sessionStoreProvider, favoritesProvider);
  }

  public static SearchResultsViewModelFactory provideInstance(ApplicationModule module,
      Provider<IRealService> serviceProvider, Provider<DataProvider> providerProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<FavoritesProvider> favoritesProvider) {
    // Arguments are evaluated left to right, so the providers are asked in the order service,
    // data, session store, favorites. An exception from any one of them stops the rest and skips
    // the module call.
    return proxyProvidesSearchResultsViewModelFactory(module, serviceProvider.get(), providerProvider.get(), sessionStoreProvider.get(), favoritesProvider.get());
  }

  public static ApplicationModule_ProvidesSearchResultsViewModelFactoryFactory create(
      ApplicationModule module, Provider<IRealService> serviceProvider,
      Provider<DataProvider> providerProvider, Provider<SessionStore> sessionStoreProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    return new ApplicationModule_ProvidesSearchResultsViewModelFactoryFactory(module, serviceProvider, providerProvider, sessionStoreProvider, favoritesProvider);
  }

  public static SearchResultsViewModelFactory proxyProvidesSearchResultsViewModelFactory(
      ApplicationModule instance, IRealService service, DataProvider provider,
      SessionStore sessionStore, FavoritesProvider favoritesProvider) {
    // checkNotNull throws a NullPointerException with this message if the module returns null, so
    // the failure surfaces here instead of at the consumer.
    return Preconditions.checkNotNull(instance.providesSearchResultsViewModelFactory(service, provider, sessionStore, favoritesProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
