/*
 * Supplies a LocalBroadcastManager to the Dagger graph. get() resolves the Context provider and
 * passes the context to ApplicationModule.providesLocalBroadcastManager through the proxy method.
 * The static methods follow the same path for callers that hold a module and a provider, or an
 * already resolved Context.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesLocalBroadcastManagerFactory implements Factory<LocalBroadcastManager> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvidesLocalBroadcastManagerFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalBroadcastManager get() {
    return provideInstance(module, contextProvider);
  }

  public static LocalBroadcastManager provideInstance(ApplicationModule module,
      Provider<Context> contextProvider) {
    // The Context is fetched on each call rather than at construction, so the provider only has to
    // be usable by the time get() runs.
    return proxyProvidesLocalBroadcastManager(module, contextProvider.get());
  }

  public static ApplicationModule_ProvidesLocalBroadcastManagerFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvidesLocalBroadcastManagerFactory(module, contextProvider);
  }

  public static LocalBroadcastManager proxyProvidesLocalBroadcastManager(ApplicationModule instance,
      Context context) {
    // Throws a NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.providesLocalBroadcastManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
