/*
 * Hooks the meta package into the SDK provider lifecycle: loading the class registers one instance
 * with MetaProvider, and the callbacks forward to MetaServices and MetaLoader.
 */
package com.fenrelio.sdk.meta;

import android.content.Context;

import com.fenrelio.sdk.common.MetaProvider;
import com.fenrelio.sdk.common.SdkConfig;

public class MetaModule extends MetaProvider {
    static {
        MetaProvider.setInstance(new MetaModule());
    }

    @Override
    protected void destroy() {
        MetaServices.destroy();
    }

    @Override
    protected void start(Context context, SdkConfig sdkConfig) {

    }

    @Override
    protected void stop(Context context) {

    }

    @Override
    protected void init(Context context) {
        MetaServices.init(context);
    }

    @Override
    protected void setMetaEnabled(boolean enabled) {
        // The enabled flag is passed on as the offline bundle installation-in-progress state.
        MetaLoader.setOfflineBundleInstallationInProgress(enabled);
    }

    private MetaModule() {}
}
