/*
 * Supplies CalligraphyConfig by calling ApplicationModule.providesCalligraphyconfig. The module
 * builds a new config inside that method and this factory stores nothing, so each get produces a
 * fresh config object.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.github.inflationx.calligraphy3.CalligraphyConfig;

public final class ApplicationModule_ProvidesCalligraphyconfigFactory
    implements Factory<CalligraphyConfig>{
  private final ApplicationModule module;

  public ApplicationModule_ProvidesCalligraphyconfigFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public CalligraphyConfig get() {
    return provideInstance(module);
  }

  public static CalligraphyConfig provideInstance(ApplicationModule module) {
    return proxyProvidesCalligraphyconfig(module);
  }

  public static ApplicationModule_ProvidesCalligraphyconfigFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvidesCalligraphyconfigFactory(module);
  }

  public static CalligraphyConfig proxyProvidesCalligraphyconfig(ApplicationModule instance) {
    // A null config would fail here with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        instance.providesCalligraphyconfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
