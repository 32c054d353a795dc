/*
 * Supplies a SessionStore to the Dagger graph, built by ApplicationModule.providesSessionStore
 * from SharedPreferences and a RoomReservationDatabase. The constructor only stores the two
 * providers. Each get() resolves both providers and passes the results through the null-checking
 * proxy method.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.db.RoomReservationDatabase;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesSessionStoreFactory implements Factory<SessionStore> {
  private final ApplicationModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  /**
   * Resolves to the reservation database handed to the module as the second argument.
   */
  private final Provider<RoomReservationDatabase> databaseProvider;

  public ApplicationModule_ProvidesSessionStoreFactory(ApplicationModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<RoomReservationDatabase> databaseProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SessionStore get() {
    return provideInstance(module, sharedPreferencesProvider, databaseProvider);
  }

  public static SessionStore provideInstance(ApplicationModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<RoomReservationDatabase> databaseProvider) {
    // SharedPreferences is resolved before the database because Java evaluates arguments left to
    // right. If the preferences provider throws, the database provider is never asked.
    return proxyProvidesSessionStore(module, sharedPreferencesProvider.get(), databaseProvider.get());
  }

  public static ApplicationModule_ProvidesSessionStoreFactory create(ApplicationModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<RoomReservationDatabase> databaseProvider) {
    return new ApplicationModule_ProvidesSessionStoreFactory(module, sharedPreferencesProvider, databaseProvider);
  }

  public static SessionStore proxyProvidesSessionStore(ApplicationModule instance,
      SharedPreferences sharedPreferences, RoomReservationDatabase database) {
    // Throws a NullPointerException with this message when the module returns a null SessionStore.
    return Preconditions.checkNotNull(instance.providesSessionStore(sharedPreferences, database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
