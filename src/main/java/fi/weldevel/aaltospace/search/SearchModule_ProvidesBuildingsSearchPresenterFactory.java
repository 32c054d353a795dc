/*
 * Produces a BuildingsSearchPresenter on each get by taking a context and a data provider from its
 * providers and calling the module's providesBuildingsSearchPresenter. The constructor and create
 * only store the inputs; nothing is cached, so every get returns what the module method returns, a
 * new instance in SearchModule.
 */
package fi.weldevel.aaltospace.search;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchPresenter;

import javax.inject.Provider;

public final class SearchModule_ProvidesBuildingsSearchPresenterFactory implements Factory<BuildingsSearchPresenter> {
  private final SearchModule module;

  private final Provider<Context> contextProvider;

  private final Provider<DataProvider> dataProvider;

  public SearchModule_ProvidesBuildingsSearchPresenterFactory(
      SearchModule module, Provider<Context> contextProvider, Provider<DataProvider> dataProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.dataProvider = dataProvider;
  }

  @Override
  public BuildingsSearchPresenter get() {
    return provideInstance(module, contextProvider, dataProvider);
  }

  public static BuildingsSearchPresenter provideInstance(
      SearchModule module, Provider<Context> contextProvider, Provider<DataProvider> dataProvider) {
    // Both providers are asked at call time, not when the factory is created.
    return proxyProvidesBuildingsSearchPresenter(module, contextProvider.get(), dataProvider.get());
  }

  public static SearchModule_ProvidesBuildingsSearchPresenterFactory create(
      SearchModule module, Provider<Context> contextProvider, Provider<DataProvider> dataProvider) {
    return new SearchModule_ProvidesBuildingsSearchPresenterFactory(module, contextProvider, dataProvider);
  }

  public static BuildingsSearchPresenter proxyProvidesBuildingsSearchPresenter(
      SearchModule instance, Context context, DataProvider dataProvider) {
    // A null from the module method raises NullPointerException with this message, since the
    // method is not marked Nullable.
    return Preconditions.checkNotNull(
        instance.providesBuildingsSearchPresenter(context, dataProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
