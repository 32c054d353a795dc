/*
 * Fills three fields of IdentitySelectionActivity from Dagger providers: the API service, the
 * session store and the Intercom client. injectMembers asks each provider once per call, in that
 * order, and passes each value to its static setter. The setters assign the fields directly and
 * can also be called alone to set a single field.
 */
package fi.weldevel.aaltospace.identity;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.utils.SessionStore;

import io.intercom.android.sdk.Intercom;

import javax.inject.Provider;

public final class IdentitySelectionActivity_MembersInjector implements MembersInjector<IdentitySelectionActivity> {
  private final Provider<IRealService> apiServiceProvider;

  private final Provider<SessionStore> storeProvider;

  private final Provider<Intercom> intercomProvider;

  public IdentitySelectionActivity_MembersInjector(Provider<IRealService> apiServiceProvider,
      Provider<SessionStore> storeProvider, Provider<Intercom> intercomProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.storeProvider = storeProvider;
    this.intercomProvider = intercomProvider;
  }

  public static MembersInjector<IdentitySelectionActivity> create(
      Provider<IRealService> apiServiceProvider, Provider<SessionStore> storeProvider,
      Provider<Intercom> intercomProvider) {
    return new IdentitySelectionActivity_MembersInjector(apiServiceProvider, storeProvider, intercomProvider);
  }

  @Override
  public void injectMembers(IdentitySelectionActivity instance) {
    // The providers are queried again on every call, so each injection writes whatever the
    // providers return at that moment.
    injectApiService(instance, apiServiceProvider.get());
    injectStore(instance, storeProvider.get());
    injectIntercom(instance, intercomProvider.get());
  }

  public static void injectApiService(IdentitySelectionActivity instance, IRealService apiService) {
    instance.apiService = apiService;
  }

  public static void injectStore(IdentitySelectionActivity instance, SessionStore store) {
    instance.store = store;
  }

  public static void injectIntercom(IdentitySelectionActivity instance, Intercom intercom) {
    instance.intercom = intercom;
  }
}
