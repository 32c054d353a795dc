/*
 * Supplies FindSpaceViewModelFactory from a DataProvider and a SessionStore, both resolved from
 * their providers when get runs. get hands the providers to provideInstance, which calls get on
 * each one. It passes the values to proxyProvidesFindSpaceViewModelFactory, which calls the module
 * and checks for null.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.find_space.FindSpaceViewModelFactory;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesFindSpaceViewModelFactoryFactory
    implements Factory<FindSpaceViewModelFactory>{
  private final ApplicationModule module;

  /**
   * Provider of the DataProvider that the view-model factory receives.
   */
  private final Provider<DataProvider> providerProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  public ApplicationModule_ProvidesFindSpaceViewModelFactoryFactory(
      ApplicationModule module,
      Provider<DataProvider> providerProvider,
      Provider<SessionStore> sessionStoreProvider) {
    this.module = module;
    this.providerProvider = providerProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public FindSpaceViewModelFactory get() {
    return provideInstance(module, providerProvider, sessionStoreProvider);
  }

  public static FindSpaceViewModelFactory provideInstance(ApplicationModule module,
      Provider<DataProvider> providerProvider,
      Provider<SessionStore> sessionStoreProvider) {
    // DataProvider is resolved first and SessionStore second, matching the parameter order of the
    // module method.
    return proxyProvidesFindSpaceViewModelFactory(module, providerProvider.get(), sessionStoreProvider.get());
  }

  public static ApplicationModule_ProvidesFindSpaceViewModelFactoryFactory create(
      ApplicationModule module, Provider<DataProvider> providerProvider,
      Provider<SessionStore> sessionStoreProvider) {
    return new ApplicationModule_ProvidesFindSpaceViewModelFactoryFactory(module, providerProvider, sessionStoreProvider);
  }

  public static FindSpaceViewModelFactory proxyProvidesFindSpaceViewModelFactory(
      ApplicationModule instance, DataProvider provider, SessionStore sessionStore) {
    // Throws a NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.providesFindSpaceViewModelFactory(provider, sessionStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
