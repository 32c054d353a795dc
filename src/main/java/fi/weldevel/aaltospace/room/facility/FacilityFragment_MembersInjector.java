/*
 * Supplies a FacilityFragment with its Picasso instance: injectMembers takes a value from the
 * stored provider on each call, and injectPicasso writes it straight into the fragment's picasso
 * field, which therefore cannot be private.
 */
package fi.weldevel.aaltospace.room.facility;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FacilityFragment_MembersInjector implements MembersInjector<FacilityFragment> {
  private final Provider<Picasso> picassoProvider;

  public FacilityFragment_MembersInjector(Provider<Picasso> picassoProvider) {
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<FacilityFragment> create(Provider<Picasso> picassoProvider) {
    return new FacilityFragment_MembersInjector(picassoProvider);
  }

  @Override
  public void injectMembers(FacilityFragment instance) {
    injectPicasso(instance, picassoProvider.get());
  }

  public static void injectPicasso(FacilityFragment instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}
