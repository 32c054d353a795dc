/*
 * Web view client that logs navigation, lets the WebView load every URL itself, and drives the
 * presenter's loader and navigation buttons around page loads. When a page starts, the loader is
 * shown if the activity shows a close button, and back is disabled. When a page finishes, its HTML
 * is pushed into the HTMLInterceptor JavaScript bridge, the loader is hidden and the navigation
 * buttons are refreshed.
 */
package app.pia.flow.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import eu.quamera.pia.utils.FileLogger;

public  class LoggingWebViewClient extends WebViewClient {

    public final SecureWebViewBasePresenterImpl presenter;

    public LoggingWebViewClient(SecureWebViewBasePresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "shouldOverrideUrlLoading", "URL", url);
        // Returning false never intercepts: the WebView loads the URL itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // presenter.view is cast to SecureWebViewActivity, so it must be one.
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
        // Sends the loaded document's HTML to the Java object registered as HTMLInterceptor; this
        // runs before the null check on presenter.view.
        view.loadUrl("javascript:window.HTMLInterceptor.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

        // URLs containing "html" anywhere are left out of the log.
        if (!url.contains("html")) {
            FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "onPageFinished", "URL", url);
        }

        if (presenter.view != null) {
            if (((SecureWebViewActivity)presenter.view).shouldShowClose()) {
                ((SecureWebViewActivity)presenter.view).setLoaderVisible(false);
            }
        }

        // Runs even when the view is null.
        presenter.updateNavigationButtons();
    }
}
