package app.reference.app.attest.apdu.apdu;

import app.pia.flow.webview.WebViewPresenter;
import app.reference.app.attest.lifecycle.Lifecycle;

/**
 * Presenter of a web view screen; it follows the screen's lifecycle.
 */
public interface WebViewBasePresenter extends WebViewPresenter {
    void onResume(Lifecycle owner);

    void onPause();

    void onStop();
}
