/*
 * Supplies a FirebaseCrashlytics instance to the Dagger graph by calling
 * ApplicationModule.providesPlainCrashlytics. The factory keeps only the module. get(),
 * provideInstance and the proxy method form one chain that calls the module on each request.
 */
package fi.weldevel.aaltospace.di.modules;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesPlainCrashlyticsFactory implements Factory<FirebaseCrashlytics> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesPlainCrashlyticsFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public FirebaseCrashlytics get() {
    return provideInstance(module);
  }

  public static FirebaseCrashlytics provideInstance(ApplicationModule module) {
    return proxyProvidesPlainCrashlytics(module);
  }

  public static ApplicationModule_ProvidesPlainCrashlyticsFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidesPlainCrashlyticsFactory(module);
  }

  public static FirebaseCrashlytics proxyProvidesPlainCrashlytics(ApplicationModule instance) {
    // If providesPlainCrashlytics returns null, checkNotNull throws a NullPointerException with
    // this message rather than letting null be injected.
    return Preconditions.checkNotNull(instance.providesPlainCrashlytics(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
