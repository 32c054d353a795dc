package app.reference.app.attest.apdu.apdu;

import eu.quamera.pia.data.exception.PiaError;

/**
 * A web view screen: it hears where the pages go and how the flow ended.
 */
public interface WebViewBaseView {
    void onNavigate(String url);

    void onSuccess();

    void onDone();

    void onErrorRedirect(String url, PiaError error);

    void onUnidentifiedRedirect(String url, PiaError error);

    void onTerminalUrl(String url, String terminalUrl);
}
