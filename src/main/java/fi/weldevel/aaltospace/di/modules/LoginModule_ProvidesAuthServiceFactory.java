/*
 * Supplies AuthorizationService objects from LoginModule: get() goes through provideInstance to
 * proxyProvidesAuthService, which calls the module's providesAuthService with no other inputs and
 * turns a null result into a NullPointerException. The factory keeps no instance, so each get()
 * calls the module again.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import net.openid.appauth.AuthorizationService;

public final class LoginModule_ProvidesAuthServiceFactory
    implements Factory<AuthorizationService> {
  private final LoginModule module;

  public LoginModule_ProvidesAuthServiceFactory(LoginModule module) {
    this.module = module;
  }

  @Override
  public AuthorizationService get() {
    return provideInstance(module);
  }

  public static AuthorizationService provideInstance(LoginModule module) {
    return proxyProvidesAuthService(module);
  }

  public static LoginModule_ProvidesAuthServiceFactory create(
      LoginModule module) {
    return new LoginModule_ProvidesAuthServiceFactory(module);
  }

  public static AuthorizationService proxyProvidesAuthService(
      LoginModule instance) {
    return Preconditions.checkNotNull(
        instance.providesAuthService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
