/*
 * Supplies FirebaseAuth through ApplicationModule.providesFirebaseAuth. That method needs no
 * inputs, so get forwards through provideInstance and proxyProvidesFirebaseAuth without resolving
 * any provider.
 */
package fi.weldevel.aaltospace.di.modules;

import com.google.firebase.auth.FirebaseAuth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesFirebaseAuthFactory implements Factory<FirebaseAuth>{
  private final ApplicationModule module;

  public ApplicationModule_ProvidesFirebaseAuthFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public FirebaseAuth get() {
    return provideInstance(module);
  }

  public static FirebaseAuth provideInstance(ApplicationModule module) {
    return proxyProvidesFirebaseAuth(module);
  }

  public static ApplicationModule_ProvidesFirebaseAuthFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidesFirebaseAuthFactory(module);
  }

  public static FirebaseAuth proxyProvidesFirebaseAuth(ApplicationModule instance) {
    // If the module returned null, checkNotNull throws a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.providesFirebaseAuth(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
