/*
 * Supplies LoginPresenter objects by calling LoginModule.providesLoginPresenter with six resolved
 * inputs. The constructor and static create only store the module and the six providers; nothing
 * is resolved until get(). get() passes them to provideInstance, which calls get() on each
 * provider and forwards the values to proxyProvidesLoginPresenter, where a null result is
 * rejected. Because the factory stores no presenter, each get() resolves all six providers again.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.pm.PackageInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.login.LoginPresenter;
import fi.weldevel.aaltospace.models.PhoneNumberFactory;
import fi.weldevel.aaltospace.utils.Logout;
import fi.weldevel.aaltospace.utils.SessionStore;

import io.intercom.android.sdk.Intercom;

import javax.inject.Provider;

public final class LoginModule_ProvidesLoginPresenterFactory
    implements Factory<LoginPresenter> {
  private final LoginModule module;

  private final Provider<IRealService> serviceProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<Intercom> intercomProvider;

  private final Provider<PackageInfo> packageInfoProvider;

  /**
   * If bound through LoginModule, resolving this provider builds a Logout, which itself needs a
   * data store, Intercom, Oblenex adapter, AuthUI and session store, so asking for one presenter
   * can resolve that whole chain.
   */
  private final Provider<Logout> logoutProvider;

  private final Provider<PhoneNumberFactory> phoneNumberFactoryProvider;

  public LoginModule_ProvidesLoginPresenterFactory(
      LoginModule module,
      Provider<IRealService> serviceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<Intercom> intercomProvider,
      Provider<PackageInfo> packageInfoProvider,
      Provider<Logout> logoutProvider,
      Provider<PhoneNumberFactory> phoneNumberFactoryProvider
  ) {
    this.module = module;
    this.serviceProvider = serviceProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.intercomProvider = intercomProvider;
    this.packageInfoProvider = packageInfoProvider;
    this.logoutProvider = logoutProvider;
    this.phoneNumberFactoryProvider = phoneNumberFactoryProvider;
  }

  @Override
  public LoginPresenter get() {
    return provideInstance(
        module, serviceProvider, sessionStoreProvider,
      intercomProvider, packageInfoProvider, logoutProvider, phoneNumberFactoryProvider);
  }

  public static LoginPresenter provideInstance(
      LoginModule module,
      Provider<IRealService> serviceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<Intercom> intercomProvider,
      Provider<PackageInfo> packageInfoProvider,
      Provider<Logout> logoutProvider,
      Provider<PhoneNumberFactory> phoneNumberFactoryProvider
  ) {
    // Left-to-right evaluation fixes the order: service, session store, Intercom, package info,
    // logout, phone number factory; an exception from one provider stops the rest and no presenter
    // is built.
    return proxyProvidesLoginPresenter(
        module,
        serviceProvider.get(),
        sessionStoreProvider.get(),
        intercomProvider.get(),
        packageInfoProvider.get(),
        logoutProvider.get(),
        phoneNumberFactoryProvider.get());
  }

  public static LoginModule_ProvidesLoginPresenterFactory create(
      LoginModule module,
      Provider<IRealService> serviceProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<Intercom> intercomProvider,
      Provider<PackageInfo> packageInfoProvider,
      Provider<Logout> logoutProvider,
      Provider<PhoneNumberFactory> phoneNumberFactoryProvider
  ) {
    return new LoginModule_ProvidesLoginPresenterFactory(
        module, serviceProvider, sessionStoreProvider,
        intercomProvider, packageInfoProvider, logoutProvider, phoneNumberFactoryProvider);
  }

  /**
   * Lets a caller that already holds the six values build the presenter without providers; the
   * values reach the module method in this same order.
   */
  public static LoginPresenter proxyProvidesLoginPresenter(
      LoginModule instance,
      IRealService service,
      SessionStore sessionStore,
      Intercom intercom,
      PackageInfo packageInfo,
      Logout logout,
      PhoneNumberFactory phoneNumberFactory
      ) {
    // A null presenter from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.providesLoginPresenter(service, sessionStore, intercom, packageInfo, logout, phoneNumberFactory),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
