/*
 * Supplies a SyncPrefs to the Dagger graph, made by ApplicationModule.providesSyncPrefs from a
 * SharedPreferences instance. The factory stores the module and the preferences provider. Each
 * get() resolves the preferences and calls the module through the null-checking proxy.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.utils.SyncPrefs;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesSyncPrefsFactory implements Factory<SyncPrefs> {
  private final ApplicationModule module;

  private final Provider<SharedPreferences> prefsProvider;

  public ApplicationModule_ProvidesSyncPrefsFactory(ApplicationModule module,
      Provider<SharedPreferences> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SyncPrefs get() {
    return provideInstance(module, prefsProvider);
  }

  public static SyncPrefs provideInstance(ApplicationModule module,
      Provider<SharedPreferences> prefsProvider) {
    // The preferences provider is asked on each call, so SyncPrefs is built from whatever that
    // provider returns at that moment.
    return proxyProvidesSyncPrefs(module, prefsProvider.get());
  }

  public static ApplicationModule_ProvidesSyncPrefsFactory create(ApplicationModule module,
      Provider<SharedPreferences> prefsProvider) {
    return new ApplicationModule_ProvidesSyncPrefsFactory(module, prefsProvider);
  }

  public static SyncPrefs proxyProvidesSyncPrefs(ApplicationModule instance,
      SharedPreferences prefs) {
    // checkNotNull throws a NullPointerException with this message if providesSyncPrefs returns
    // null.
    return Preconditions.checkNotNull(instance.providesSyncPrefs(prefs), "Cannot return null from a non-@Nullable @Provides method");
  }
}
