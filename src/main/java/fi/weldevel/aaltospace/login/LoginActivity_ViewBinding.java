/*
 * Attaches a LoginActivity to its layout. The constructor looks up each required view under a
 * source view and assigns the typed ones to the activity's fields. It also gives the clickable
 * ones debounced listeners that forward to the activity's handler methods. The clicked views are
 * also kept in this object's own fields, so that unbind can detach their listeners later. unbind
 * works once after binding: it clears the activity's fields and the listeners, then drops the
 * activity reference.
 */
package fi.weldevel.aaltospace.login;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind sets it to null, which is how a second unbind call is detected
   * and rejected.
   */
  private LoginActivity target;

  /**
   * The six click-target views are kept only so that unbind can remove the listeners attached to
   * them.
   */
  private View loginButtonView;
  private View campusUserLoginButtonView;
  private View resetPasswordButtonView;
  private View termsButtonView;
  private View privacyNoticeButtonView;
  private View aaltoEmailLoginButtonView;

  /**
   * Binds against the window's decor view, so the activity's content layout must already be set
   * when this runs, or the required lookups cannot find their views.
   */
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.loginLayout = Utils.findRequiredViewAsType(source, R.id.login_layout, "field 'loginLayout'", RelativeLayout.class);
    // The description string names both the field and the handler method; it is used to describe
    // the view in the error raised if the id is not found in the source layout.
    view = Utils.findRequiredView(source, R.id.login_button, "field 'loginButton' and method 'onLoginButtonClicked'");
    target.loginButton = Utils.castView(view, R.id.login_button, "field 'loginButton'", Button.class);
    loginButtonView = view;
    // The debouncing listener ignores a click that arrives while a previous click is still being
    // handled, so a quick double tap triggers the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.campus_user_login_button, "field 'campusUserLoginButton' and method 'onLoginWithCampusEmailButtonClicked'");
    target.campusUserLoginButton = Utils.castView(view, R.id.campus_user_login_button, "field 'campusUserLoginButton'", Button.class);
    campusUserLoginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginWithCampusEmailButtonClicked();
      }
    });
    // Bound as a plain View with no click handler, so unbind only needs to clear the field and has
    // no listener to remove.
    target.loadingView = Utils.findRequiredView(source, R.id.loading, "field 'loadingView'");
    view = Utils.findRequiredView(source, R.id.reset_password_link, "field 'resetPasswordButton' and method 'onResetPasswordLink'");
    target.resetPasswordButton = Utils.castView(view, R.id.reset_password_link, "field 'resetPasswordButton'", TextView.class);
    resetPasswordButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onResetPasswordLink();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms_and_conditions_link, "field 'termsButton' and method 'onTermsOfServiceClicked'");
    target.termsButton = Utils.castView(view, R.id.terms_and_conditions_link, "field 'termsButton'", TextView.class);
    termsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsOfServiceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy_notice_link, "field 'privacyNoticeButton' and method 'onPrivacyNoticeClicked'");
    target.privacyNoticeButton = Utils.castView(view, R.id.privacy_notice_link, "field 'privacyNoticeButton'", TextView.class);
    privacyNoticeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivacyNoticeClicked();
      }
    });
    target.smallPrint = Utils.findRequiredViewAsType(source, R.id.small_print, "field 'smallPrint'", TextView.class);
    // The email login view gets only a click handler; no activity field receives it, so unbind has
    // no field of the activity to clear for it.
    view = Utils.findRequiredView(source, R.id.email_login, "method 'onLoginWithAaltoEmailButton'");
    aaltoEmailLoginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginWithAaltoEmailButton();
      }
    });
  }

  @Override
  public void unbind() {
    // The reference is copied to a local and the field cleared before anything else, so a repeated
    // call hits the null check and throws instead of clearing fields twice.
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginLayout = null;
    target.loginButton = null;
    target.campusUserLoginButton = null;
    target.loadingView = null;
    target.resetPasswordButton = null;
    target.termsButton = null;
    target.privacyNoticeButton = null;
    target.smallPrint = null;

    // Removing each listener drops the anonymous listener's captured reference to the activity, so
    // the views no longer hold the activity after unbinding.
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    campusUserLoginButtonView.setOnClickListener(null);
    campusUserLoginButtonView = null;
    resetPasswordButtonView.setOnClickListener(null);
    resetPasswordButtonView = null;
    termsButtonView.setOnClickListener(null);
    termsButtonView = null;
    privacyNoticeButtonView.setOnClickListener(null);
    privacyNoticeButtonView = null;
    aaltoEmailLoginButtonView.setOnClickListener(null);
    aaltoEmailLoginButtonView = null;
  }
}
