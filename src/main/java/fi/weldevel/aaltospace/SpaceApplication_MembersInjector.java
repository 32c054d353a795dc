/*
 * Fills the two injected SpaceApplication fields from providers. injectMembers takes one value
 * from each provider, crashlytics first and then the font config, and writes each into the
 * matching field. The static helpers assign the package-private fields directly, which is why this
 * class lives in the same package as SpaceApplication. SpaceApplication.onCreate relies on this
 * injection running before its font interceptor is set up.
 */
package fi.weldevel.aaltospace;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dagger.MembersInjector;

import io.github.inflationx.calligraphy3.CalligraphyConfig;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SpaceApplication_MembersInjector implements MembersInjector<SpaceApplication> {
  private final Provider<FirebaseCrashlytics> crashlyticsProvider;

  private final Provider<CalligraphyConfig> calligraphyConfigProvider;

  public SpaceApplication_MembersInjector(Provider<FirebaseCrashlytics> crashlyticsProvider,
      Provider<CalligraphyConfig> calligraphyConfigProvider) {
    this.crashlyticsProvider = crashlyticsProvider;
    this.calligraphyConfigProvider = calligraphyConfigProvider;
  }

  public static MembersInjector<SpaceApplication> create(
      Provider<FirebaseCrashlytics> crashlyticsProvider,
      Provider<CalligraphyConfig> calligraphyConfigProvider) {
    return new SpaceApplication_MembersInjector(crashlyticsProvider, calligraphyConfigProvider);
  }

  @Override
  public void injectMembers(SpaceApplication instance) {
    // Each call to injectMembers asks the providers again; whether the same instance comes back
    // depends on how the providers are scoped.
    injectCrashlytics(instance, crashlyticsProvider.get());
    injectCalligraphyConfig(instance, calligraphyConfigProvider.get());
  }

  public static void injectCrashlytics(SpaceApplication instance,
      FirebaseCrashlytics crashlytics) {
    instance.crashlytics = crashlytics;
  }

  public static void injectCalligraphyConfig(SpaceApplication instance,
      CalligraphyConfig calligraphyConfig) {
    instance.calligraphyConfig = calligraphyConfig;
  }
}
