/*
 * Supplies a PackageInfo to the Dagger graph, built by ApplicationModule.providesPackageManager
 * from a Context that contextProvider resolves. The constructor and create() only store their
 * arguments. Each get() resolves the context and calls the module method through the null-checking
 * proxy.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;
import android.content.pm.PackageInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesPackageManagerFactory implements Factory<PackageInfo> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvidesPackageManagerFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PackageInfo get() {
    return provideInstance(module, contextProvider);
  }

  public static PackageInfo provideInstance(ApplicationModule module,
      Provider<Context> contextProvider) {
    // Resolving the Context inside this call means each request for PackageInfo sees the
    // provider's current result.
    return proxyProvidesPackageManager(module, contextProvider.get());
  }

  public static ApplicationModule_ProvidesPackageManagerFactory create(ApplicationModule module,
      Provider<Context> contextProvider) {
    return new ApplicationModule_ProvidesPackageManagerFactory(module, contextProvider);
  }

  public static PackageInfo proxyProvidesPackageManager(ApplicationModule instance,
      Context context) {
    // checkNotNull turns a null PackageInfo from the module into a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(instance.providesPackageManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
