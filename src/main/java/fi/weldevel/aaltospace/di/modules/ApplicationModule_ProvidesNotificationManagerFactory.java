/*
 * Supplies a NotificationManager to the Dagger graph by resolving a Context and passing it to
 * ApplicationModule.providesNotificationManager. create() only stores the module and provider.
 * Each get() resolves the context and asks the module again, with the proxy method rejecting a
 * null result.
 */
package fi.weldevel.aaltospace.di.modules;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesNotificationManagerFactory implements Factory<NotificationManager> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvidesNotificationManagerFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationManager get() {
    return provideInstance(module, contextProvider);
  }

  public static NotificationManager provideInstance(ApplicationModule module,
      Provider<Context> contextProvider) {
    // The Context provider is resolved here, on every call, not when the factory is built.
    return proxyProvidesNotificationManager(module, contextProvider.get());
  }

  public static ApplicationModule_ProvidesNotificationManagerFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvidesNotificationManagerFactory(module, contextProvider);
  }

  public static NotificationManager proxyProvidesNotificationManager(ApplicationModule instance,
      Context context) {
    // A null NotificationManager from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.providesNotificationManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
