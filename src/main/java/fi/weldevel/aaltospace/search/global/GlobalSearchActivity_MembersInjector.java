/*
 * Dagger members injector that sets the factory field of a GlobalSearchActivity; injectMembers
 * takes a value from the provider on each call and passes it to the static injectFactory, which
 * writes the package-visible field directly.
 */
package fi.weldevel.aaltospace.search.global;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GlobalSearchActivity_MembersInjector implements MembersInjector<GlobalSearchActivity> {
  private final Provider<GlobalSearchViewModelFactory> factoryProvider;

  public GlobalSearchActivity_MembersInjector(
      Provider<GlobalSearchViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<GlobalSearchActivity> create(
      Provider<GlobalSearchViewModelFactory> factoryProvider) {
    return new GlobalSearchActivity_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(GlobalSearchActivity instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(GlobalSearchActivity instance,
      GlobalSearchViewModelFactory factory) {
    instance.factory = factory;
  }
}
