/*
 * Holds the one Live instance that callers obtain through getLive. It starts as a stub and is
 * replaced on start by a real session or a fresh stub, depending on SdkConfig.
 */
package com.fenrelio.sdk.live;

import android.content.Context;

import com.fenrelio.sdk.common.SdkConfig;

public class LiveServices  {

    /**
     * Starting with the stub means getLive never returns null, even before start has run.
     */
    private static Live live = createMockLive();

    private LiveServices() {}

    /**
     * The stub reports "Live not enabled" to each non-null callback, ignores listeners and enable
     * calls, and is never logged in.
     */
    private static Live createMockLive() {
        return new Live() {

            @Override
            public void fetchLiveAssets(LiveAssetCallback callback) {
                if (callback != null) {
                    callback.onError("Live not enabled in SdkConfig");
                }
            }

            @Override
            public void fetchLiveUsers(String[] groups, LiveUserCallback callback) {
                if (callback != null) {
                    callback.onError("Live not enabled in SdkConfig");
                }
            }

            @Override
            public void login(LiveOptions options, LiveMapOptions mapOptions, LoginCallback callback) {
                if (callback != null) {
                    callback.onError("Live not enabled in SdkConfig");
                }
            }

            @Override
            public void logout(LoginCallback callback) {
                if (callback != null) {
                    callback.onError("Live not enabled in SdkConfig");
                }
            }

            @Override
            public void addListener(LiveUpdateListener updateListener) {
            }

            @Override
            public void enable(boolean enable) {
            }

            @Override
            public boolean isLoggedIn() {
                return false;
            }

            @Override
            public void removeListener(LiveUpdateListener updateListener) {
            }
        };
    }

    public static Live getLive() {
        return live;
    }

    /**
     * Each call replaces the instance, so a listener added to the previous instance is not carried
     * over.
     */
    static void start(Context context, SdkConfig sdkConfig) {
        if (sdkConfig.isLiveEnabled()) {
            live = new LiveSession(context, sdkConfig);
            live.enable(true);
        } else {
            live = createMockLive();
        }
    }

    /**
     * Only disables the current instance and keeps it, so getLive still returns it afterwards; on
     * the stub this does nothing.
     */
    static void stop(Context context) {
        live.enable(false);
    }
}
