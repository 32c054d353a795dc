/*
 * Contract for starting a service from an install request and reporting progress, errors, offline
 * bundle events, and start and stop back through a callback.
 */
package com.fenrelio.sdk.common;

import android.content.Context;

interface ServiceLauncher {

    boolean isReady();

    void start(Context context,
                      InstallRequest installRequest,
                      LaunchCallback callback);

    interface LaunchCallback {
        void onProgress(String message);
        void onError(String message);
        void onOfflineBundleReady(OfflineBundle bundle);
        void onOfflineBundleInstallStarted();
        void onStarted();
        void onStopped();
    }
}
