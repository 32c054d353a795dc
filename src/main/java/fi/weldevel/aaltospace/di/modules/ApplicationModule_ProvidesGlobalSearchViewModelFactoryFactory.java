/*
 * Supplies a GlobalSearchViewModelFactory to the Dagger graph by delegating to
 * ApplicationModule.providesGlobalSearchViewModelFactory. The graph builds this factory through
 * create() with the module and four providers. get() passes them to provideInstance, which
 * resolves each provider and hands the resulting objects to the proxy method, where a null result
 * is rejected. The static provideInstance and proxy methods let a caller that already holds a
 * module, or already resolved dependencies, skip the factory object.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.search.global.GlobalSearchViewModelFactory;
import fi.weldevel.aaltospace.utils.FeatureProvider;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesGlobalSearchViewModelFactoryFactory implements Factory<GlobalSearchViewModelFactory> {
  private final ApplicationModule module;

  private final Provider<IRealService> serviceProvider;

  /**
   * Resolves to the DataProvider that becomes the module method's second argument.
   */
  private final Provider<DataProvider> providerProvider;

  private final Provider<FeatureProvider> featureProvider;

  private final Provider<FavoritesProvider> favoritesProvider;

  public ApplicationModule_ProvidesGlobalSearchViewModelFactoryFactory(ApplicationModule module,
      Provider<IRealService> serviceProvider, Provider<DataProvider> providerProvider,
      Provider<FeatureProvider> featureProvider, Provider<FavoritesProvider> favoritesProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
    this.providerProvider = providerProvider;
    this.featureProvider = featureProvider;
    this.favoritesProvider = favoritesProvider;
  }

  @Override
  public GlobalSearchViewModelFactory get() {
    // Nothing is cached here: every call resolves all four providers again and calls the module
    // method anew.
    return provideInstance(module, serviceProvider, providerProvider, featureProvider, favoritesProvider);
  }

  public static GlobalSearchViewModelFactory provideInstance(ApplicationModule module,
      Provider<IRealService> serviceProvider, Provider<DataProvider> providerProvider,
      Provider<FeatureProvider> featureProvider, Provider<FavoritesProvider> favoritesProvider) {
    // Java evaluates arguments left to right, so the providers are asked in the order service,
    // data, feature, favorites. If one throws, the later ones are never asked and the module
    // method is not called.
    return proxyProvidesGlobalSearchViewModelFactory(module, serviceProvider.get(), providerProvider.get(), featureProvider.get(), favoritesProvider.get());
  }

  public static ApplicationModule_ProvidesGlobalSearchViewModelFactoryFactory create(
      ApplicationModule module, Provider<IRealService> serviceProvider,
      Provider<DataProvider> providerProvider, Provider<FeatureProvider> featureProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    return new ApplicationModule_ProvidesGlobalSearchViewModelFactoryFactory(module, serviceProvider, providerProvider, featureProvider, favoritesProvider);
  }

  public static GlobalSearchViewModelFactory proxyProvidesGlobalSearchViewModelFactory(
      ApplicationModule instance, IRealService service, DataProvider provider,
      FeatureProvider featureProvider, FavoritesProvider favoritesProvider) {
    // checkNotNull throws a NullPointerException with this message when the module returns null,
    // so a missing factory fails here instead of being injected.
    return Preconditions.checkNotNull(instance.providesGlobalSearchViewModelFactory(service, provider, featureProvider, favoritesProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
