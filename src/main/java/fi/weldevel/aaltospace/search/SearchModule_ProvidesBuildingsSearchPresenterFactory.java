package fi.weldevel.aaltospace.search;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.search.buildings.BuildingsSearchPresenter;

import javax.inject.Provider;

/**
 * Nothing is cached, so every get() returns a new BuildingsSearchPresenter from the module method.
 */
public final class SearchModule_ProvidesBuildingsSearchPresenterFactory implements Factory<BuildingsSearchPresenter> {
  private final SearchModule module;

  private final Provider<Context> contextProvider;

  public SearchModule_ProvidesBuildingsSearchPresenterFactory(
      SearchModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BuildingsSearchPresenter get() {
    return provideInstance(module, contextProvider);
  }

  public static BuildingsSearchPresenter provideInstance(
      SearchModule module, Provider<Context> contextProvider) {
    // The context is fetched from its provider on every call.
    return proxyProvidesBuildingsSearchPresenter(module, contextProvider.get());
  }

  public static SearchModule_ProvidesBuildingsSearchPresenterFactory create(
      SearchModule module, Provider<Context> contextProvider) {
    return new SearchModule_ProvidesBuildingsSearchPresenterFactory(module, contextProvider);
  }

  public static BuildingsSearchPresenter proxyProvidesBuildingsSearchPresenter(
      SearchModule instance, Context context) {
    // If the module method returns null, this throws NullPointerException with the given message
    // instead of passing the null on.
    return Preconditions.checkNotNull(
        instance.providesBuildingsSearchPresenter(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
