/*
 * Deprecated marker presenter interface adding nothing to BasePresenter.
 */
package app.pia.presenter;

import app.base.BasePresenter;

@Deprecated
public interface PaymentPresenter extends BasePresenter {
}
