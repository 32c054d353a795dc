/*
 * Runs the SDK's start and stop lifecycle through a single shared instance that drives a fixed
 * list of LifecycleModule objects. start() is accepted only from status 0, 2 or -1; it moves to 3
 * and hands SdkLoader a SetupCallback whose stage 1 initializes modules and registers a network
 * listener, whose stage 5 starts modules and reports success, and whose failure sets status -1.
 * Observers of getObservable() receive the SdkConfig when config is ready, the SdkLoadException on
 * failure, or the status Integer (5) on success. Network changes reach the modules only while the
 * status is 5, and stop() turns a started SDK back to status 2.
 */
package com.fenrelio.sdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.jaredrummler.android.device.DeviceName;
import com.mapbox.mapboxsdk.Mapbox;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.Foreground;
import com.fenrelio.sdk.utils.PermissionChecker;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.NetworkUtils;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.inject.Inject;

public final class FenrelioClient {
    /**
     * Created lazily by getInstance(); because the constructor appends to the static MODULES list,
     * only one instance may ever be built or the modules would be registered twice.
     */
    private static FenrelioClient INSTANCE;
    /**
     * Every lifecycle loop walks this list front to back, so its order is the order of init,
     * start, stop, destroy and network notifications.
     */
    private static final List<LifecycleModule> MODULES;

    static {
        // Runs once when the class is first loaded, so the native library call and the vector
        // setting come before getInstance() can build the instance.
        NativeLibLoader.loadNativeLibrary();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); // Load vectors from XML resource.
        MODULES = new ArrayList<>();
    }

    /**
     * Set by start() and used later by the loader callbacks and stopModules(), so those paths
     * depend on start() having run first.
     */
    private Context appContext;

    /**
     * Filled by inject(); while either of these fields is still null, the next accepted start()
     * injects again.
     */
    @Inject
    String type1;
    @Inject
    Integer type2;

    // Status values: -1 load error, 0 not initialized, 1 config ready, 2 stopped, 3 loading config, 5 started
    private int status = 0;
    /**
     * Holds the last load failure; each accepted start() clears it and onSdkLoadError() sets it.
     */
    private SdkLoadException sdkLoadingException = null;
    /**
     * The caller's callback for the current start; onStarted() clears it, so onStarted is
     * delivered to it only once.
     */
    private SdkStartCallback callback = null;
    /**
     * Kept so that a later stage 1 can unregister the old callback before registering a new one;
     * stop() leaves it registered, and only the status check inside it silences it.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private final ChangeNotifier observable = new ChangeNotifier();

    /**
     * Observable.setChanged() is protected, and notifyObservers() does nothing unless the changed
     * flag is set, so every notification here calls markChanged() first.
     */
    private static final class ChangeNotifier extends Observable {
        void markChanged() {
            super.setChanged();
        }
    }

    /**
     * Registers eleven modules, with storage first and PreferenceServices last, so
     * PreferenceServices is the last module to receive the config in startModules().
     */
    private FenrelioClient() {
        MODULES.add(StorageProvider.getInstance());
        MODULES.add(new HealthMonitor());
        MODULES.add(LocationModuleProvider.getInstance());
        MODULES.add(MetaProvider.getInstance());
        MODULES.add(SearchProvider.getInstance());
        MODULES.add(DirectionsProvider.getInstance());
        MODULES.add(GeofenceProvider.getInstance());
        MODULES.add(LiveProvider.getInstance());
        MODULES.add(TelemetryProvider.getInstance());
        MODULES.add(new EidUpdater());
        MODULES.add(PreferenceServices.getInstance());
    }

    private static void checkPermissions(final Context context, final SdkConfig config) {
        final String trigger = config.getPermissionCheckTrigger();
        // compareTo returns 0 only for an equal string, so the check runs only for the exact
        // trigger "on_sdk_start"; the trigger must not be null.
        if (trigger.compareTo("on_sdk_start") == 0) {
            PermissionChecker.check(context);
        }
    }

    private SdkLoader.SetupCallback createClient() {
        return new SdkLoader.SetupCallback() {
            @Override
            public void onConfig(final SdkConfig config) {
                // Domain warnings are logged before observers receive the config.
                warnAboutNonMigratedUrls(config);
                doNotifySdkConfigReady(config);
            }

            @Override
            public void onFailure(final SdkLoadException error) {
                onSdkLoadError(error);
            }

            @Override
            public void onStage(final int status) {
                // The status is stored before any module work, so the network callbacks and
                // getStatus() already see the new stage.
                setStatus(status);
                // Stage 1 means the config is ready: modules are initialized, then the network
                // listener is registered.
                if (status == 1) {
                    initModules(appContext);
                    // A start that follows stop() reaches this point again; without the
                    // unregister, both the old and the new callback would forward every network
                    // event.
                    if (FenrelioClient.this.networkCallback != null) {
                        ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(FenrelioClient.this.networkCallback);
                    }
                    FenrelioClient.this.networkCallback = createNetworkCallback();
                    setNetworkListener(appContext, FenrelioClient.this.networkCallback);
                } else if (status == 5) {
                    // Modules start with the process-wide default SdkConfig, not the config object
                    // that was passed to start().
                    final SdkConfig sdkConfig = SdkConfig.getDefault();
                    startModules(appContext, sdkConfig);
                    // Permissions are checked only after all modules have started, and success is
                    // reported last.
                    checkPermissions(appContext, sdkConfig);
                    onStarted();
                }
            }
        };
    }

    private ConnectivityManager.NetworkCallback createNetworkCallback() {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Events that arrive while the SDK is loading or stopped are dropped, so modules
                // hear about the network only between start and stop.
                if (status == 5) {
                    Monitor.add("[NETWORK]", "Network available");
                    for (final LifecycleModule module : MODULES) {
                        module.onNetworkAvailable();
                    }
                }
            }

            @Override
            public void onLost(Network network) {
                if (status == 5) {
                    Monitor.add("[NETWORK]", "Network lost");
                    for (final LifecycleModule module : MODULES) {
                        module.onNetworkLost();
                    }
                }
            }
        };
    }

    private void destroyModules() {
        for (final LifecycleModule module : MODULES) {
            module.destroy();
        }
    }

    private void doInitMapbox(final Context context) {
        // Under test the Mapbox instance is created later on the main thread, so load() goes on
        // without waiting for it; otherwise it is created right away on the calling thread.
        if (Utils.isRunningTest()) {
            new Handler(Looper.getMainLooper()).post(() -> Mapbox.getInstance(context, ""));
        } else {
            Mapbox.getInstance(context, "");
        }
    }

    /**
     * Sends the config itself as the argument to observers.
     */
    private void doNotifySdkConfigReady(final SdkConfig sdkConfig) {
        observable.markChanged();
        observable.notifyObservers(sdkConfig);
    }

    public static FenrelioClient getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FenrelioClient();
        }
        return INSTANCE;
    }

    /**
     * Unlike doInitMapbox(), this creates a Mapbox instance only when none exists yet.
     */
    public static void initMapbox(final Context context) {
        if (!Mapbox.hasInstance()) {
            Mapbox.getInstance(context, "");
        }
    }

    private static void initModules(final Context context) {
        for (final LifecycleModule module : MODULES) {
            module.init(context);
        }
        // Foreground is initialized only after every module's init() has returned.
        Foreground.init(context);
    }

    private void inject() {
        // Injects into the shared instance returned by getInstance(), which is this object once
        // the instance has been created.
        SdkComponentImpl.create().inject(FenrelioClient.getInstance());
    }

    /**
     * The preference manager is set up first so later steps can read preferences; the log output
     * and the Mapbox setup come before the loader, whose callback then drives the stage changes.
     */
    private void load(final Context context, final SdkConfig config, final SdkLoader.SetupCallback callback) {
        FenrelioPreferenceManager.getInstance().init(context);
        printGreetings(context);
        printDeviceInfo(context);
        doInitMapbox(context);
        new SdkLoader().start2(context, config, callback);
    }

    private void onSdkLoadError(final SdkLoadException error) {
        Monitor.e("=================== ERROR ==================");
        Monitor.e("Fenrelio SDK FAILED to start:" + error);
        Monitor.e("(ง⌐□ل͜□)ง");
        Monitor.e(error);
        // Status -1 lets a later start() be accepted again.
        setStatus(-1);
        sdkLoadingException = error;
        if (callback != null) {
            callback.onError(error);
        }
        observable.markChanged();
        // Observers receive the exception object, which is how they tell a failure apart from a
        // config or a status.
        observable.notifyObservers(error);
    }

    private void onStarted() {
        Monitor.add("[  SDK  ]", "=========== ALL SYSTEMS NOMINAL ============");
        if (callback != null) {
            // The callback is cleared after use, so a repeat notification cannot reach it.
            callback.onStarted();
            callback = null;
        }
        observable.markChanged();
        observable.notifyObservers(status);
    }

    private static void printDeviceInfo(final Context context) {
        // The device name lookup reports back through a callback; when it returns no info nothing
        // is logged, and the error is ignored.
        DeviceName.with(context).request((info, error) -> {
            if (info != null) {
                Monitor.add("[ PHONE ]", "Device info:");
                Monitor.add("[ PHONE ]", "... manufacturer: " + Build.MANUFACTURER);
                Monitor.add("[ PHONE ]", "... market name: " + info.marketName);
                Monitor.add("[ PHONE ]", "... model: " + info.model);
                Monitor.add("[ PHONE ]", "... code name: " + info.codename);
                Monitor.add("[ PHONE ]", "... device name: " + info.getName());
                Monitor.add("[ PHONE ]", "... id: " + Utils.getDeviceInfo());
            }
        });
    }

    private static void printGreetings(final Context context) {
        Monitor.print("[  SDK  ]", "=============== FENRELIO SDK ==============");
        Monitor.print("[  SDK  ]", "SDK version: " + SdkInfo.getVersionName());
        Monitor.print("[  SDK  ]", "SDK version code: " + SdkInfo.getVersionCode());
        Monitor.print("[  SDK  ]", "SDK artifact: " + SdkInfo.getArtifactInfo());
        Monitor.print("[  SDK  ]", "Map SDK version: " + SdkInfo.getMapSdkVersion());
        Monitor.print("[  SDK  ]", "process: " + Utils.getAppProcessName(context));
        Monitor.print("[  SDK  ]", "app version: " + Utils.getAppVersionInfo(context));
        Monitor.print("[  SDK  ]", "pid: " + android.os.Process.myPid());
        Monitor.print("[  SDK  ]", "API level: " + android.os.Build.VERSION.SDK_INT);
        Monitor.print("[  SDK  ]", "network info: " + NetworkUtils.describeNetwork(context));
        Monitor.print("[  SDK  ]", "architecture info: " + android.os.Build.CPU_ABI);
    }

    private static void setNetworkListener(final Context context, final ConnectivityManager.NetworkCallback networkCallback) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 24 the callback follows the system's default network; on older versions it
        // receives events for each network that has internet capability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            connectivityManager.registerNetworkCallback((new NetworkRequest.Builder()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
        }
    }

    private void setStatus(final int status) {
        this.status = status;
        Monitor.print("[  SDK  ]", "status: " + status);
    }

    public void deleteCaches(final Context context, final String apiKeyForCurrentSession) {
        // The cache is cleared unless the configured key equals the given one: with configured key
        // "A", passing "B" or having no configured key clears it, while passing "A" keeps it.
        final String apiKey = SdkConfig.getDefault().getApiKey();
        if (apiKey == null || !apiKey.equals(apiKeyForCurrentSession)) {
            Monitor.add("[SERVICE]", "deleteCaches()");
            FileServices.getFileCache().clearCache();
        }
    }

    public String getDebugString() {
        // Joins the two injected values with a dash, for example "x" and 3 give "x-3", and
        // "null-null" before injection.
        return type1 + "-" + type2;
    }

    public Observable getObservable() {
        return observable;
    }

    public SdkLoadException getSdkLoadingException() {
        return sdkLoadingException;
    }

    public int getStatus() {
        return status;
    }

    private static void startModules(final Context context, final SdkConfig sdkConfig) {
        for (final LifecycleModule module : MODULES) {
            module.start(context, sdkConfig);
        }
    }

    private boolean shouldInjectDependencies() {
        return type1 == null || type2 == null;
    }

    private void stopModules() {
        for (final LifecycleModule module : MODULES) {
            // Uses the stored application context, so start() must have run before this.
            module.stop(appContext);
        }
    }

    public void start(final Context context, final SdkConfig config, final SdkStartCallback callback) {
        // Starting is allowed only when not initialized, stopped or failed; a start during loading
        // (3), at config ready (1) or once started (5) is rejected.
        if (status == 0
                || status == 2
                || status == -1) {
            // Only the application context is kept, so the caller's context is not held.
            this.appContext = context.getApplicationContext();
            this.callback = callback;
            if (shouldInjectDependencies()) {
                inject();
            }
            // Status 3 is set before loading, so a second start() during loading is rejected.
            setStatus(3);
            sdkLoadingException = null;
            load(context, config, createClient());
            // onStarting is called only after load() has returned.
            if (callback != null) {
                callback.onStarting();
            }
        } else {
            // The rejection is logged and reported, and the running SDK is left unchanged.
            Monitor.d("FenrelioClient not restarted. Call stop() first.");
            if (callback != null) {
                callback.onRejected();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private static void warnAboutNonMigratedUrls(final SdkConfig config) {
        // A host ending in ".com" gets a warning and a missing host gets an error log; config
        // loading goes on in both cases.
        for (final Uri uri : config.getAllUris()) {
            if (uri.getHost() != null) {
                if (uri.getHost().endsWith(".com")) {
                    Monitor.w("using old domain: " + uri.toString());
                }
            } else {
                Monitor.e("invalid domain: " + uri.toString());
            }
        }
    }

    public void setLanguage(final String languageCode) {
        // Before PreferenceServices has a config, the call is queued and applied once the SDK
        // starts.
        PreferenceServices.setLanguage(languageCode);
    }

    public void stop() {
        // Only a started SDK is shut down; in any other status this call does nothing.
        if (status == 5) {
            Monitor.add("[SERVICE]", "========== FENRELIO SDK SHUTDOWN ==========");
            // Modules are stopped before they are destroyed; then the default config is cleared
            // and status 2 allows a later start().
            stopModules();
            destroyModules();
            SdkConfig.setDefault(null);
            Foreground.get().removeAllListeners();
            setStatus(2);
        }
    }
}
