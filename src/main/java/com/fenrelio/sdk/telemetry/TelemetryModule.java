/*
 * Connects the SDK's provider lifecycle to TelemetryService. Loading the class registers a single
 * instance, and each start either launches telemetry with a config built from SdkConfig or stops
 * it.
 */
package com.fenrelio.sdk.telemetry;

import android.content.Context;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.TelemetryProvider;
import com.fenrelio.sdk.common.SdkNotStartedException;
import com.fenrelio.sdk.common.FenrelioPreferenceManager;
import com.fenrelio.sdk.utils.internal.Monitor;

public class TelemetryModule extends TelemetryProvider {

    private TelemetryModule() {
    }

    static {
        // Registers the singleton with the common TelemetryProvider when this class is loaded.
        setInstance(new TelemetryModule());
    }

    @Override
    protected void destroy() {

    }

    @Override
    protected void init(Context context) {

    }

    @Override
    protected void start(Context context, SdkConfig config) {
        TelemetryConfig telemetryConfig = null;
        // Telemetry is turned on when either the "sp_preferences_diagnostics" preference is true
        // or the SDK config enables it. The diagnostics preference is checked first, so it can
        // enable telemetry even when the config disables it.
        if (FenrelioPreferenceManager.getInstance().getPreference("sp_preferences_diagnostics", false)) {
            telemetryConfig = TelemetryConfig.from(context, config);
        } else if (config.isTelemetryEnabled()) {
            telemetryConfig = TelemetryConfig.from(context, config);
        }

        if (telemetryConfig != null) {
            try {
                TelemetryService.getInstance().start(context, telemetryConfig);
            } catch (SdkNotStartedException e) {
                // A missing location source is logged rather than rethrown, so SDK start continues
                // without telemetry.
                Monitor.e(e);
            }
        } else {
            TelemetryService.getInstance().stop();
        }
    }

    @Override
    protected void stop(Context context) {
        TelemetryService.getInstance().stop();
    }
}
