/*
 * Builds an OblenexAdapter by passing four resolved inputs to LoginModule.providesOblenexService,
 * which wraps them, with the module's context, in an OblenexAdapterReal. Control runs from get()
 * to provideInstance, which resolves the providers, and on to proxyProvidesOblenexService, which
 * calls the module and rejects null. create and the constructor only store references, so a
 * failing provider shows up at the first get(), not at construction.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.utils.SyncPrefs;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

/**
 * Factory for LoginModule's OblenexAdapter binding. It stores no adapter, so every get() resolves
 * all four providers again and calls the module.
 */
public final class LoginModule_ProvidesOblenexServiceFactory
    implements Factory<OblenexAdapter> {
  private final LoginModule module;

  /**
   * Supplies the AppAuth AuthorizationService; in LoginModule that binding is itself built from
   * the module's context.
   */
  private final Provider<AuthorizationService> serviceProvider;

  private final Provider<IRealService> apiServiceProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<SyncPrefs> prefsProvider;

  public LoginModule_ProvidesOblenexServiceFactory(
      LoginModule module,
      Provider<AuthorizationService> serviceProvider,
      Provider<IRealService> apiServiceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<SyncPrefs> prefsProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public OblenexAdapter get() {
    return provideInstance(
        module, serviceProvider, apiServiceProvider, sessionStoreProvider, prefsProvider);
  }

  public static OblenexAdapter provideInstance(
      LoginModule module,
      Provider<AuthorizationService> serviceProvider,
      Provider<IRealService> apiServiceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<SyncPrefs> prefsProvider) {
    // Providers are asked in argument order: authorization service, API service, session store,
    // prefs; a throw from one skips the later ones.
    return proxyProvidesOblenexService(
        module,
        serviceProvider.get(),
        apiServiceProvider.get(),
        sessionStoreProvider.get(),
        prefsProvider.get());
  }

  public static LoginModule_ProvidesOblenexServiceFactory create(
      LoginModule module,
      Provider<AuthorizationService> serviceProvider,
      Provider<IRealService> apiServiceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<SyncPrefs> prefsProvider) {
    return new LoginModule_ProvidesOblenexServiceFactory(
        module, serviceProvider, apiServiceProvider, sessionStoreProvider, prefsProvider);
  }

  /**
   * Usable with ready values; the module reorders them when constructing OblenexAdapterReal,
   * putting the API service before the authorization service.
   */
  public static OblenexAdapter proxyProvidesOblenexService(
      LoginModule instance,
      AuthorizationService service,
      IRealService apiService,
      SessionStore sessionStore,
      SyncPrefs prefs) {
    // A null adapter from the module is turned into a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.providesOblenexService(service, apiService, sessionStore, prefs),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
