/*
 * Fills the map fragment's presenter, icon factory and Picasso fields from three providers that
 * are fixed when the injector is built. injectMembers takes one value from each provider per call
 * and hands it to a static setter. The setters can also be called on their own to set a single
 * field.
 */
package fi.weldevel.aaltospace.map;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FenrelioMapFragment_MembersInjector implements MembersInjector<FenrelioMapFragment> {
  private final Provider<FenrelioMapPresenter> presenterProvider;

  private final Provider<IconFactory> iconFactoryProvider;

  private final Provider<Picasso> picassoProvider;

  public FenrelioMapFragment_MembersInjector(Provider<FenrelioMapPresenter> presenterProvider,
      Provider<IconFactory> iconFactoryProvider, Provider<Picasso> picassoProvider) {
    this.presenterProvider = presenterProvider;
    this.iconFactoryProvider = iconFactoryProvider;
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<FenrelioMapFragment> create(
      Provider<FenrelioMapPresenter> presenterProvider,
      Provider<IconFactory> iconFactoryProvider, Provider<Picasso> picassoProvider) {
    return new FenrelioMapFragment_MembersInjector(presenterProvider, iconFactoryProvider, picassoProvider);
  }

  @Override
  public void injectMembers(FenrelioMapFragment instance) {
    // Every call runs get() on all three providers in this order, so whether the fragment gets a
    // shared or a new presenter depends on the provider passed in.
    injectPresenter(instance, presenterProvider.get());
    injectIconFactory(instance, iconFactoryProvider.get());
    injectPicasso(instance, picassoProvider.get());
  }

  /**
   * Assigns the field directly, so the fragment's field has to be reachable from this package.
   */
  public static void injectPresenter(FenrelioMapFragment instance,
      FenrelioMapPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectIconFactory(FenrelioMapFragment instance, IconFactory iconFactory) {
    instance.iconFactory = iconFactory;
  }

  public static void injectPicasso(FenrelioMapFragment instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}
