/*
 * Dagger members injector for the cancel-reservation receiver: each of the four injected fields
 * has its own provider, and injectMembers takes a value from every provider and writes it through
 * the matching static setter. The fields are set in the order service, data store, session store,
 * notification manager. Each static setter writes one package-visible field of the receiver
 * without checks, so it can be used alone to set just that field.
 */
package fi.weldevel.aaltospace.utils;

import android.app.NotificationManager;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Provider;

public final class CancelReservationBroadcastReceiver_MembersInjector implements MembersInjector<CancelReservationBroadcastReceiver> {
  private final Provider<IRealService> serviceProvider;

  private final Provider<DataStore> dataStoreProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<NotificationManager> notificationManagerProvider;

  public CancelReservationBroadcastReceiver_MembersInjector(
      Provider<IRealService> serviceProvider, Provider<DataStore> dataStoreProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<NotificationManager> notificationManagerProvider) {
    this.serviceProvider = serviceProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.notificationManagerProvider = notificationManagerProvider;
  }

  /**
   * Static factory with the same arguments as the constructor, returning the injector through the
   * MembersInjector interface.
   */
  public static MembersInjector<CancelReservationBroadcastReceiver> create(
      Provider<IRealService> serviceProvider, Provider<DataStore> dataStoreProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<NotificationManager> notificationManagerProvider) {
    return new CancelReservationBroadcastReceiver_MembersInjector(serviceProvider, dataStoreProvider, sessionStoreProvider, notificationManagerProvider);
  }

  @Override
  public void injectMembers(CancelReservationBroadcastReceiver instance) {
    // A value is requested from each provider on every injectMembers call; whether it is a new
    // object depends on the binding's scope in the component.
    injectService(instance, serviceProvider.get());
    injectDataStore(instance, dataStoreProvider.get());
    injectSessionStore(instance, sessionStoreProvider.get());
    injectNotificationManager(instance, notificationManagerProvider.get());
  }

  public static void injectService(CancelReservationBroadcastReceiver instance,
      IRealService service) {
    instance.service = service;
  }

  public static void injectDataStore(CancelReservationBroadcastReceiver instance,
      DataStore dataStore) {
    instance.dataStore = dataStore;
  }

  public static void injectSessionStore(CancelReservationBroadcastReceiver instance,
      SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }

  public static void injectNotificationManager(CancelReservationBroadcastReceiver instance,
      NotificationManager notificationManager) {
    instance.notificationManager = notificationManager;
  }
}
