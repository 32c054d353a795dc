/*
 * Dagger module that builds login-side objects around the one Context given to its constructor: an
 * AppAuth AuthorizationService, an OblenexAdapterReal combining that service with the API service,
 * session store and sync prefs, a LoginPresenter, and a Logout. Dagger fills each @Provides
 * method's parameters from the graph, so the adapter depends on the authorization service binding
 * and Logout depends on the adapter binding. Requesting a Logout can therefore pull in the whole
 * adapter chain.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.firebase.ui.auth.AuthUI;

import dagger.Provides;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.oblenex.OblenexAdapterReal;
import fi.weldevel.aaltospace.di.scopes.ActivityScope;
import fi.weldevel.aaltospace.login.LoginPresenter;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.PhoneNumberFactory;
import fi.weldevel.aaltospace.utils.Logout;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.utils.SyncPrefs;

import io.intercom.android.sdk.Intercom;

import net.openid.appauth.AuthorizationService;

@dagger.Module public class LoginModule {

  /**
   * Passed unchanged into every object this module constructs.
   */
  private final Context context;

  public LoginModule(final Context context) {
    this.context = context;
  }

  @Provides @ActivityScope OblenexAdapter providesOblenexService(
      final AuthorizationService service, final IRealService apiService,
      final SessionStore sessionStore, final SyncPrefs prefs) {
    // OblenexAdapterReal takes the API service before the authorization service, the reverse of
    // this method's parameter order.
    return new OblenexAdapterReal(context, apiService, service, sessionStore, prefs);
  }

  @Provides @ActivityScope AuthorizationService providesAuthService() {
    return new AuthorizationService(context);
  }

  @Provides @ActivityScope LoginPresenter providesLoginPresenter(
      IRealService apiService, SessionStore sessionStore,
      Intercom intercom, PackageInfo packageInfo, Logout logout, PhoneNumberFactory phoneNumberFactory) {
    return new LoginPresenter(context, apiService, sessionStore, intercom, packageInfo, logout, phoneNumberFactory);
  }

  @Provides Logout providesLogout(
      DataStore dataStore,
      Intercom intercom,
      OblenexAdapter oblenexAdapter,
      AuthUI authUI,
      SessionStore sessionStore) {
    return new Logout(context, dataStore, intercom, oblenexAdapter, authUI, sessionStore);
  }
}
