/*
 * Returns the AuthUI handle through ApplicationModule.providesAuthUI and takes no dependencies, so
 * get, provideInstance and proxyProvidesAuthUI simply forward to one another.
 */
package fi.weldevel.aaltospace.di.modules;

import com.firebase.ui.auth.AuthUI;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesAuthUIFactory implements Factory<AuthUI>{
  private final ApplicationModule module;

  public ApplicationModule_ProvidesAuthUIFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public AuthUI get() {
    return provideInstance(module);
  }

  public static AuthUI provideInstance(ApplicationModule module) {
    return proxyProvidesAuthUI(module);
  }

  public static ApplicationModule_ProvidesAuthUIFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidesAuthUIFactory(module);
  }

  public static AuthUI proxyProvidesAuthUI(ApplicationModule instance) {
    // Throws a NullPointerException with this message if the module hands back null.
    return Preconditions.checkNotNull(
        instance.providesAuthUI(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
