/*
 * Dagger members injector that fills the presenter and Picasso fields of a FloorsFragment from
 * providers. injectMembers asks each provider for a value on every call and assigns it directly to
 * the package-visible fields. The static inject methods set one field without going through the
 * providers.
 */
package fi.weldevel.aaltospace.floors;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FloorsFragment_MembersInjector implements MembersInjector<FloorsFragment> {
  private final Provider<FloorsPresenter> presenterProvider;

  private final Provider<Picasso> picassoProvider;

  public FloorsFragment_MembersInjector(
      Provider<FloorsPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    this.presenterProvider = presenterProvider;
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<FloorsFragment> create(
      Provider<FloorsPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    return new FloorsFragment_MembersInjector(presenterProvider, picassoProvider);
  }

  @Override
  public void injectMembers(FloorsFragment instance) {
    injectPresenter(instance, presenterProvider.get());
    injectPicasso(instance, picassoProvider.get());
  }

  public static void injectPresenter(FloorsFragment instance, FloorsPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectPicasso(FloorsFragment instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}
