/*
 * Tracks whether a loading or error screen is up and forwards each request to the host view. Each
 * show method sets the visible flag, builds a fresh view through LoadingScreenFactory and passes
 * it to LoadingScreenView.show, while hide clears the flag and asks the host to remove the screen.
 * The flag only mirrors calls made through this class, so isShowing reports what was last
 * requested, not what the host actually displays.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.view.View;

import com.fenrelio.sdk.common.SdkLoadException;

class LoadingScreenController {

    /**
     * Host side that places or removes the built view; show receives a newly built view on every
     * call.
     */
    interface LoadingScreenView {
        void hide();

        void show(View loadingScreenView);
    }

    private final Context context;
    private final LoadingScreenView view;
    /**
     * Set true by every show method and false only by hide; starts false, so isShowing is false
     * before any call.
     */
    private boolean visible = false;

    LoadingScreenController(Context context, LoadingScreenView view) {
        this.context = context;
        this.view = view;
    }

    void showStyleError(String fileName, View.OnClickListener callback) {
        visible = true;
        view.show(LoadingScreenFactory.styleFailedView(context, fileName, callback));
    }

    void showInitializing() {
        visible = true;
        view.show(LoadingScreenFactory.initProgressView(context));
    }

    void showProgress() {
        visible = true;
        view.show(LoadingScreenFactory.progressView(context));
    }

    void showNotStarted() {
        visible = true;
        view.show(LoadingScreenFactory.notStartedView(context));
    }

    void hide() {
        visible = false;
        view.hide();
    }

    void showStartFailure(SdkLoadException e) {
        visible = true;
        view.show(LoadingScreenFactory.startFailureView(context, e));
    }

    void showBluetoothProblem(View.OnClickListener callback) {
        visible = true;
        view.show(LoadingScreenFactory.bluetoothProblemView(context, callback));
    }

    void showInternetRequired(View.OnClickListener callback) {
        visible = true;
        view.show(LoadingScreenFactory.internetRequiredView(context, callback));
    }

    void showBluetoothFatal(View.OnClickListener callback) {
        visible = true;
        view.show(LoadingScreenFactory.bluetoothFatalView(context, callback));
    }

    boolean isShowing() {
        return visible;
    }

}
