/*
 * Supplies a PhoneNumberFactory to the Dagger graph through ApplicationModule.providesUserDetails,
 * which takes a SessionStore and a FirebaseAuth. create() only stores the module and both
 * providers. get() resolves the providers via provideInstance and passes the results to the proxy
 * method, which rejects a null result. The static methods let callers with a module, or with
 * already resolved dependencies, take the same path.
 */
package fi.weldevel.aaltospace.di.modules;

import com.google.firebase.auth.FirebaseAuth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.models.PhoneNumberFactory;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesUserDetailsFactory implements Factory<PhoneNumberFactory> {
  private final ApplicationModule module;

  private final Provider<SessionStore> storeProvider;

  /**
   * Resolves to the FirebaseAuth passed as the module method's second argument.
   */
  private final Provider<FirebaseAuth> firebaseAuthProvider;

  public ApplicationModule_ProvidesUserDetailsFactory(ApplicationModule module,
      Provider<SessionStore> storeProvider, Provider<FirebaseAuth> firebaseAuthProvider) {
    this.module = module;
    this.storeProvider = storeProvider;
    this.firebaseAuthProvider = firebaseAuthProvider;
  }

  @Override
  public PhoneNumberFactory get() {
    return provideInstance(module, storeProvider, firebaseAuthProvider);
  }

  public static PhoneNumberFactory provideInstance(ApplicationModule module,
      Provider<SessionStore> storeProvider, Provider<FirebaseAuth> firebaseAuthProvider) {
    // The store is resolved before FirebaseAuth because Java evaluates arguments left to right. A
    // failure in the store provider means FirebaseAuth is never requested.
    return proxyProvidesUserDetails(module, storeProvider.get(), firebaseAuthProvider.get());
  }

  public static ApplicationModule_ProvidesUserDetailsFactory create(ApplicationModule module,
      Provider<SessionStore> storeProvider, Provider<FirebaseAuth> firebaseAuthProvider) {
    return new ApplicationModule_ProvidesUserDetailsFactory(module, storeProvider, firebaseAuthProvider);
  }

  public static PhoneNumberFactory proxyProvidesUserDetails(ApplicationModule instance,
      SessionStore store, FirebaseAuth firebaseAuth) {
    // A null PhoneNumberFactory from the module raises a NullPointerException with this message
    // instead of being injected.
    return Preconditions.checkNotNull(instance.providesUserDetails(store, firebaseAuth), "Cannot return null from a non-@Nullable @Provides method");
  }
}
