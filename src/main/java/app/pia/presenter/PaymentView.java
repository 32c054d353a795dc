/*
 * View contract for the deprecated wallet flow; PaymentPresenterImpl calls showResult, openUrl and
 * openWalletUrl on it.
 */
package app.pia.presenter;

import app.base.BaseView;

import android.os.Bundle;

import eu.quamera.pia.data.model.PiaResult;

@Deprecated
public interface PaymentView extends BaseView {
    void showResult(PiaResult result);
    void showBundle(Bundle bundle);
    void openUrl(String url);
    void openWalletUrl(String uri);
    boolean isPaymentPending();
    boolean isWalletAvailable();
}
