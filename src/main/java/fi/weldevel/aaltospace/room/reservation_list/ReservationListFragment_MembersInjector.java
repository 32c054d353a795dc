/*
 * Fills ReservationListFragment's injected fields: injectMembers pulls one instance from the
 * presenter provider and one from the Picasso provider and writes each straight into the
 * fragment's package-visible fields. The static inject methods let a component set a single field
 * without building an injector, and create is the factory used to build one.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReservationListFragment_MembersInjector implements MembersInjector<ReservationListFragment> {
  private final Provider<ReservationListPresenter> presenterProvider;

  private final Provider<Picasso> picassoProvider;

  public ReservationListFragment_MembersInjector(Provider<ReservationListPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    this.presenterProvider = presenterProvider;
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<ReservationListFragment> create(Provider<ReservationListPresenter> presenterProvider, Provider<Picasso> picassoProvider) {
    return new ReservationListFragment_MembersInjector(presenterProvider, picassoProvider);
  }

  @Override
  public void injectMembers(ReservationListFragment instance) {
    // Each call asks the providers again; whether the same instances come back depends on the
    // scope behind each provider.
    injectPresenter(instance, presenterProvider.get());
    injectPicasso(instance, picassoProvider.get());
  }

  public static void injectPresenter(ReservationListFragment instance, ReservationListPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectPicasso(ReservationListFragment instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}
