/*
 * Fragment-scoped Dagger subcomponent configured with QrScannerModule, whose inject fills a
 * QrScannerFragment and returns it.
 */
package fi.weldevel.aaltospace.qr_scanner;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.scopes.FragmentScope;

@Subcomponent(modules = QrScannerModule.class)
@FragmentScope
public interface QrScannerComponent {

    QrScannerFragment inject(QrScannerFragment fragment);
}
