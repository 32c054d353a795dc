/*
 * Injects a SessionStore into a StudentLoginActivity's sessionStore field. create wraps a
 * provider; each injectMembers call asks that provider for an instance and assigns it through
 * injectSessionStore, which can also be called directly with an existing instance.
 */
package fi.weldevel.aaltospace.login;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class StudentLoginActivity_MembersInjector implements MembersInjector<StudentLoginActivity> {
  private final Provider<SessionStore> sessionStoreProvider;

  public StudentLoginActivity_MembersInjector(Provider<SessionStore> sessionStoreProvider) {
    this.sessionStoreProvider = sessionStoreProvider;
  }

  public static MembersInjector<StudentLoginActivity> create(
      Provider<SessionStore> sessionStoreProvider) {
    return new StudentLoginActivity_MembersInjector(sessionStoreProvider);
  }

  @Override
  public void injectMembers(StudentLoginActivity instance) {
    // A fresh get() on every injection, so whether activities share one SessionStore depends on
    // the provider's binding scope.
    injectSessionStore(instance, sessionStoreProvider.get());
  }

  public static void injectSessionStore(StudentLoginActivity instance, SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }
}
