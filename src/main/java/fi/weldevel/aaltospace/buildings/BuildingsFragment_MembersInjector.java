/*
 * Sets a BuildingsFragment's picasso, sessionStore and dataProvider fields from three providers.
 * injectMembers fetches each value through its provider at call time, in that order. It hands each
 * value to a static setter that assigns the field directly, so those fields cannot be private.
 */
package fi.weldevel.aaltospace.buildings;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class BuildingsFragment_MembersInjector implements MembersInjector<BuildingsFragment> {
  private final Provider<Picasso> picassoProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<DataProvider> dataProvider;

  /**
   * Holds the providers rather than values, so nothing is obtained until injectMembers runs.
   */
  public BuildingsFragment_MembersInjector(
      Provider<Picasso> picassoProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<DataProvider> dataProvider) {
    this.picassoProvider = picassoProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<BuildingsFragment> create(
      Provider<Picasso> picassoProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<DataProvider> dataProvider) {
    return new BuildingsFragment_MembersInjector(picassoProvider, sessionStoreProvider, dataProvider);
  }

  @Override
  public void injectMembers(BuildingsFragment instance) {
    injectPicasso(instance, picassoProvider.get());
    injectSessionStore(instance, sessionStoreProvider.get());
    injectDataProvider(instance, dataProvider.get());
  }

  /**
   * Static, so a value obtained elsewhere can be assigned without an injector instance.
   */
  public static void injectPicasso(BuildingsFragment instance, Picasso picasso) {
    instance.picasso = picasso;
  }

  public static void injectSessionStore(BuildingsFragment instance, SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }

  public static void injectDataProvider(BuildingsFragment instance, DataProvider dataProvider) {
    instance.dataProvider = dataProvider;
  }
}
