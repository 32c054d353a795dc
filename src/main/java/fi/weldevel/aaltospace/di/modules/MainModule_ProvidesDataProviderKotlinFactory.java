/*
 * Produces DataProviderKotlin objects by calling MainModule.providesDataProviderKotlin with an API
 * service, an Oblenex adapter and a session store. The constructor and create keep only
 * references; get() forwards them to provideInstance, which resolves the values, and then to
 * proxyProvidesDataProviderKotlin, which invokes the module and rejects a null result. The module
 * method constructs a new DataProviderKotlin on each call and does not use the module's context.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProviderKotlin;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

/**
 * Factory for the DataProviderKotlin binding. It keeps no instance, so every get() resolves the
 * service, the Oblenex adapter and the session store again before calling the module.
 */
public final class MainModule_ProvidesDataProviderKotlinFactory
    implements Factory<DataProviderKotlin> {
  private final MainModule module;

  private final Provider<IRealService> serviceProvider;

  /**
   * If bound through MainModule, this provider needs an AuthorizationService, API service, session
   * store and sync prefs, so one get() here can resolve the API service and session store types
   * twice, once directly and once for the adapter.
   */
  private final Provider<OblenexAdapter> oblenexAdapterProvider;

  private final Provider<SessionStore> storeProvider;

  public MainModule_ProvidesDataProviderKotlinFactory(
      MainModule module,
      Provider<IRealService> serviceProvider,
      Provider<OblenexAdapter> oblenexAdapterProvider,
      Provider<SessionStore> storeProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
    this.oblenexAdapterProvider = oblenexAdapterProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public DataProviderKotlin get() {
    return provideInstance(module, serviceProvider, oblenexAdapterProvider, storeProvider);
  }

  /**
   * The Oblenex adapter provider is asked second, after the API service, so whatever it needs is
   * resolved at that point.
   */
  public static DataProviderKotlin provideInstance(
      MainModule module,
      Provider<IRealService> serviceProvider,
      Provider<OblenexAdapter> oblenexAdapterProvider,
      Provider<SessionStore> storeProvider) {
    return proxyProvidesDataProviderKotlin(
        module, serviceProvider.get(), oblenexAdapterProvider.get(), storeProvider.get());
  }

  public static MainModule_ProvidesDataProviderKotlinFactory create(
      MainModule module,
      Provider<IRealService> serviceProvider,
      Provider<OblenexAdapter> oblenexAdapterProvider,
      Provider<SessionStore> storeProvider) {
    return new MainModule_ProvidesDataProviderKotlinFactory(
        module, serviceProvider, oblenexAdapterProvider, storeProvider);
  }

  /**
   * For callers that already hold the values; the module passes them to DataProviderKotlin in this
   * same order.
   */
  public static DataProviderKotlin proxyProvidesDataProviderKotlin(
      MainModule instance,
      IRealService service,
      OblenexAdapter oblenexAdapter,
      SessionStore store) {
    // A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.providesDataProviderKotlin(service, oblenexAdapter, store),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
