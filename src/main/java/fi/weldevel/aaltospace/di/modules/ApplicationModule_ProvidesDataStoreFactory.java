/*
 * Supplies DataStore by passing a SessionStore, fetched from sessionStoreProvider on each get, to
 * ApplicationModule.providesDataStore. No instance is kept here. The static create and
 * provideInstance let other code build the factory or resolve a value without holding one.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesDataStoreFactory implements Factory<DataStore>{
  private final ApplicationModule module;

  private final Provider<SessionStore> sessionStoreProvider;

  public ApplicationModule_ProvidesDataStoreFactory(
      ApplicationModule module,
      Provider<SessionStore> sessionStoreProvider) {
    this.module = module;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public DataStore get() {
    return provideInstance(module, sessionStoreProvider);
  }

  public static DataStore provideInstance(ApplicationModule module,
      Provider<SessionStore> sessionStoreProvider) {
    return proxyProvidesDataStore(module, sessionStoreProvider.get());
  }

  public static ApplicationModule_ProvidesDataStoreFactory create(ApplicationModule module,
      Provider<SessionStore> sessionStoreProvider) {
    return new ApplicationModule_ProvidesDataStoreFactory(module, sessionStoreProvider);
  }

  public static DataStore proxyProvidesDataStore(ApplicationModule instance,
      SessionStore sessionStore) {
    // A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.providesDataStore(sessionStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
