/*
 * Supplies an AuthRequestInterceptor by resolving a LocalBroadcastManager and passing it to
 * NetworkModule.provideHeaderInterceptor. The flow is get(), then provideInstance, which calls
 * managerProvider.get(), then proxyProvideHeaderInterceptor, which throws a NullPointerException
 * with a fixed message if the module returns null. Each get() yields a new interceptor, because
 * the factory holds no instance.
 */
package fi.weldevel.aaltospace.di.modules;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.api.AuthRequestInterceptor;

import javax.inject.Provider;

public final class NetworkModule_ProvideHeaderInterceptorFactory implements Factory<AuthRequestInterceptor> {
  private final NetworkModule module;

  private final Provider<LocalBroadcastManager> managerProvider;

  public NetworkModule_ProvideHeaderInterceptorFactory(NetworkModule module,
      Provider<LocalBroadcastManager> managerProvider) {
    this.module = module;
    this.managerProvider = managerProvider;
  }

  @Override
  public AuthRequestInterceptor get() {
    return provideInstance(module, managerProvider);
  }

  public static AuthRequestInterceptor provideInstance(NetworkModule module,
      Provider<LocalBroadcastManager> managerProvider) {
    return proxyProvideHeaderInterceptor(module, managerProvider.get());
  }

  public static NetworkModule_ProvideHeaderInterceptorFactory create(NetworkModule module,
      Provider<LocalBroadcastManager> managerProvider) {
    return new NetworkModule_ProvideHeaderInterceptorFactory(module, managerProvider);
  }

  /**
   * Can be used without a factory when the LocalBroadcastManager is already resolved; the null
   * check on the result still applies.
   */
  public static AuthRequestInterceptor proxyProvideHeaderInterceptor(NetworkModule instance,
      LocalBroadcastManager manager) {
    return Preconditions.checkNotNull(instance.provideHeaderInterceptor(manager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
