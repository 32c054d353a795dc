/*
 * Dagger module for the main screen that holds one Context and builds an AuthorizationService, an
 * OblenexAdapterReal, a MainPresenter and a DataProviderKotlin, all marked @ActivityScope. The
 * adapter binding consumes the authorization service binding, and both the presenter and
 * DataProviderKotlin take the adapter, so requesting either of those first resolves the adapter
 * and its authorization service.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.DataProviderKotlin;
import fi.weldevel.aaltospace.MainPresenter;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.oblenex.OblenexAdapterReal;
import fi.weldevel.aaltospace.di.scopes.ActivityScope;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.utils.SyncPrefs;

import io.intercom.android.sdk.Intercom;

import net.openid.appauth.AuthorizationService;

/**
 * Offers the same AuthorizationService and OblenexAdapter bindings as LoginModule, but each is
 * built from this module's own context.
 */
@dagger.Module public class MainModule {

  /**
   * Passed to the authorization service, the adapter and the presenter; DataProviderKotlin is
   * built without it.
   */
  private final Context context;

  public MainModule(final Context context) {
    this.context = context;
  }

  @Provides @ActivityScope AuthorizationService providesAuthService() {
    return new AuthorizationService(context);
  }

  @Provides @ActivityScope OblenexAdapter providesOblenexService(
      final AuthorizationService service, final IRealService apiService,
      final SessionStore sessionStore, final SyncPrefs prefs) {
    return new OblenexAdapterReal(context, apiService, service, sessionStore, prefs);
  }

  /**
   * Takes a DataProvider, not the DataProviderKotlin bound below, so the presenter's data provider
   * comes from a separate binding.
   */
  @Provides @ActivityScope MainPresenter providesMainPresenter(
      SessionStore sessionStore, DataStore dataStore, IRealService apiService,
      Intercom intercom, DataProvider dataProvider, OblenexAdapter oblenexAdapter) {
    return new MainPresenter(context, sessionStore, dataStore, apiService, intercom, dataProvider, oblenexAdapter);
  }

  @Provides @ActivityScope DataProviderKotlin providesDataProviderKotlin(
  IRealService service, OblenexAdapter oblenexAdapter, SessionStore store) {
    return new DataProviderKotlin(service, oblenexAdapter, store);
  }
}
