/*
 * Sets the factory field of a FavoritesFragment from a Provider. injectMembers reads the provider
 * once per call and hands the value to injectFactory. That setter writes the field directly, so
 * the field must be visible within this package.
 */
package fi.weldevel.aaltospace.favorites;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FavoritesFragment_MembersInjector implements MembersInjector<FavoritesFragment> {
  private final Provider<FavoritesViewModelFactory> factoryProvider;

  public FavoritesFragment_MembersInjector(Provider<FavoritesViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<FavoritesFragment> create(
      Provider<FavoritesViewModelFactory> factoryProvider) {
    return new FavoritesFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(FavoritesFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(FavoritesFragment instance,
      FavoritesViewModelFactory factory) {
    instance.factory = factory;
  }
}
