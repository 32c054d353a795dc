/*
 * Supplies a FavoritesProvider by asking its IRealService provider for a service and passing it to
 * NetworkModule.provideFavoritesProvider. get() forwards to the static provideInstance, which
 * resolves the provider and calls the null-checking proxy. Nothing is cached here, so each get()
 * resolves the service again and constructs a new FavoritesProvider.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;

import javax.inject.Provider;

public final class NetworkModule_ProvideFavoritesProviderFactory implements Factory<FavoritesProvider> {
  private final NetworkModule module;

  private final Provider<IRealService> serviceProvider;

  /**
   * Only stores references; the IRealService provider is not touched until get().
   */
  public NetworkModule_ProvideFavoritesProviderFactory(NetworkModule module,
      Provider<IRealService> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public FavoritesProvider get() {
    return provideInstance(module, serviceProvider);
  }

  public static FavoritesProvider provideInstance(NetworkModule module,
      Provider<IRealService> serviceProvider) {
    return proxyProvideFavoritesProvider(module, serviceProvider.get());
  }

  public static NetworkModule_ProvideFavoritesProviderFactory create(NetworkModule module,
      Provider<IRealService> serviceProvider) {
    return new NetworkModule_ProvideFavoritesProviderFactory(module, serviceProvider);
  }

  public static FavoritesProvider proxyProvideFavoritesProvider(NetworkModule instance,
      IRealService service) {
    return Preconditions.checkNotNull(instance.provideFavoritesProvider(service), "Cannot return null from a non-@Nullable @Provides method");
  }
}
