/*
 * Supplies a RoomReservationDatabase to the Dagger graph. get() resolves the Context provider and
 * passes the context to ApplicationModule.providesReservationDatabase through the proxy method.
 * The factory itself keeps no database, so whether one database is shared depends on the module
 * and on how the graph scopes this binding.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.db.RoomReservationDatabase;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesReservationDatabaseFactory implements Factory<RoomReservationDatabase> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvidesReservationDatabaseFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RoomReservationDatabase get() {
    return provideInstance(module, contextProvider);
  }

  public static RoomReservationDatabase provideInstance(ApplicationModule module,
      Provider<Context> contextProvider) {
    // The Context is resolved on each call and passed straight to the module method.
    return proxyProvidesReservationDatabase(module, contextProvider.get());
  }

  public static ApplicationModule_ProvidesReservationDatabaseFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvidesReservationDatabaseFactory(module, contextProvider);
  }

  public static RoomReservationDatabase proxyProvidesReservationDatabase(
      ApplicationModule instance, Context context) {
    // A null database from the module raises a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.providesReservationDatabase(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
