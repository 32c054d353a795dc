/*
 * Supplies AuthorizationService objects from MainModule: get() goes through provideInstance to
 * proxyProvidesAuthService, which calls the module's providesAuthService with no other inputs and
 * turns a null result into a NullPointerException. The factory keeps no instance, so each get()
 * calls the module again.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import net.openid.appauth.AuthorizationService;

public final class MainModule_ProvidesAuthServiceFactory
    implements Factory<AuthorizationService> {
  private final MainModule module;

  public MainModule_ProvidesAuthServiceFactory(MainModule module) {
    this.module = module;
  }

  @Override
  public AuthorizationService get() {
    return provideInstance(module);
  }

  public static AuthorizationService provideInstance(MainModule module) {
    return proxyProvidesAuthService(module);
  }

  public static MainModule_ProvidesAuthServiceFactory create(
      MainModule module) {
    return new MainModule_ProvidesAuthServiceFactory(module);
  }

  public static AuthorizationService proxyProvidesAuthService(
      MainModule instance) {
    return Preconditions.checkNotNull(
        instance.providesAuthService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
