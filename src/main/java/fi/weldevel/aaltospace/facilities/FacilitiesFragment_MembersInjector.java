/*
 * Fills FacilitiesFragment's presenter and picasso fields from providers. injectMembers takes a
 * value from each provider and assigns it directly to the field, so those fields must not be
 * private.
 */
package fi.weldevel.aaltospace.facilities;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FacilitiesFragment_MembersInjector implements MembersInjector<FacilitiesFragment> {
  private final Provider<FacilitiesPresenter> presenterProvider;

  private final Provider<Picasso> picassoProvider;

  public FacilitiesFragment_MembersInjector(Provider<FacilitiesPresenter> presenterProvider,
      Provider<Picasso> picassoProvider) {
    this.presenterProvider = presenterProvider;
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<FacilitiesFragment> create(
      Provider<FacilitiesPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    return new FacilitiesFragment_MembersInjector(presenterProvider, picassoProvider);
  }

  @Override
  public void injectMembers(FacilitiesFragment instance) {
    // The presenter is assigned before picasso; whether each get returns a new instance depends on
    // the provider behind it.
    injectPresenter(instance, presenterProvider.get());
    injectPicasso(instance, picassoProvider.get());
  }

  public static void injectPresenter(FacilitiesFragment instance,
      FacilitiesPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectPicasso(FacilitiesFragment instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}
