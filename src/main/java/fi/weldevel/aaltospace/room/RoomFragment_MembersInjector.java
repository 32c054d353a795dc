/*
 * Fills a RoomFragment's injected fields by pulling one instance from each Provider and assigning
 * it straight to the fragment's package-visible presenter and picasso fields. Each injectMembers
 * call asks both providers again. The presenter is set first and Picasso second. The static inject
 * helpers let each field be set on its own.
 */
package fi.weldevel.aaltospace.room;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RoomFragment_MembersInjector implements MembersInjector<RoomFragment> {
  private final Provider<RoomPresenter> presenterProvider;

  private final Provider<Picasso> picassoProvider;

  public RoomFragment_MembersInjector(
      Provider<RoomPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    this.presenterProvider = presenterProvider;
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<RoomFragment> create(
      Provider<RoomPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    return new RoomFragment_MembersInjector(presenterProvider, picassoProvider);
  }

  @Override
  public void injectMembers(RoomFragment instance) {
    injectPresenter(instance, presenterProvider.get());
    injectPicasso(instance, picassoProvider.get());
  }

  public static void injectPresenter(RoomFragment instance, RoomPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectPicasso(RoomFragment instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}
