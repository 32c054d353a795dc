/*
 * Chrome client that serves the page's popup window requests with a WebView made by the presenter,
 * and closes the presenter's popup when the page closes a window.
 */
package app.pia.flow.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;

public class PopupChromeClient extends WebChromeClient {

    public final SecureWebViewBasePresenterImpl presenter;

    public PopupChromeClient(SecureWebViewBasePresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        presenter.closePopup();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // A null popup declines the request; returning false tells the WebView no window was
        // created.
        WebView newWebView = SecureWebViewBasePresenterImpl.createPopupWebView(presenter);

        if (newWebView == null) {
            return false;
        }

        // The new WebView goes back through the message's transport, and sending the message
        // completes window creation.
        WebView.WebViewTransport webViewTransport = ((WebView.WebViewTransport) resultMsg.obj);
        webViewTransport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }
}
