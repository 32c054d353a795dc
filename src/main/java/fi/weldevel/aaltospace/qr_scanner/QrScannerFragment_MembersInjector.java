/*
 * Assigns a QrScannerFragment's presenter field from a Provider. injectMembers calls get once per
 * injection, and the static injectPresenter sets the field directly when a presenter is already at
 * hand.
 */
package fi.weldevel.aaltospace.qr_scanner;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QrScannerFragment_MembersInjector implements MembersInjector<QrScannerFragment> {
  private final Provider<QrScannerPresenter> presenterProvider;

  public QrScannerFragment_MembersInjector(Provider<QrScannerPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<QrScannerFragment> create(
      Provider<QrScannerPresenter> presenterProvider) {
    return new QrScannerFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(QrScannerFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(QrScannerFragment instance, QrScannerPresenter presenter) {
    instance.presenter = presenter;
  }
}
