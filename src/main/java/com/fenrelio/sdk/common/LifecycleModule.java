/*
 * Base for SDK modules driven through init, start, stop and destroy. The network-change hooks do
 * nothing unless overridden.
 */
package com.fenrelio.sdk.common;

import android.content.Context;

abstract class LifecycleModule
{
    protected abstract void init(Context context);

    protected abstract void start(Context context, SdkConfig config);

    protected abstract void stop(Context context);

    protected abstract void destroy();

    protected void onNetworkAvailable() { }

    protected void onNetworkLost() { }
}
