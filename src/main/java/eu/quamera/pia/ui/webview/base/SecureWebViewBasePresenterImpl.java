package eu.quamera.pia.ui.webview.base;

import app.reference.app.attest.apdu.apdu.WebViewBaseLayout;
import app.reference.app.attest.apdu.apdu.WebViewBasePresenter;
import app.reference.app.attest.apdu.apdu.WebViewBaseView;
import app.reference.app.attest.lifecycle.Lifecycle;
import app.base.BaseView;
import app.pia.flow.webview.LoggingWebViewClient;
import app.pia.flow.webview.PopupChromeClient;

import android.content.Context;
import android.graphics.PorterDuff;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import eu.quamera.pia.R;
import eu.quamera.pia.utils.FileLogger;
import eu.quamera.pia.utils.StringUtils;

import java.util.ArrayList;

/**
 * Presenter that manages a stack of WebViews shown inside the secure web view screen
 * and keeps the view's navigation and close buttons in sync with it.
 */
public class SecureWebViewBasePresenterImpl implements WebViewBasePresenter {

    /**
     * Log tag shared by every FileLogger call in this presenter and in HTMLInterceptor.
     */
    public final static String TAG = "a";

    public WebViewBaseView view;
    /**
     * Stack of open WebViews: the last entry is the one shown on top, and getPopupWebView,
     * closePopup and the navigation buttons all use that end.
     */
    public ArrayList<WebView> webViews = new ArrayList<>();

    /**
     * This single WebView is the one the lifecycle callbacks and setDesktopMode act on; it is kept
     * apart from the webViews stack, and every lifecycle method skips it while it is null.
     */
    public WebView webView;

    public boolean loaded;

    /** Set when a page reports failed authentication; the flow ends on the next page. */
    public boolean authenticationFailed;

    /** A sensitive page's HTML is not logged. */
    public boolean sensitive;

    @Override
    public void onResume(Lifecycle owner) {
        FileLogger.log(TAG, "OnResume", "--");
        if (webView != null) {
            webView.resumeTimers();
            FileLogger.log(TAG, "OnResume", "resume timers");
        }
    }

    /**
     * pauseTimers pauses JavaScript timers, layout and parsing for every WebView in the process,
     * not only this one.
     */
    @Override
    public void onPause() {
        FileLogger.log(TAG, "onPause", "--");
        if (webView != null) {
            webView.pauseTimers();
            FileLogger.log(TAG, "onPause", "pause timers");
        }
    }

    @Override
    public void onStop() {
        FileLogger.log(TAG, "onStop", "--");
        if (webView != null) {
            webView.resumeTimers();
            FileLogger.log(TAG, "OnResume", "resume timers");
        }
    }

    public SecureWebViewBasePresenterImpl(WebViewBaseView view) {
        this.view = view;
    }

    @Override
    public void attach(BaseView view) {
        this.view = (WebViewBaseView) view;
    }

    @Override
    public void detach() {
        view = null;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    /**
     * Returns the top of the stack, or null when no WebView is open.
     */
    public WebView getPopupWebView() {
        int idx = webViews.size();
        return idx > 0 ? webViews.get(idx - 1) : null;
    }

    /**
     * Sets the desktop mode of WebView. Switching between desktop and mobile mode via software is
     * done by modifying the custom user agent which is sent to server
     *
     * @param enable if true, desktop mode is enabled, otherwise mobile mode is enabled
     */
    public void setDesktopMode(boolean enable) {
        // Reads from the webView field, so this must not be called while that field is null.
        // Disabling passes null, which makes WebView go back to its default user agent.
        String newUserAgent = webView.getSettings().getUserAgentString();
        if (enable) {
            try {
                // Takes the first parenthesised group, brackets included. For example,
                // "Mozilla/5.0 (Linux; Android 10; wv) AppleWebKit/537.36" becomes "Mozilla/5.0
                // (X11; Linux x86_64) AppleWebKit/537.36". If the substring step fails, the
                // exception is printed and the unchanged agent is set.
                String webViewVersion = StringUtils.safeSubString(webView.getSettings().getUserAgentString(),
                        newUserAgent.indexOf("("),
                        newUserAgent.indexOf(")") + 1
                );
                newUserAgent = webView.getSettings().getUserAgentString().replace(
                        webViewVersion,
                        "(X11; Linux x86_64)"
                );
            } catch (Exception e) {
                e.printStackTrace();//NOSONAR
            }
        } else {
            newUserAgent = null;
        }
        webView.getSettings().setUserAgentString(newUserAgent);
        // Wide viewport and overview mode follow the same flag, so mobile mode also turns both
        // off.
        webView.getSettings().setUseWideViewPort(enable);
        webView.getSettings().setLoadWithOverviewMode(enable);
        // Reload so the next request is sent with the new user agent.
        webView.reload();
    }

    /**
     * Creates a new WebView, adds it to the presenter's stack and to the view's container,
     * and shows the dismiss icon on the close button.
     *
     * @return the created WebView, or null when the view or its container is missing
     */
    public static WebView createPopupWebView(SecureWebViewBasePresenterImpl presenter) {

        // The view must be both a WebViewBaseLayout and a Context, because it is cast to each. A
        // missing view or container returns null and leaves the stack unchanged.
        if (presenter.view != null && ((WebViewBaseLayout)presenter.view).container != null) {
            final WebView webView = new WebView((Context)presenter.view);

            WebSettings webViewSettings = webView.getSettings();
            webViewSettings.setDomStorageEnabled(true);
            webViewSettings.setJavaScriptEnabled(true);
            // Together with multiple-window support, this lets page scripts ask for new windows.
            webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webViewSettings.setSupportMultipleWindows(true);
            webViewSettings.setBuiltInZoomControls(true);

            // Pages loaded in this WebView can call showHTML through window.HTMLInterceptor.
            webView.addJavascriptInterface(presenter.new HTMLInterceptor(), "HTMLInterceptor");

            // The WebView goes on the stack before updateNavigationButtons runs, so the buttons
            // reflect this new top WebView.
            presenter.webViews.add(webView);
            ((WebViewBaseLayout)presenter.view).container.addView(webView);
            // While any WebView is open, the close button shows the dismiss icon;
            // closePopup switches it back once the stack is empty.
            presenter.setCloseIcon(R.drawable.pia_ic_dismiss);
            webView.setWebChromeClient(new PopupChromeClient(presenter));
            webView.setWebViewClient(new LoggingWebViewClient(presenter));

            presenter.updateNavigationButtons();

            return webView;
        }
        return null;
    }

    /**
     * Updates current back/forward states in the view
     */
    public void updateNavigationButtons() {
        // Both buttons are disabled while no WebView is open.
        setBackEnabled(getPopupWebView() != null && getPopupWebView().canGoBack());
        setForwardEnabled(getPopupWebView() != null && getPopupWebView().canGoForward());
    }

    /**
     * Shows correct close icon according to WebViews visible to user
     *
     * @param icon icon id for close button
     */
    public void setCloseIcon(int icon) {
        if (view != null) {
            if (((WebViewBaseLayout)view).closeButton != null) {
                ((WebViewBaseLayout)view).closeButton.setImageDrawable(ContextCompat.getDrawable((WebViewBaseLayout)view, icon));
                ((WebViewBaseLayout)view).closeButton.getDrawable().mutate().setColorFilter(((WebViewBaseLayout)view).tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Enables or disables back button in view
     *
     * @param enabled set back button enabled or disabled
     */
    public void setBackEnabled(boolean enabled) {
        // backButton is used without a null check once the view is present.
        if (view != null) {
            ((WebViewBaseLayout)view).backButton.setEnabled(enabled);
            ((WebViewBaseLayout)view).backButton.setAlpha(enabled ? 1.f : 0.3f);
        }
    }

    /**
     * Enables or disables forward button in view
     *
     * @param enabled set next button enabled or disabled
     */
    public void setForwardEnabled(boolean enabled) {
        if (view != null) {
            ((WebViewBaseLayout)view).forwardButton.setEnabled(enabled);
            ((WebViewBaseLayout)view).forwardButton.setAlpha(enabled ? 1.f : 0.3f);
        }
    }

    /**
     * Removes the topmost WebView from the container and destroys it. When no WebView is
     * left, the close icon is shown again.
     */
    public void closePopup() {

        // Without a view nothing is removed, and the close icon and buttons are not updated
        // either.
        if (view == null) return;
        int lastWebViewIndex = webViews.size();

        if (lastWebViewIndex > 0) {
            WebView lastWebView = webViews.get(lastWebViewIndex - 1);
            // The WebView is detached from the container before destroy(), and only then removed
            // from the list. A null entry on top stays in the list.
            if (lastWebView != null) {
                ((WebViewBaseLayout)view).container.removeView(lastWebView);
                lastWebView.destroy();
                webViews.remove(lastWebViewIndex - 1);
            }
        }

        // Once the last WebView is closed, the close icon replaces the dismiss icon.
        if (webViews.size() == 0) {
            setCloseIcon(R.drawable.pia_ic_close);
        }

        updateNavigationButtons();

    }


    /**
     * JavaScript interface that logs the HTML of the loaded page.
     */
    public class HTMLInterceptor {

        @JavascriptInterface
        public void showHTML(String html) {
            if (sensitive) return;
            FileLogger.log(TAG, "showHTML", "-------------------------------------------------------------------------------------------");
            FileLogger.log(TAG, "showHTML", "HTML loaded", html);
            FileLogger.log(TAG, "showHTML", "-------------------------------------------------------------------------------------------");
        }
    }
}
