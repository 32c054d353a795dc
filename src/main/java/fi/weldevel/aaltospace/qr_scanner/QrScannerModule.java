/*
 * Dagger module supplying a QrScannerPresenter built from the DataProvider; the unscoped method
 * makes a new presenter per request.
 */
package fi.weldevel.aaltospace.qr_scanner;

import dagger.Module;
import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;

@Module
public class QrScannerModule {

    @Provides QrScannerPresenter providesQrScannerPresenter(DataProvider provider) {
        return new QrScannerPresenter(provider);
    }
}
