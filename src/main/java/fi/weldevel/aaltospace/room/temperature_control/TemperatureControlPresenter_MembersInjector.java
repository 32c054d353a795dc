/*
 * Fills the presenter's three injected fields (service, broadcast manager, session store) from
 * providers. The constructor only stores the providers, so no values are fetched until
 * injectMembers runs. That method then takes one value from each provider and assigns it through a
 * static setter. The setters write the package-private fields directly, which is why this class
 * sits in the presenter's package.
 */
package fi.weldevel.aaltospace.room.temperature_control;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Provider;

public final class TemperatureControlPresenter_MembersInjector implements MembersInjector<TemperatureControlPresenter> {
  private final Provider<IRealService> serviceProvider;

  private final Provider<LocalBroadcastManager> localBroadcastManagerProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  public TemperatureControlPresenter_MembersInjector(Provider<IRealService> serviceProvider, Provider<LocalBroadcastManager> localBroadcastManagerProvider, Provider<SessionStore> sessionStoreProvider) {
    this.serviceProvider = serviceProvider;
    this.localBroadcastManagerProvider = localBroadcastManagerProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  /**
   * Static factory that only wraps the three providers; nothing is resolved yet.
   */
  public static MembersInjector<TemperatureControlPresenter> create(Provider<IRealService> serviceProvider, Provider<LocalBroadcastManager> localBroadcastManagerProvider, Provider<SessionStore> sessionStoreProvider) {
    return new TemperatureControlPresenter_MembersInjector(serviceProvider, localBroadcastManagerProvider, sessionStoreProvider);
  }

  /**
   * Each call fetches fresh values from the providers, in the order service, broadcast manager,
   * session store.
   */
  @Override
  public void injectMembers(TemperatureControlPresenter instance) {
    injectService(instance, serviceProvider.get());
    injectLocalBroadcastManager(instance, localBroadcastManagerProvider.get());
    injectSessionStore(instance, sessionStoreProvider.get());
  }

  /**
   * Static setters allow a single field to be assigned without building the whole injector.
   */
  public static void injectService(TemperatureControlPresenter instance, IRealService service) {
    instance.service = service;
  }

  public static void injectLocalBroadcastManager(TemperatureControlPresenter instance,
      LocalBroadcastManager localBroadcastManager) {
    instance.localBroadcastManager = localBroadcastManager;
  }

  public static void injectSessionStore(TemperatureControlPresenter instance,
      SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }
}
