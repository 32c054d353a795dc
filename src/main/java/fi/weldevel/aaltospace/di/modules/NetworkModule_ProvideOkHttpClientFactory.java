/*
 * Supplies the OkHttpClient by resolving four dependencies and passing them to
 * NetworkModule.provideOkHttpClient: a Context, the auth interceptor, the version-header
 * interceptor and an unqualified Interceptor. get() forwards to provideInstance, which resolves
 * the providers and then calls the null-checking proxy. Each get() builds a new client from a new
 * builder with the same settings; no client is kept here.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.api.AuthRequestInterceptor;
import fi.weldevel.aaltospace.api.VersionHeaderRequestInterceptor;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  private final Provider<AuthRequestInterceptor> authInterceptorProvider;

  private final Provider<VersionHeaderRequestInterceptor> versionInterceptorProvider;

  /**
   * Supplies whatever Interceptor is bound without a qualifier; in NetworkModule that binding is
   * provideCacheInterceptor.
   */
  private final Provider<Interceptor> cacheInterceptorProvider;

  public NetworkModule_ProvideOkHttpClientFactory(NetworkModule module,
      Provider<Context> contextProvider, Provider<AuthRequestInterceptor> authInterceptorProvider,
      Provider<VersionHeaderRequestInterceptor> versionInterceptorProvider,
      Provider<Interceptor> cacheInterceptorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.versionInterceptorProvider = versionInterceptorProvider;
    this.cacheInterceptorProvider = cacheInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module, contextProvider, authInterceptorProvider, versionInterceptorProvider, cacheInterceptorProvider);
  }

  public static OkHttpClient provideInstance(NetworkModule module,
      Provider<Context> contextProvider, Provider<AuthRequestInterceptor> authInterceptorProvider,
      Provider<VersionHeaderRequestInterceptor> versionInterceptorProvider,
      Provider<Interceptor> cacheInterceptorProvider) {
    // Java evaluates these get() calls left to right, so the context is resolved first and the
    // unqualified Interceptor last; if any of them throws, provideOkHttpClient is never called.
    return proxyProvideOkHttpClient(module, contextProvider.get(), authInterceptorProvider.get(), versionInterceptorProvider.get(), cacheInterceptorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(NetworkModule module,
      Provider<Context> contextProvider, Provider<AuthRequestInterceptor> authInterceptorProvider,
      Provider<VersionHeaderRequestInterceptor> versionInterceptorProvider,
      Provider<Interceptor> cacheInterceptorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(module, contextProvider, authInterceptorProvider, versionInterceptorProvider, cacheInterceptorProvider);
  }

  /**
   * Lets a caller that already holds the four values build a client directly; a null result from
   * the module still raises a NullPointerException.
   */
  public static OkHttpClient proxyProvideOkHttpClient(NetworkModule instance, Context context,
      AuthRequestInterceptor authRequestInterceptor,
      VersionHeaderRequestInterceptor versionHeaderRequestInterceptor,
      Interceptor cacheInterceptor) {
    return Preconditions.checkNotNull(instance.provideOkHttpClient(context, authRequestInterceptor, versionHeaderRequestInterceptor, cacheInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
