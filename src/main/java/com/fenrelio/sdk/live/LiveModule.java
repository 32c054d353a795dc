/*
 * Connects the Live feature to the SDK lifecycle: start and stop are passed on to LiveServices,
 * and init and destroy do nothing.
 */
package com.fenrelio.sdk.live;

import android.content.Context;

import com.fenrelio.sdk.common.LiveProvider;
import com.fenrelio.sdk.common.SdkConfig;

public class LiveModule extends LiveProvider {

    static {
        // Runs once when the class is loaded, registering this module as the provider instance.
        setInstance(new LiveModule());
    }

    @Override
    protected void init(Context context) {
    }

    @Override
    protected void start(Context context, SdkConfig sdkConfig) {
        LiveServices.start(context, sdkConfig);
    }

    @Override
    protected void stop(Context context) {
        LiveServices.stop(context);
    }

    @Override
    protected void destroy() {
    }
}
