package app.pia.flow.webview;

import app.reference.app.attest.apdu.apdu.WebViewBaseView;

/**
 * What the secure web view's clients report to its screen.
 */
public interface SecureWebViewCallback extends WebViewBaseView {
}
