/*
 * Opens a wallet URL once transaction info and a view are both present. onTransactionInfo stores
 * the info and opens the wallet if a view is set, either from the constructor or from attach.
 * attach opens the wallet if info has already arrived, and otherwise shows a TRANSACTION_INFO_NULL
 * failure. openWallet chooses openWalletUrl in PAY_WITH_SWISH mode and openUrl otherwise, and
 * reports a mode-specific error when no wallet URL exists.
 */
package app.pia.presenter;

import app.base.BaseView;
import app.config.PiaMode;
import app.pia.controller.PaymentController;

import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;

@Deprecated
public class PaymentPresenterImpl implements PaymentPresenter, PaymentController.ControllerListener {

    public PaymentController controller;
    public PaymentView view;
    public TransactionInfo transactionInfo;

    public PaymentPresenterImpl(PaymentView view) {
        this.view = view;
    }

    @Override
    public void detach() {
        // After detach, onTransactionInfo only stores the info until the next attach.
        view = null;
    }

    @Override
    public void attach(BaseView view) {
        this.view = (PaymentView) view;

        if(transactionInfo != null) {
            openWallet();
        } else {
            this.view.showResult(new PiaResult(false, new PiaError(PiaErrorCode.TRANSACTION_INFO_NULL)));
        }
    }

    @Override
    public void onTransactionInfo(TransactionInfo info) {
        this.transactionInfo = info;

        if(view != null) {
            openWallet();
        }
    }

    /**
     * Card data responses and cancellation are ignored by this presenter.
     */
    @Override
    public void onCardDataResponse(PostCardDataResponse data) {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Needs a non-null view; hideLoading runs before either outcome.
     */
    public final void openWallet() {
        view.hideLoading();

        if(transactionInfo != null && transactionInfo.getWalletUrl() != null) {
            if(PiaSDK.getInstance().getPiaMode() == PiaMode.PAY_WITH_SWISH){
                view.openWalletUrl(transactionInfo.getWalletUrl());
            }else{
                view.openUrl(transactionInfo.getWalletUrl());
            }
        } else {
            // The error follows the mode: SWISH_ERROR in PAY_WITH_SWISH mode and VIPPS_ERROR in
            // every other mode.
            PiaError piaError;
            if(PiaSDK.getInstance().getPiaMode() == PiaMode.PAY_WITH_SWISH){
                piaError = new PiaError(PiaErrorCode.SWISH_ERROR);
            } else {
                piaError = new PiaError(PiaErrorCode.VIPPS_ERROR);
            }
            view.showResult(new PiaResult(false, piaError));
        }
    }

}
