/*
 * Callbacks the login presenter drives: toggling the loading state, and reporting login success,
 * login failure or the reason for a forced logout.
 */
package fi.weldevel.aaltospace.login;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface LoginView extends MvpView {
    void loading(boolean loading);

    void onLoginSuccessful(boolean oblenexFlow);

    void onLoginFailed();

    void showLogoutMessage(LoginPresenter.LogoutReason why);
}
