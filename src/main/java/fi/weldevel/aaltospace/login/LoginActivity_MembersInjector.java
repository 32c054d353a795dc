/*
 * Fills three fields of LoginActivity: the AppAuth authorization service, the login presenter and
 * the session store. injectMembers takes one value from each provider per call and passes it to
 * the matching static setter, which assigns the field directly. LoginActivity triggers this
 * through the component's inject call in injectDeps, which runs before super.onCreate so the
 * presenter field is set when createPresenter returns it.
 */
package fi.weldevel.aaltospace.login;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<AuthorizationService> authorizationServiceProvider;

  private final Provider<LoginPresenter> loginPresenterProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  public LoginActivity_MembersInjector(Provider<AuthorizationService> authorizationServiceProvider,
      Provider<LoginPresenter> loginPresenterProvider, Provider<SessionStore> sessionStoreProvider) {
    this.authorizationServiceProvider = authorizationServiceProvider;
    this.loginPresenterProvider = loginPresenterProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<AuthorizationService> authorizationServiceProvider,
      Provider<LoginPresenter> loginPresenterProvider, Provider<SessionStore> sessionStoreProvider) {
    return new LoginActivity_MembersInjector(authorizationServiceProvider, loginPresenterProvider, sessionStoreProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    // Every call replaces all three fields, so injecting again installs whatever the providers
    // return at that time.
    injectAuthorizationService(instance, authorizationServiceProvider.get());
    injectLoginPresenter(instance, loginPresenterProvider.get());
    injectSessionStore(instance, sessionStoreProvider.get());
  }

  public static void injectAuthorizationService(LoginActivity instance,
      AuthorizationService authorizationService) {
    instance.authorizationService = authorizationService;
  }

  public static void injectLoginPresenter(LoginActivity instance, LoginPresenter loginPresenter) {
    instance.loginPresenter = loginPresenter;
  }

  public static void injectSessionStore(LoginActivity instance, SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }
}
