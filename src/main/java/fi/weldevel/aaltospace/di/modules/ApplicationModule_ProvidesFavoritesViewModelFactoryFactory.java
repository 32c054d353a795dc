/*
 * Supplies FavoritesViewModelFactory by resolving IRealService, DataProvider and FavoritesProvider
 * on each get and passing them to ApplicationModule.providesFavoritesViewModelFactory. The
 * constructor and create only store the providers, so none of the dependencies is built until get
 * runs. proxyProvidesFavoritesViewModelFactory is the one place that calls the module and checks
 * its result.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.favorites.FavoritesViewModelFactory;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesFavoritesViewModelFactoryFactory
    implements Factory<FavoritesViewModelFactory>{
  private final ApplicationModule module;

  private final Provider<IRealService> serviceProvider;

  /**
   * Provider of the DataProvider itself, not a further layer of providers.
   */
  private final Provider<DataProvider> providerProvider;

  private final Provider<FavoritesProvider> favoritesProvider;

  public ApplicationModule_ProvidesFavoritesViewModelFactoryFactory(
      ApplicationModule module,
      Provider<IRealService> serviceProvider,
      Provider<DataProvider> providerProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
    this.providerProvider = providerProvider;
    this.favoritesProvider = favoritesProvider;
  }

  @Override
  public FavoritesViewModelFactory get() {
    return provideInstance(module, serviceProvider, providerProvider, favoritesProvider);
  }

  public static FavoritesViewModelFactory provideInstance(ApplicationModule module,
      Provider<IRealService> serviceProvider,
      Provider<DataProvider> providerProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    // Values are fetched in the order service, provider, favoritesProvider, matching the module
    // method exactly. The three types differ, so an out-of-order call would fail to compile.
    return proxyProvidesFavoritesViewModelFactory(module, serviceProvider.get(), providerProvider.get(), favoritesProvider.get());
  }

  public static ApplicationModule_ProvidesFavoritesViewModelFactoryFactory create(
      ApplicationModule module, Provider<IRealService> serviceProvider,
      Provider<DataProvider> providerProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    return new ApplicationModule_ProvidesFavoritesViewModelFactoryFactory(module, serviceProvider, providerProvider, favoritesProvider);
  }

  public static FavoritesViewModelFactory proxyProvidesFavoritesViewModelFactory(
      ApplicationModule instance, IRealService service, DataProvider provider,
      FavoritesProvider favoritesProvider) {
    // If the module returns null, this throws a NullPointerException with the message instead of
    // passing null on.
    return Preconditions.checkNotNull(
        instance.providesFavoritesViewModelFactory(service, provider, favoritesProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
