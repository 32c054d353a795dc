/*
 * Builds FacilitiesPresenter instances for the injection graph by pulling each dependency from its
 * provider and calling FacilitiesModule.providesFacilitiesPresenter. get delegates to
 * provideInstance, which resolves the providers and then calls proxyProvidesFacilitiesPresenter,
 * which rejects a null result. create and the constructor only store the module and providers, and
 * nothing is resolved until get is called.
 */
package fi.weldevel.aaltospace.facilities;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class FacilitiesModule_ProvidesFacilitiesPresenterFactory implements Factory<FacilitiesPresenter> {
  /**
   * The module holds the floor and building, so each factory is tied to one fragment's selection.
   */
  private final FacilitiesModule module;

  private final Provider<Context> contextProvider;

  private final Provider<DataProvider> dataProvider;

  private final Provider<DataStore> storeProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  public FacilitiesModule_ProvidesFacilitiesPresenterFactory(FacilitiesModule module,
      Provider<Context> contextProvider, Provider<DataProvider> dataProvider,
      Provider<DataStore> storeProvider, Provider<SessionStore> sessionStoreProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.dataProvider = dataProvider;
    this.storeProvider = storeProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public FacilitiesPresenter get() {
    return provideInstance(module, contextProvider, dataProvider, storeProvider, sessionStoreProvider);
  }

  /**
   * Static, so code that already holds the providers can build a presenter without a factory
   * instance. It resolves the context, data provider, store and session store in that order.
   */
  public static FacilitiesPresenter provideInstance(
      FacilitiesModule module,
      Provider<Context> contextProvider,
      Provider<DataProvider> dataProvider,
      Provider<DataStore> storeProvider,
      Provider<SessionStore> sessionStoreProvider) {
    return proxyProvidesFacilitiesPresenter(module, contextProvider.get(), dataProvider.get(), storeProvider.get(), sessionStoreProvider.get());
  }

  public static FacilitiesModule_ProvidesFacilitiesPresenterFactory create(
      FacilitiesModule module, Provider<Context> contextProvider,
      Provider<DataProvider> dataProvider, Provider<DataStore> storeProvider,
      Provider<SessionStore> sessionStoreProvider) {
    return new FacilitiesModule_ProvidesFacilitiesPresenterFactory(module, contextProvider, dataProvider, storeProvider, sessionStoreProvider);
  }

  public static FacilitiesPresenter proxyProvidesFacilitiesPresenter(FacilitiesModule instance,
      Context context, DataProvider dataProvider, DataStore store, SessionStore sessionStore) {
    // Throws NullPointerException with this message if the module method returns null, because
    // that method is not marked Nullable.
    return Preconditions.checkNotNull(instance.providesFacilitiesPresenter(context, dataProvider, store, sessionStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
