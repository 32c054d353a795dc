/*
 * Callbacks the presenter drives after a scan: one for a found facility, three for failures, and a
 * loading toggle.
 */
package fi.weldevel.aaltospace.qr_scanner;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import fi.weldevel.aaltospace.models.Facility;

public interface QrScannerView extends MvpView {

    void onFacility(Facility facility);

    void onFacilityFetchFailed();
    void couldNotFindFacility();
    void failedToReadQrCode();

    void showLoading(boolean show);
}
