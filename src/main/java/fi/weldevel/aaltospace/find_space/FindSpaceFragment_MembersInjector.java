/*
 * Fills three fields of a FindSpaceFragment: the search results view model factory, the find space
 * view model factory and the Picasso image loader. The constructor and create only hold the three
 * Providers. injectMembers reads each provider when it is called and passes the values to the
 * matching static setters, which assign package-visible fields directly.
 */
package fi.weldevel.aaltospace.find_space;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FindSpaceFragment_MembersInjector implements MembersInjector<FindSpaceFragment> {
  private final Provider<SearchResultsViewModelFactory> factoryProvider;

  private final Provider<FindSpaceViewModelFactory> findSpaceViewModelFactoryProvider;

  private final Provider<Picasso> picassoProvider;

  public FindSpaceFragment_MembersInjector(
      Provider<SearchResultsViewModelFactory> factoryProvider,
      Provider<FindSpaceViewModelFactory> findSpaceViewModelFactoryProvider,
      Provider<Picasso> picassoProvider) {
    this.factoryProvider = factoryProvider;
    this.findSpaceViewModelFactoryProvider = findSpaceViewModelFactoryProvider;
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<FindSpaceFragment> create(
      Provider<SearchResultsViewModelFactory> factoryProvider,
      Provider<FindSpaceViewModelFactory> findSpaceViewModelFactoryProvider,
      Provider<Picasso> picassoProvider) {
    return new FindSpaceFragment_MembersInjector(
        factoryProvider, findSpaceViewModelFactoryProvider, picassoProvider);
  }

  @Override
  public void injectMembers(FindSpaceFragment instance) {
    // Fields are set in this fixed order with one get per provider, so injecting the same fragment
    // twice calls every provider again.
    injectFactory(instance, factoryProvider.get());
    injectFindSpaceViewModelFactory(instance, findSpaceViewModelFactoryProvider.get());
    injectPicasso(instance, picassoProvider.get());
  }

  public static void injectFactory(
      FindSpaceFragment instance, SearchResultsViewModelFactory factory) {
    instance.factory = factory;
  }

  public static void injectFindSpaceViewModelFactory(
      FindSpaceFragment instance, FindSpaceViewModelFactory findSpaceViewModelFactory) {
    instance.findSpaceViewModelFactory = findSpaceViewModelFactory;
  }

  public static void injectPicasso(FindSpaceFragment instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}
