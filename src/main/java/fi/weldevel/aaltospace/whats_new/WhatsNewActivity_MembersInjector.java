/*
 * Dagger members injector for WhatsNewActivity. injectMembers takes a SessionStore from the
 * provider on each call and writes it into the activity's sessionStore field. The static create
 * and injectSessionStore let generated components build the injector or set the field directly.
 */
package fi.weldevel.aaltospace.whats_new;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class WhatsNewActivity_MembersInjector implements MembersInjector<WhatsNewActivity> {
  private final Provider<SessionStore> sessionStoreProvider;

  public WhatsNewActivity_MembersInjector(Provider<SessionStore> sessionStoreProvider) {
    this.sessionStoreProvider = sessionStoreProvider;
  }

  public static MembersInjector<WhatsNewActivity> create(
      Provider<SessionStore> sessionStoreProvider) {
    return new WhatsNewActivity_MembersInjector(sessionStoreProvider);
  }

  @Override
  public void injectMembers(WhatsNewActivity instance) {
    injectSessionStore(instance, sessionStoreProvider.get());
  }

  public static void injectSessionStore(WhatsNewActivity instance, SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }
}
