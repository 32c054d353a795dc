/*
 * Builds DataProvider for the graph from four dependencies: the application Context, IRealService,
 * SessionStore and FavoritesProvider. The constructor only stores the providers, and get resolves
 * all four at call time through provideInstance. proxyProvidesDataProvider then calls the module
 * and rejects a null result. Because the module method constructs a new DataProvider on each call,
 * each get yields a new object.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesDataProviderFactory
    implements Factory<DataProvider>{
  private final ApplicationModule module;

  /**
   * Supplies the qualified application Context.
   */
  private final Provider<Context> contextProvider;

  private final Provider<IRealService> serviceProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<FavoritesProvider> favoritesProvider;

  public ApplicationModule_ProvidesDataProviderFactory(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<IRealService> serviceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.serviceProvider = serviceProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.favoritesProvider = favoritesProvider;
  }

  @Override
  public DataProvider get() {
    return provideInstance(module, contextProvider, serviceProvider, sessionStoreProvider, favoritesProvider);
  }

  public static DataProvider provideInstance(ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<IRealService> serviceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    // The arguments follow the module method's order: context, service, sessionStore,
    // favoritesProvider. The module then passes sessionStore before service to DataProvider's
    // constructor, so change either order only in step with that signature.
    return proxyProvidesDataProvider(module, contextProvider.get(), serviceProvider.get(), sessionStoreProvider.get(), favoritesProvider.get());
  }

  public static ApplicationModule_ProvidesDataProviderFactory create(ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<IRealService> serviceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<FavoritesProvider> favoritesProvider) {
    return new ApplicationModule_ProvidesDataProviderFactory(module, contextProvider, serviceProvider, sessionStoreProvider, favoritesProvider);
  }

  public static DataProvider proxyProvidesDataProvider(ApplicationModule instance, Context context,
      IRealService service, SessionStore sessionStore, FavoritesProvider favoritesProvider) {
    // Throws a NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.providesDataProvider(context, service, sessionStore, favoritesProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
