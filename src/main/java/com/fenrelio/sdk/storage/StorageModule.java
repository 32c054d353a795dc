/*
 * Registers itself as the StorageProvider instance when the class loads and forwards each
 * lifecycle call to FileServices; stop does nothing.
 */
package com.fenrelio.sdk.storage;

import android.content.Context;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.StorageProvider;

/**
 * This is an internal SDK class and should not be used by clients.
 */
public class StorageModule extends StorageProvider
{
    // initializer
    static {
        // Runs once on class loading; the private constructor leaves this as the only instance.
        StorageProvider.setInstance(new StorageModule());
    }

    private StorageModule() {
    }

    @Override
    protected void init(Context context) {
        FileServices.init(context);
    }

    @Override
    protected void destroy() {
        FileServices.destroy();
    }

    @Override
    protected void start(Context context, SdkConfig config) {
        FileServices.start(context, config);
    }

    @Override
    protected void stop(Context context) {
    }

    @Override
    protected void configure(Context context, SdkConfig config) {
        FileServices.configure(context, config);
    }

    @Override
    protected void setCacheAgeAccelerated(boolean useAcceleration) {
        // Accelerated cache age is passed through as FileServices developer mode.
        FileServices.enableDeveloperMode(useAcceleration);
    }
}
