/*
 * Fills the activity's presenter and Picasso fields, taking each value from its provider on every
 * injection, presenter first. The static inject methods write the fields directly, so those fields
 * cannot be private.
 */
package fi.weldevel.aaltospace.search.buildings;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BuildingsSearchActivity_MembersInjector implements MembersInjector<BuildingsSearchActivity> {
  private final Provider<BuildingsSearchPresenter> presenterProvider;

  private final Provider<Picasso> picassoProvider;

  public BuildingsSearchActivity_MembersInjector(
      Provider<BuildingsSearchPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    this.presenterProvider = presenterProvider;
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<BuildingsSearchActivity> create(
      Provider<BuildingsSearchPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    return new BuildingsSearchActivity_MembersInjector(presenterProvider, picassoProvider);
  }

  @Override
  public void injectMembers(BuildingsSearchActivity instance) {
    // Each injectMembers call asks the providers again; nothing is kept between calls.
    injectPresenter(instance, presenterProvider.get());
    injectPicasso(instance, picassoProvider.get());
  }

  public static void injectPresenter(
      BuildingsSearchActivity instance, BuildingsSearchPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectPicasso(
      BuildingsSearchActivity instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}
