/*
 * Supplies an Intercom instance to the Dagger graph by calling ApplicationModule.providesIntercom,
 * which takes no other dependencies. get() and provideInstance both go through the proxy method,
 * so each call asks the module again.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.intercom.android.sdk.Intercom;

public final class ApplicationModule_ProvidesIntercomFactory implements Factory<Intercom> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesIntercomFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Intercom get() {
    return provideInstance(module);
  }

  public static Intercom provideInstance(ApplicationModule module) {
    return proxyProvidesIntercom(module);
  }

  public static ApplicationModule_ProvidesIntercomFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidesIntercomFactory(module);
  }

  public static Intercom proxyProvidesIntercom(ApplicationModule instance) {
    // A null from providesIntercom raises a NullPointerException carrying this message instead of
    // being injected.
    return Preconditions.checkNotNull(instance.providesIntercom(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
