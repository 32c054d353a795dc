/*
 * Hands FeatureProvider instances to the dependency graph by calling
 * ApplicationModule.provideFeatureProvider. get resolves the Context from contextProvider on every
 * call and passes it through provideInstance to proxyProvideFeatureProvider. The factory keeps no
 * instance, so each get returns whatever the module method builds.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.utils.FeatureProvider;

import javax.inject.Provider;

public final class ApplicationModule_ProvideFeatureProviderFactory
    implements Factory<FeatureProvider>{
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideFeatureProviderFactory(
      ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FeatureProvider get() {
    return provideInstance(module, contextProvider);
  }

  public static FeatureProvider provideInstance(ApplicationModule module,
      Provider<Context> contextProvider) {
    return proxyProvideFeatureProvider(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideFeatureProviderFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideFeatureProviderFactory(module, contextProvider);
  }

  public static FeatureProvider proxyProvideFeatureProvider(ApplicationModule instance,
      Context context) {
    // Preconditions.checkNotNull throws a NullPointerException with this message if the module
    // returns null.
    return Preconditions.checkNotNull(
        instance.provideFeatureProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
