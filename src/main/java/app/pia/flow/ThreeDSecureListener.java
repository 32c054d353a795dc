/*
 * Activity listener whose constructor ignores the given activity and whose onStart and onStop do
 * nothing.
 */
package app.pia.flow;

import app.base.BaseActivity;

import eu.quamera.pia.ui.webview.ThreeDSecureActivity;

public class ThreeDSecureListener implements BaseActivity.ActivityListener {

    public ThreeDSecureListener(ThreeDSecureActivity view) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
