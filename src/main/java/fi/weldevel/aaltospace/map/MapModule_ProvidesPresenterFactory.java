/*
 * Holds the module and four providers. get() takes one value from each provider and passes all
 * four to MapModule.providesPresenter, then rejects a null presenter.
 */
package fi.weldevel.aaltospace.map;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.FeatureProvider;

import javax.inject.Provider;

/**
 * Supplies FenrelioMapPresenter through MapModule. This class caches nothing, so every get()
 * builds a new presenter. Sharing one instance per component has to come from whatever holds this
 * factory.
 */
public final class MapModule_ProvidesPresenterFactory implements Factory<FenrelioMapPresenter> {
  /**
   * The module whose providesPresenter method actually builds the presenter.
   */
  private final MapModule module;

  private final Provider<Context> contextProvider;

  private final Provider<DataStore> storeProvider;

  private final Provider<FeatureProvider> featureProvider;

  /**
   * Supplies the DataProvider argument. The name differs from the others only because the type
   * itself is called DataProvider.
   */
  private final Provider<DataProvider> providerProvider;

  public MapModule_ProvidesPresenterFactory(MapModule module, Provider<Context> contextProvider,
      Provider<DataStore> storeProvider, Provider<FeatureProvider> featureProvider,
      Provider<DataProvider> providerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.featureProvider = featureProvider;
    this.providerProvider = providerProvider;
  }

  @Override
  public FenrelioMapPresenter get() {
    // Passes the stored fields to the static path, so get() and provideInstance always build
    // presenters the same way.
    return provideInstance(module, contextProvider, storeProvider, featureProvider, providerProvider);
  }

  public static FenrelioMapPresenter provideInstance(MapModule module,
      Provider<Context> contextProvider, Provider<DataStore> storeProvider,
      Provider<FeatureProvider> featureProvider, Provider<DataProvider> providerProvider) {
    // Java evaluates arguments left to right, so the providers are called in order: context,
    // store, feature provider, data provider. If one throws, the later ones are never called and
    // no presenter is built.
    return proxyProvidesPresenter(module, contextProvider.get(), storeProvider.get(), featureProvider.get(), providerProvider.get());
  }

  public static MapModule_ProvidesPresenterFactory create(MapModule module,
      Provider<Context> contextProvider, Provider<DataStore> storeProvider,
      Provider<FeatureProvider> featureProvider, Provider<DataProvider> providerProvider) {
    // Same as calling the constructor. Nothing is checked or resolved until get().
    return new MapModule_ProvidesPresenterFactory(module, contextProvider, storeProvider, featureProvider, providerProvider);
  }

  public static FenrelioMapPresenter proxyProvidesPresenter(MapModule instance, Context context,
      DataStore data, FeatureProvider featureProvider, DataProvider dataProvider) {
    // Throws NullPointerException with this message if the module returns null, so callers never
    // receive a null presenter.
    return Preconditions.checkNotNull(instance.providesPresenter(context, data, featureProvider, dataProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
