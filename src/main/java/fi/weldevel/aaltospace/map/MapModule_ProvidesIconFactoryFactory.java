/*
 * Connects MapModule.providesIconFactory to Dagger's Factory interface. Each get() asks the
 * context provider for a context, passes it to the module and rejects a null result. Nothing is
 * cached here.
 */
package fi.weldevel.aaltospace.map;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.IconFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MapModule_ProvidesIconFactoryFactory implements Factory<IconFactory> {
  private final MapModule module;

  private final Provider<Context> contextProvider;

  public MapModule_ProvidesIconFactoryFactory(MapModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IconFactory get() {
    return provideInstance(module, contextProvider);
  }

  public static IconFactory provideInstance(MapModule module, Provider<Context> contextProvider) {
    // The context is requested again on every call, never stored in this factory.
    return proxyProvidesIconFactory(module, contextProvider.get());
  }

  public static MapModule_ProvidesIconFactoryFactory create(MapModule module, Provider<Context> contextProvider) {
    return new MapModule_ProvidesIconFactoryFactory(module, contextProvider);
  }

  public static IconFactory proxyProvidesIconFactory(MapModule instance, Context context) {
    // A null icon factory from the module ends in NullPointerException with this message.
    return Preconditions.checkNotNull(instance.providesIconFactory(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
