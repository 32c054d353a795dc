/*
 * Supplies FloorsPresenter objects to the graph by calling FloorsModule.providesFloorsPresenter
 * with a resolved Context, DataProvider and SessionStore. The constructor and static create only
 * store the module and the three providers, so no provider is touched until get() runs. get()
 * hands them to provideInstance, which resolves each provider, and then to
 * proxyProvidesFloorsPresenter, which calls the module and rejects a null result. The factory
 * keeps no presenter, so each get() resolves all three providers again and asks the module anew.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.floors.FloorsPresenter;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class FloorsModule_ProvidesFloorsPresenterFactory implements Factory<FloorsPresenter> {
  /**
   * Its providesFloorsPresenter method does the actual building and is reached once per get().
   */
  private final FloorsModule module;

  private final Provider<Context> contextProvider;

  private final Provider<DataProvider> dataProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  public FloorsModule_ProvidesFloorsPresenterFactory(
      FloorsModule module,
      Provider<Context> contextProvider,
      Provider<DataProvider> dataProvider,
      Provider<SessionStore> sessionStoreProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.dataProvider = dataProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public FloorsPresenter get() {
    return provideInstance(module, contextProvider, dataProvider, sessionStoreProvider);
  }

  public static FloorsPresenter provideInstance(
      FloorsModule module,
      Provider<Context> contextProvider,
      Provider<DataProvider> dataProvider,
      Provider<SessionStore> sessionStoreProvider) {
    // Arguments are evaluated left to right, so the context is resolved first, then the data
    // provider, then the session store; if one provider throws, the later ones are not asked and
    // no presenter is built.
    return proxyProvidesFloorsPresenter(
        module,
        contextProvider.get(),
        dataProvider.get(),
        sessionStoreProvider.get());
  }

  public static FloorsModule_ProvidesFloorsPresenterFactory create(
      FloorsModule module,
      Provider<Context> contextProvider,
      Provider<DataProvider> dataProvider,
      Provider<SessionStore> sessionStoreProvider) {
    return new FloorsModule_ProvidesFloorsPresenterFactory(
        module, contextProvider, dataProvider, sessionStoreProvider);
  }

  public static FloorsPresenter proxyProvidesFloorsPresenter(
      FloorsModule instance,
      Context context,
      DataProvider dataProvider,
      SessionStore sessionStore) {
    // A null from the module becomes a NullPointerException carrying this message instead of being
    // handed to the caller.
    return Preconditions.checkNotNull(
        instance.providesFloorsPresenter(context, dataProvider, sessionStore),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
