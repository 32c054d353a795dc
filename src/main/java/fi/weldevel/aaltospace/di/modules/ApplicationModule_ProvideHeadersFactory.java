/*
 * Hands HeaderProvider instances to the graph by calling ApplicationModule.provideHeaders with a
 * SessionStore. get fetches the store from storeProvider at call time, not at construction. The
 * static create and provideInstance let callers build or invoke the factory without holding one.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.api.HeaderProvider;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class ApplicationModule_ProvideHeadersFactory
    implements Factory<HeaderProvider>{
  private final ApplicationModule module;

  private final Provider<SessionStore> storeProvider;

  public ApplicationModule_ProvideHeadersFactory(
      ApplicationModule module,
      Provider<SessionStore> storeProvider) {
    this.module = module;
    this.storeProvider = storeProvider;
  }

  @Override
  public HeaderProvider get() {
    return provideInstance(module, storeProvider);
  }

  public static HeaderProvider provideInstance(ApplicationModule module,
      Provider<SessionStore> storeProvider) {
    return proxyProvideHeaders(module, storeProvider.get());
  }

  public static ApplicationModule_ProvideHeadersFactory create(ApplicationModule module,
      Provider<SessionStore> storeProvider) {
    return new ApplicationModule_ProvideHeadersFactory(module, storeProvider);
  }

  public static HeaderProvider proxyProvideHeaders(ApplicationModule instance,
      SessionStore store) {
    // A null from the module method is turned into a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideHeaders(store), "Cannot return null from a non-@Nullable @Provides method");
  }
}
