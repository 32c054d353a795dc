/*
 * Chrome client for the main web view that logs popup window requests and serves them with a
 * WebView made by the presenter; unlike PopupChromeClient, it does not handle window closing.
 */
package app.pia.flow.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import eu.quamera.pia.utils.FileLogger;

public class PresenterChromeClient extends WebChromeClient {

    public final SecureWebViewBasePresenterImpl presenter;

    public PresenterChromeClient(SecureWebViewBasePresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        FileLogger.log(SecureWebViewBasePresenterImpl.TAG, "onCreateWindow", "parent webView");

        WebView newWebView = SecureWebViewBasePresenterImpl.createPopupWebView(presenter);

        // No popup available means the request is declined by returning false.
        if (newWebView == null) {
            return false;
        }

        // resultMsg.obj is the transport that carries the new window; setWebView must come before
        // sendToTarget.
        WebView.WebViewTransport webViewTransport = ((WebView.WebViewTransport) resultMsg.obj);
        webViewTransport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }
}
