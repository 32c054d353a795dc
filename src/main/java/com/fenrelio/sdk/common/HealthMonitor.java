/*
 * Applies the developer-option bits from the SDK config each time the module starts. It runs or
 * stops the health-check registry and the EID and location monitors registered in it, and can wrap
 * the default uncaught-exception handler with logging. It also sets the upgrade receiver and
 * storage cache-age flags. stop only stops and removes the monitors, leaving the registry running
 * and any installed handler in place; init and destroy do nothing.
 */
package com.fenrelio.sdk.common;

import android.content.Context;

import com.fenrelio.sdk.common.internal.OnUpgradeReceiver;
import com.fenrelio.sdk.utils.internal.HealthCheckRegistry;
import com.fenrelio.sdk.utils.internal.LocationSampleRecorder;
import com.fenrelio.sdk.utils.internal.Monitor;

final class HealthMonitor extends LifecycleModule
{
    private EidMonitor eidMonitor = null;
    private LocationSampleRecorder locationMonitor = null;

    private void applyDeveloperOptions(Context context, SdkConfig config)
    {
        final int developerOptions = config.getDeveloperOptions();

        if (DeveloperOptions.isHealthMonitorEnabled(developerOptions)) {
            HealthCheckRegistry.start();

            if (DeveloperOptions.isEidMonitorEnabled(developerOptions)) {
                HealthCheckRegistry.register(eidMonitor = new EidMonitor(context));
            }
            else {
                HealthCheckRegistry.unregister(eidMonitor);
                eidMonitor = null;
            }

            if (DeveloperOptions.isLocationMonitorEnabled(developerOptions)) {
                // Stops a recorder left from an earlier start before replacing it, so two
                // recorders don't sample at once.
                if (locationMonitor != null) {
                    locationMonitor.stop();
                }

                locationMonitor = new LocationSampleRecorder(60);
                locationMonitor.start(
                        context,
                        DeveloperOptions.isMonitorEnabled(developerOptions),
                        true
                    );
                HealthCheckRegistry.register(locationMonitor);
            }
            else if (locationMonitor != null) {
                locationMonitor.stop();
                HealthCheckRegistry.unregister(locationMonitor);
                locationMonitor = null;
            }
        }
        else {
            // With the health monitor off, both monitors are dropped before the registry itself is
            // stopped.
            HealthCheckRegistry.unregister(eidMonitor);
            eidMonitor = null;

            if (locationMonitor != null) {
                locationMonitor.stop();
                locationMonitor = null;
            }

            HealthCheckRegistry.stop();
        }

        // Each call wraps whatever handler is current, so starting twice with this bit set logs
        // each uncaught exception twice before the original handler runs.
        if (DeveloperOptions.isStackTracingEnabled(developerOptions)) {
            installExceptionHandler();
        }

        // These two flags are applied whether or not the health monitor is enabled.
        OnUpgradeReceiver.setEnabled(DeveloperOptions.isPersistentOfflineBundleEnabled(developerOptions));
        StorageProvider.getInstance().setCacheAgeAccelerated(DeveloperOptions.isCacheAgeAccelerationEnabled(developerOptions));
    }

    @Override
    protected void init(Context context)
    {
        // nothing
    }

    @Override
    protected void start(Context context, SdkConfig config)
    {
        applyDeveloperOptions(context, config);
    }

    @Override
    protected void stop(Context context)
    {
        // Unregisters only the monitors that exist, leaving the registry and the exception handler
        // as they are.
        if (eidMonitor != null) {
            HealthCheckRegistry.unregister(eidMonitor);
            eidMonitor = null;
        }

        if (locationMonitor != null) {
            locationMonitor.stop();
            HealthCheckRegistry.unregister(locationMonitor);
            locationMonitor = null;
        }
    }

    @Override
    protected void destroy()
    {
        // nothing
    }

    private void installExceptionHandler()
    {
        // The previous default handler is captured so it still runs after logging; when there is
        // none, the process exits with status 2.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                (uncaughtExceptionThread, exception) -> {
                    // HERE AN ERROR HAPPENED AT UNKNOWN THREAD, JUST DUMP THE STACKTRACE
                    Monitor.e(exception);
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(uncaughtExceptionThread, exception);
                    }
                    else {
                        System.exit(2);
                    }
                }
            );
    }
}
