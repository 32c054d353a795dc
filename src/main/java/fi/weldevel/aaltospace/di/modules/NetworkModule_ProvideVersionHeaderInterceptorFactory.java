/*
 * Supplies a VersionHeaderRequestInterceptor by resolving a Context and passing it to
 * NetworkModule.provideVersionHeaderInterceptor. get() delegates to provideInstance, which calls
 * contextProvider.get() and then the proxy, and the proxy throws a NullPointerException with a
 * fixed message if the module returns null. Each get() produces a new interceptor, since nothing
 * is cached in this factory.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.api.VersionHeaderRequestInterceptor;

import javax.inject.Provider;

public final class NetworkModule_ProvideVersionHeaderInterceptorFactory implements Factory<VersionHeaderRequestInterceptor> {
  private final NetworkModule module;

  /**
   * Resolved again on every get(); the Context it yields goes straight into the interceptor's
   * constructor.
   */
  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideVersionHeaderInterceptorFactory(NetworkModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public VersionHeaderRequestInterceptor get() {
    return provideInstance(module, contextProvider);
  }

  public static VersionHeaderRequestInterceptor provideInstance(NetworkModule module,
      Provider<Context> contextProvider) {
    return proxyProvideVersionHeaderInterceptor(module, contextProvider.get());
  }

  public static NetworkModule_ProvideVersionHeaderInterceptorFactory create(NetworkModule module,
      Provider<Context> contextProvider) {
    return new NetworkModule_ProvideVersionHeaderInterceptorFactory(module, contextProvider);
  }

  public static VersionHeaderRequestInterceptor proxyProvideVersionHeaderInterceptor(
      NetworkModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideVersionHeaderInterceptor(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
