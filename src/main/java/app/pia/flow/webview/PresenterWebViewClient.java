/*
 * Web view client for the main payment page that decides where each navigation goes and tracks
 * page loads. shouldOverrideUrlLoading checks URLs against the activity's redirectOkUrl. It
 * reports an OK, Cancel, other or missing responseCode to the view, hands bankid links to the
 * activity, and lets other URLs load in place. onPageStarted stops loading at the terminal default
 * page and shows the loader. onPageFinished sends the page HTML to the JavaScript bridge, turns an
 * authenticated=false page into onDone on the next finished page, hides the loader and refreshes
 * navigation.
 */
package app.pia.flow.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.config.AppConfig;

import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import eu.quamera.pia.utils.FileLogger;
import eu.quamera.pia.utils.LogUtils;

public class PresenterWebViewClient extends WebViewClient {

    public final SecureWebViewBasePresenterImpl presenter;
    /**
     * The script in onPageFinished is injected into this stored WebView rather than the callback's
     * argument.
     */
    public final WebView webView;

    public PresenterWebViewClient(SecureWebViewBasePresenterImpl presenter, WebView webView) {
        this.presenter = presenter;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "shouldOverrideUrlLoading", "URL", url);

        // With no view, nothing can receive a result, so the URL simply loads.
        if (presenter.view == null) {
            FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "handleShouldOverrideUrlLoading", "view is null -- url will be loaded in webView");
            return false;
        }else if(((SecureWebViewActivity)presenter.view).redirectOkUrl == null) {
            presenter.view.onNavigate(url);
            return false;
        } else if (url.startsWith(((SecureWebViewActivity)presenter.view).redirectOkUrl)) {
            LogUtils.logI("WebImplRedirectURL" + ((SecureWebViewActivity)presenter.view).redirectOkUrl);
            // The URL reached the redirect URL: report the result to the view
            FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "handleShouldOverrideUrlLoading", "found result -- send it through the view");
            // Returns null both for a missing parameter and for non-hierarchical URLs.
            String responseCode = queryParameter(url, "responseCode");
            if ("OK".equals(responseCode)) {
                presenter.view.onSuccess();
            } else if ("Cancel".equals(responseCode)) {
                presenter.view.onDone();
            } else if (responseCode != null) {
                String msg = "The URL is " + url;
                PiaError e = new PiaError(PiaErrorCode.UNKNOWN_TERMINAL_ERROR, msg);
                presenter.view.onErrorRedirect(url, e);
            } else {
                // No responseCode at all: the view is told the redirect needs a follow-up query
                // for details.
                String msg = "The URL '" + url + "' does not contain adequate details. Request to make query call to get more information of the transaction";
                PiaError e = new PiaError(PiaErrorCode.UNIDENTIFIED_WEBVIEW_REDIRECT_URL, msg);
                presenter.view.onUnidentifiedRedirect(url, e);
            }

        } else if (url.toLowerCase().contains("com.bankid.bus")) {
            // Matched case-insensitively anywhere in the URL; the activity gets null rather than
            // the URL, and the WebView does not load it.
            FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "shouldOverrideUrlLoading", "Detected App Switching");
            ((SecureWebViewActivity) presenter.view).onSchemeRedirect(null);
        } else if (url.toLowerCase().startsWith("bankid://")) {
            FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "shouldOverrideUrlLoading", "Detected Scheme Id App Switching");
            ((SecureWebViewActivity) presenter.view).onSchemeRedirect(url);
        } else {
            FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "shouldOverrideUrlLoading", "no BankId or result not found -- url will be loaded in WebView");
            return false;
        }

        // Reached only from the result redirect and the two bankid branches, none of which the
        // WebView may load.
        return true;
    }

    /**
     * Null for opaque URLs or when the parameter is absent.
     */
    private static String queryParameter(String url, String name) {
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // URLs containing "html" are kept out of the log line.
        FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "onPageStarted", "parent webView " + (url.contains("html") ? "" : url));

        String terminalUrl;
        // The test flag picks the base URL, and terminal/default.aspx is appended directly, so the
        // base must supply the trailing slash.
        if (AppConfig.testEnvironment) {
            terminalUrl = String.format("%1$s%2$s", AppConfig.testTerminalUrl(), "terminal/default.aspx");
        } else {
            terminalUrl = String.format("%1$s%2$s", AppConfig.terminalUrl(), "terminal/default.aspx");
        }

        //Detect if we have reached "Terminal" url
        if (url.toLowerCase().equals(terminalUrl))
        {
            // Loading stops at the terminal page and the view gets both URLs. Only the loaded URL
            // is lowercased, so terminalUrl must already be lowercase to ever match.
            view.stopLoading();
            if (presenter.view != null) {
                presenter.view.onTerminalUrl(url, terminalUrl);
            }
        }

        // The loader and back handling run on every page start, the terminal page included.
        if (presenter.view != null) {
            if(((SecureWebViewActivity) presenter.view).shouldShowClose()) {
                ((SecureWebViewActivity) presenter.view).setLoaderVisible(true);
            }
            presenter.setBackEnabled(false);
            presenter.setBackEnabled(false);

        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Injects the HTML-capturing script into the stored WebView.
        webView.loadUrl("javascript:window.HTMLInterceptor.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

        if (!url.contains("html")) {
            FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "onPageFinished", "URL", url);
        }

        if (presenter.view != null) {
            // Two-step flag: a page whose URL contains authenticated=false sets it, and the next
            // finished page calls onDone and clears it, so that failure page completes loading
            // before onDone fires.
            if (presenter.authenticationFailed) {
                presenter.view.onDone();
                presenter.authenticationFailed = false;
            }
            if (url.contains("authenticated=false")) {
                presenter.authenticationFailed = true;
            }
        }
        if(presenter.view != null) {
            if (((SecureWebViewActivity) presenter.view).shouldShowClose()) {
                ((SecureWebViewActivity) presenter.view).setLoaderVisible(false);
            }
        }
        // Runs even when the view is null.
        presenter.updateNavigationButtons();
    }
}
