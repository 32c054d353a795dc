/*
 * Writes SearchActivity's presenter, picasso and dataStore fields from three providers.
 * injectMembers takes one instance from each provider and assigns it straight to the field, which
 * is why those fields cannot be private. The static inject methods set a single field without
 * building an injector.
 */
package fi.weldevel.aaltospace.search;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Provider;

public final class SearchActivity_MembersInjector implements MembersInjector<SearchActivity> {
  private final Provider<SearchPresenter> presenterProvider;

  private final Provider<Picasso> picassoProvider;

  private final Provider<DataStore> dataStoreProvider;

  public SearchActivity_MembersInjector(
      Provider<SearchPresenter> presenterProvider,
      Provider<Picasso> picassoProvider,
      Provider<DataStore> dataStoreProvider) {
    this.presenterProvider = presenterProvider;
    this.picassoProvider = picassoProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  public static MembersInjector<SearchActivity> create(
      Provider<SearchPresenter> presenterProvider,
      Provider<Picasso> picassoProvider,
      Provider<DataStore> dataStoreProvider) {
    return new SearchActivity_MembersInjector(presenterProvider, picassoProvider, dataStoreProvider);
  }

  @Override
  public void injectMembers(SearchActivity instance) {
    // Presenter first, then Picasso, then DataStore; each get returns whatever the provider's
    // scope gives, possibly a new instance.
    injectPresenter(instance, presenterProvider.get());
    injectPicasso(instance, picassoProvider.get());
    injectDataStore(instance, dataStoreProvider.get());
  }

  public static void injectPresenter(SearchActivity instance, SearchPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectPicasso(SearchActivity instance, Picasso picasso) {
    instance.picasso = picasso;
  }

  public static void injectDataStore(SearchActivity instance, DataStore dataStore) {
    instance.dataStore = dataStore;
  }
}
