/*
 * Fills the injectable fields of a MainActivity for Dagger: the injector holds one Provider per
 * dependency, and injectMembers asks each provider for an instance and assigns it to the matching
 * field through the static inject methods. create builds the injector from the providers, and each
 * static method can also be called on its own to set a single field.
 */
package fi.weldevel.aaltospace;

import android.content.pm.PackageInfo;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;

import io.intercom.android.sdk.Intercom;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are kept instead of instances, so each injectMembers call takes values from get() at
   * that moment; whether they are new or shared depends on each provider's binding.
   */
  private final Provider<OblenexAdapter> oblenexAdapterProvider;

  private final Provider<DataStore> dataStoreProvider;

  private final Provider<DataProviderKotlin> providerKotlinProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<MainPresenter> presenterProvider;

  private final Provider<Intercom> intercomProvider;

  private final Provider<PackageInfo> packageInfoProvider;

  public MainActivity_MembersInjector(Provider<OblenexAdapter> oblenexAdapterProvider,
      Provider<DataStore> dataStoreProvider, Provider<DataProviderKotlin> providerKotlinProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<MainPresenter> presenterProvider,
      Provider<Intercom> intercomProvider, Provider<PackageInfo> packageInfoProvider) {
    this.oblenexAdapterProvider = oblenexAdapterProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.providerKotlinProvider = providerKotlinProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.presenterProvider = presenterProvider;
    this.intercomProvider = intercomProvider;
    this.packageInfoProvider = packageInfoProvider;
  }

  /**
   * Takes the providers in the same order as the constructor and passes them through unchanged.
   */
  public static MembersInjector<MainActivity> create(
      Provider<OblenexAdapter> oblenexAdapterProvider, Provider<DataStore> dataStoreProvider,
      Provider<DataProviderKotlin> providerKotlinProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<MainPresenter> presenterProvider,
      Provider<Intercom> intercomProvider, Provider<PackageInfo> packageInfoProvider) {
    return new MainActivity_MembersInjector(oblenexAdapterProvider, dataStoreProvider, providerKotlinProvider, sessionStoreProvider, presenterProvider, intercomProvider, packageInfoProvider);
  }

  /**
   * Fields are set in a fixed order, oblenexAdapter first and packageInfo last, each from exactly
   * one get() call per injection; the activity's fields must be reachable from this package
   * because they are assigned directly.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectOblenexAdapter(instance, oblenexAdapterProvider.get());
    injectDataStore(instance, dataStoreProvider.get());
    injectProviderKotlin(instance, providerKotlinProvider.get());
    injectSessionStore(instance, sessionStoreProvider.get());
    injectPresenter(instance, presenterProvider.get());
    injectIntercom(instance, intercomProvider.get());
    injectPackageInfo(instance, packageInfoProvider.get());
  }

  /**
   * Writes the field directly with no null check, so whatever the caller passes, null included, is
   * stored as it is.
   */
  public static void injectOblenexAdapter(MainActivity instance,
      OblenexAdapter oblenexAdapter) {
    instance.oblenexAdapter = oblenexAdapter;
  }

  public static void injectDataStore(MainActivity instance, DataStore dataStore) {
    instance.dataStore = dataStore;
  }

  public static void injectProviderKotlin(MainActivity instance,
      DataProviderKotlin providerKotlin) {
    instance.providerKotlin = providerKotlin;
  }

  public static void injectSessionStore(MainActivity instance, SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }

  public static void injectPresenter(MainActivity instance, MainPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectIntercom(MainActivity instance, Intercom intercom) {
    instance.intercom = intercom;
  }

  public static void injectPackageInfo(MainActivity instance, PackageInfo packageInfo) {
    instance.packageInfo = packageInfo;
  }
}
