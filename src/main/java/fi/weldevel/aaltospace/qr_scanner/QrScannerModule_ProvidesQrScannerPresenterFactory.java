/*
 * Dagger factory for QrScannerPresenter: get passes the module and the DataProvider provider to
 * provideInstance, which fetches a DataProvider and calls the module's method through the proxy.
 */
package fi.weldevel.aaltospace.qr_scanner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;

import javax.inject.Provider;

public final class QrScannerModule_ProvidesQrScannerPresenterFactory implements Factory<QrScannerPresenter> {
  private final QrScannerModule module;

  private final Provider<DataProvider> providerProvider;

  public QrScannerModule_ProvidesQrScannerPresenterFactory(QrScannerModule module,
      Provider<DataProvider> providerProvider) {
    this.module = module;
    this.providerProvider = providerProvider;
  }

  @Override
  public QrScannerPresenter get() {
    return provideInstance(module, providerProvider);
  }

  public static QrScannerPresenter provideInstance(QrScannerModule module,
      Provider<DataProvider> providerProvider) {
    // A DataProvider is fetched on every get, so each presenter gets whatever that provider yields
    // at that moment.
    return proxyProvidesQrScannerPresenter(module, providerProvider.get());
  }

  public static QrScannerModule_ProvidesQrScannerPresenterFactory create(QrScannerModule module,
      Provider<DataProvider> providerProvider) {
    return new QrScannerModule_ProvidesQrScannerPresenterFactory(module, providerProvider);
  }

  public static QrScannerPresenter proxyProvidesQrScannerPresenter(QrScannerModule instance,
      DataProvider provider) {
    // A null from the module method ends in NullPointerException with this message instead of a
    // null presenter.
    return Preconditions.checkNotNull(instance.providesQrScannerPresenter(provider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
