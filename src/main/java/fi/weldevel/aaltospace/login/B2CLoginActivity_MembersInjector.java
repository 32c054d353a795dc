/*
 * Supplies B2CLoginActivity with its SessionStore. injectMembers takes one store from the provider
 * on each call and assigns it through injectSessionStore, which writes the field directly and can
 * also be called on its own.
 */
package fi.weldevel.aaltospace.login;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class B2CLoginActivity_MembersInjector implements MembersInjector<B2CLoginActivity> {
  private final Provider<SessionStore> sessionStoreProvider;

  public B2CLoginActivity_MembersInjector(Provider<SessionStore> sessionStoreProvider) {
    this.sessionStoreProvider = sessionStoreProvider;
  }

  public static MembersInjector<B2CLoginActivity> create(Provider<SessionStore> sessionStoreProvider) {
    return new B2CLoginActivity_MembersInjector(sessionStoreProvider);
  }

  @Override
  public void injectMembers(B2CLoginActivity instance) {
    injectSessionStore(instance, sessionStoreProvider.get());
  }

  public static void injectSessionStore(B2CLoginActivity instance, SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }
}
