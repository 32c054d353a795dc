/*
 * Turns scanned QR text into a Uri, resolves it through AppLinkHandler, and reports a facility,
 * not-found, unreadable code or fetch failure to the attached view, showing a loader meanwhile.
 */
package fi.weldevel.aaltospace.qr_scanner;

import android.net.Uri;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.utils.AppLinkHandler;

public class QrScannerPresenter extends MvpBasePresenter<QrScannerView> {

    @SuppressWarnings("unused")
    private static final String TAG = QrScannerPresenter.class.getName();

    private final DataProvider provider;

    public QrScannerPresenter(DataProvider provider) {
        this.provider = provider;
    }


    void onQrCodeRead(String qrcontent) {
        Uri uri = Uri.parse(qrcontent);
        ifViewAttached(v -> v.showLoading(true));
        // doOnEach runs on every notification, errors included, so the loader is hidden whatever
        // the outcome.
        new AppLinkHandler(provider, uri).handleUri()
                .doOnEach(notif -> ifViewAttached(v -> v.showLoading(false)))
                .subscribe(facility -> {
                    ifViewAttached(mvpView -> {
                        // A null facility counts as not found.
                        if (facility != null) {
                            mvpView.onFacility(facility);
                        } else {
                            mvpView.couldNotFindFacility();
                        }
                    });
                }, throwable -> {
                    // IllegalArgumentException is taken as unreadable QR content; any other error
                    // is a failed fetch.
                    if (throwable instanceof IllegalArgumentException) {
                        ifViewAttached(QrScannerView::failedToReadQrCode);
                    } else {
                        ifViewAttached(QrScannerView::onFacilityFetchFailed);
                    }
                });
    }
}
