/*
 * Marker presenter type that SecureWebViewActivity stores; it adds nothing to BasePresenter.
 */
package app.pia.flow.webview;

import app.base.BasePresenter;

public interface WebViewPresenter extends BasePresenter {}
