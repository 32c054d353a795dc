/*
 * Supplies Logout objects from LoginModule. create and the constructor store the module and five
 * providers; get() forwards them to provideInstance, which resolves each provider and passes the
 * values to proxyProvidesLogout, where the module's providesLogout is called and a null result is
 * rejected. The factory holds no Logout, and LoginModule's providesLogout constructs a new Logout
 * on every call, so each get() that succeeds yields a new object.
 */
package fi.weldevel.aaltospace.di.modules;

import com.firebase.ui.auth.AuthUI;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.Logout;
import fi.weldevel.aaltospace.utils.SessionStore;

import io.intercom.android.sdk.Intercom;

import javax.inject.Provider;

public final class LoginModule_ProvidesLogoutFactory
    implements Factory<Logout> {
  private final LoginModule module;

  private final Provider<DataStore> dataStoreProvider;

  private final Provider<Intercom> intercomProvider;

  /**
   * If the adapter is bound through LoginModule, resolving it first resolves an
   * AuthorizationService, an API service, a session store and sync prefs.
   */
  private final Provider<OblenexAdapter> oblenexAdapterProvider;

  private final Provider<AuthUI> authUIProvider;

  /**
   * The SessionStore type also feeds the Oblenex adapter in LoginModule, so it reaches Logout by
   * two routes in one resolution.
   */
  private final Provider<SessionStore> sessionStoreProvider;

  public LoginModule_ProvidesLogoutFactory(
      LoginModule module,
      Provider<DataStore> dataStoreProvider,
      Provider<Intercom> intercomProvider,
      Provider<OblenexAdapter> oblenexAdapterProvider,
      Provider<AuthUI> authUIProvider,
      Provider<SessionStore> sessionStoreProvider) {
    this.module = module;
    this.dataStoreProvider = dataStoreProvider;
    this.intercomProvider = intercomProvider;
    this.oblenexAdapterProvider = oblenexAdapterProvider;
    this.authUIProvider = authUIProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public Logout get() {
    return provideInstance(
        module,
        dataStoreProvider,
        intercomProvider,
        oblenexAdapterProvider,
        authUIProvider,
        sessionStoreProvider);
  }

  public static Logout provideInstance(
      LoginModule module,
      Provider<DataStore> dataStoreProvider,
      Provider<Intercom> intercomProvider,
      Provider<OblenexAdapter> oblenexAdapterProvider,
      Provider<AuthUI> authUIProvider,
      Provider<SessionStore> sessionStoreProvider) {
    // Resolves data store, Intercom, Oblenex adapter, AuthUI and session store in that order, so
    // the adapter's own dependencies are resolved before AuthUI is asked. An exception from any
    // provider aborts the remaining ones.
    return proxyProvidesLogout(
        module,
        dataStoreProvider.get(),
        intercomProvider.get(),
        oblenexAdapterProvider.get(),
        authUIProvider.get(),
        sessionStoreProvider.get());
  }

  public static LoginModule_ProvidesLogoutFactory create(
      LoginModule module,
      Provider<DataStore> dataStoreProvider,
      Provider<Intercom> intercomProvider,
      Provider<OblenexAdapter> oblenexAdapterProvider,
      Provider<AuthUI> authUIProvider,
      Provider<SessionStore> sessionStoreProvider) {
    return new LoginModule_ProvidesLogoutFactory(
        module,
        dataStoreProvider,
        intercomProvider,
        oblenexAdapterProvider,
        authUIProvider,
        sessionStoreProvider);
  }

  /**
   * Takes already resolved values, so a caller holding them can build a Logout without going
   * through providers.
   */
  public static Logout proxyProvidesLogout(
      LoginModule instance,
      DataStore dataStore,
      Intercom intercom,
      OblenexAdapter oblenexAdapter,
      AuthUI authUI,
      SessionStore sessionStore) {
    // Turns a null from the module into a NullPointerException with this message rather than
    // returning it.
    return Preconditions.checkNotNull(
        instance.providesLogout(
            dataStore, intercom, oblenexAdapter, authUI, sessionStore),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
