/*
 * Builds a SearchPresenter for injection by taking a Context and a DataProvider from their
 * providers and passing them to SearchModule.providesLoginPresenter. The static methods run the
 * same construction without a factory instance. create only stores the module and the providers,
 * so nothing is resolved until get is called.
 */
package fi.weldevel.aaltospace.search;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;

import javax.inject.Provider;

public final class SearchModule_ProvidesLoginPresenterFactory implements Factory<SearchPresenter> {
  private final SearchModule module;

  private final Provider<Context> contextProvider;

  private final Provider<DataProvider> providerProvider;

  public SearchModule_ProvidesLoginPresenterFactory(
      SearchModule module,
      Provider<Context> contextProvider,
      Provider<DataProvider> providerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.providerProvider = providerProvider;
  }

  @Override
  public SearchPresenter get() {
    // Nothing is cached here: each call asks both providers for a value and invokes the module
    // method again.
    return provideInstance(module, contextProvider, providerProvider);
  }

  public static SearchPresenter provideInstance(
      SearchModule module,
      Provider<Context> contextProvider,
      Provider<DataProvider> providerProvider) {
    return proxyProvidesLoginPresenter(
        module, contextProvider.get(), providerProvider.get());
  }

  public static SearchModule_ProvidesLoginPresenterFactory create(
      SearchModule module,
      Provider<Context> contextProvider,
      Provider<DataProvider> providerProvider) {
    return new SearchModule_ProvidesLoginPresenterFactory(
        module, contextProvider, providerProvider);
  }

  public static SearchPresenter proxyProvidesLoginPresenter(
      SearchModule instance, Context context, DataProvider provider) {
    // If the module method returns null, this throws with the given message rather than handing
    // null to the caller.
    return Preconditions.checkNotNull(
        instance.providesLoginPresenter(context, provider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
