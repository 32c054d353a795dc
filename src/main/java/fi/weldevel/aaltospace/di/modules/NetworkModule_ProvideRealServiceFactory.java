/*
 * Supplies the IRealService by resolving an ApiService, a HeaderProvider and a
 * LocalBroadcastManager and handing them to NetworkModule.provideRealService, which returns a
 * RealService. get() goes through the static provideInstance, which resolves the three providers
 * in argument order, and then through the proxy, which rejects a null result. The factory stores
 * only its providers, so each get() resolves them again and builds another RealService.
 */
package fi.weldevel.aaltospace.di.modules;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.api.ApiService;
import fi.weldevel.aaltospace.api.HeaderProvider;
import fi.weldevel.aaltospace.api.IRealService;

import javax.inject.Provider;

public final class NetworkModule_ProvideRealServiceFactory implements Factory<IRealService> {
  private final NetworkModule module;

  private final Provider<ApiService> apiProvider;

  /**
   * Source of the HeaderProvider, the second argument to provideRealService.
   */
  private final Provider<HeaderProvider> providerProvider;

  private final Provider<LocalBroadcastManager> managerProvider;

  public NetworkModule_ProvideRealServiceFactory(NetworkModule module,
      Provider<ApiService> apiProvider, Provider<HeaderProvider> providerProvider,
      Provider<LocalBroadcastManager> managerProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.providerProvider = providerProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public IRealService get() {
    return provideInstance(module, apiProvider, providerProvider, managerProvider);
  }

  public static IRealService provideInstance(NetworkModule module, Provider<ApiService> apiProvider,
      Provider<HeaderProvider> providerProvider, Provider<LocalBroadcastManager> managerProvider) {
    return proxyProvideRealService(module, apiProvider.get(), providerProvider.get(), managerProvider.get());
  }

  public static NetworkModule_ProvideRealServiceFactory create(NetworkModule module,
      Provider<ApiService> apiProvider, Provider<HeaderProvider> providerProvider,
      Provider<LocalBroadcastManager> managerProvider) {
    return new NetworkModule_ProvideRealServiceFactory(module, apiProvider, providerProvider, managerProvider);
  }

  /**
   * The module is passed explicitly as instance, so this static method can run without any factory
   * object.
   */
  public static IRealService proxyProvideRealService(NetworkModule instance, ApiService api,
      HeaderProvider provider, LocalBroadcastManager localBroadcastManager) {
    return Preconditions.checkNotNull(instance.provideRealService(api, provider, localBroadcastManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
