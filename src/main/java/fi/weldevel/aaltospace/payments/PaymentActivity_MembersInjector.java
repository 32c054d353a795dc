/*
 * Fills a PaymentActivity's provider and dataStore fields from Dagger providers. injectMembers
 * asks each provider for an instance on every call and assigns it, and the static inject methods
 * let each field be set on its own.
 */
package fi.weldevel.aaltospace.payments;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Provider;

public final class PaymentActivity_MembersInjector implements MembersInjector<PaymentActivity> {
  private final Provider<DataProvider> providerProvider;

  private final Provider<DataStore> dataStoreProvider;

  public PaymentActivity_MembersInjector(Provider<DataProvider> providerProvider,
      Provider<DataStore> dataStoreProvider) {
    this.providerProvider = providerProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  public static MembersInjector<PaymentActivity> create(Provider<DataProvider> providerProvider,
      Provider<DataStore> dataStoreProvider) {
    return new PaymentActivity_MembersInjector(providerProvider, dataStoreProvider);
  }

  @Override
  public void injectMembers(PaymentActivity instance) {
    // Provider.get may yield a fresh or a shared object depending on how the binding is scoped;
    // this class does not decide that.
    injectProvider(instance, providerProvider.get());
    injectDataStore(instance, dataStoreProvider.get());
  }

  public static void injectProvider(PaymentActivity instance, DataProvider provider) {
    instance.provider = provider;
  }

  public static void injectDataStore(PaymentActivity instance, DataStore dataStore) {
    instance.dataStore = dataStore;
  }
}
