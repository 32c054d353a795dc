/*
 * Drives SDK startup from an API key to a ready state, reporting to a SetupCallback. start2 checks
 * the key, parses the token, starts storage and asks ConfigLoader for a config. A loaded or merged
 * config goes through startSdk, while no config plus a bundle source goes through startOffline.
 * Either may run the offline-bundle installer, whose callbacks on this object end in
 * finishStartup; the failed flag and the config field, set only on the offline path, change how
 * those callbacks react.
 */
package com.fenrelio.sdk.common;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.sdk.common.internal.OnUpgradeReceiver;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaItemFactory;
import com.fenrelio.sdk.meta.MetaLoader;
import com.fenrelio.sdk.meta.MetaQuery;
import com.fenrelio.sdk.search.SearchManager;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.Arrays;
import java.util.List;

final class SdkLoader implements ServiceLauncher.LaunchCallback
{
    //
    // STATIC

    private static class PopulateSearchTask extends AsyncTask<Void, Void, Void>
    {
        private final List<MetaFeature> buildings;
        private final List<MetaFeature> features;

        /**
         * Runs on an AsyncTask worker: adds the POI items and then the building items to the
         * shared search repository, and registers a PersonItemUpdater built from the same
         * buildings.
         */
        @Override
        protected Void doInBackground(Void... voids)
        {
            SearchManager.getRepository().add(MetaItemFactory.from(features));
            SearchManager.getRepository().add(MetaItemFactory.from(buildings));
            SearchManager.addIndexUpdater(new PersonItemUpdater(buildings));
            Monitor.d("SearchRepository is now populated: " + SearchManager.getRepository().getSize());
            return null;
        }

        private PopulateSearchTask(List<MetaFeature> buildings, List<MetaFeature> features)
        {
            this.buildings = buildings;
            this.features = features;
        }
    }

    private static void loadPoiSearch(final Context context, SdkConfig config)
    {
        if (!config.isSearchEnabled()) {
            return;
        }

        MetaQuery query = new MetaQuery.Builder(context, MetaQuery.DataType.POINTS_OF_INTEREST)
                    .name("search-repository")
                    .build();

        // Chains two loads: first these POIs, then the buildings in populateSearch, and only after
        // that the background task that indexes both.
        MetaLoader.load(query, result -> populateSearch(context, result.getMetaFeatures()));
    }

    /**
     * Compares the stored setup-version with the config's offline bundle version; a version
     * reinstall needs both to be non-zero and different. Examples: stored 0 and loaded 7 gives no
     * version reinstall but stores 7; stored 7 and loaded 8 reinstalls and stores 8; stored 7 and
     * loaded 0 does not reinstall and stores 0.
     */
    private static boolean shouldReinstallBundle(final Context context, SdkConfig loadedConfig)
    {
        //
        // Reinstall if the config asks for it, an app upgrade requested it,
        // or the offline bundle version differs from the stored `setup-version`.

        final FenrelioPreferenceManager preferenceManager = FenrelioPreferenceManager.getInstance();
        final long currentValue = preferenceManager.getPreference("setup-version", 0L);
        final long loadedValue = loadedConfig.getOfflineBundleVersion();
        boolean reinstallByVersion = false;

        if (currentValue != 0 && loadedValue != 0 && loadedValue != currentValue) {
            reinstallByVersion = true;
            Monitor.add("[SERVICE]", "offlineBundleVersion changed from " + currentValue + " to " + loadedValue);
        }

        // The stored value is updated whenever it differs, including to 0, so a non-zero version
        // that follows a stored 0 is not treated as a change.
        if (currentValue != loadedValue) {
            preferenceManager.writePreference("setup-version", loadedValue);
        }

        return loadedConfig.uninstallOfflineBundle() || OnUpgradeReceiver.shouldUninstallOfflineBundle(context) || reinstallByVersion;
    }

    //
    // FIELDS

    interface SetupCallback
    {
        /**
         * Stages reported here are 1 after storage starts, 4 before the bundle installer runs and
         * 5 when startup finishes.
         */
        void onStage(int stage);

        void onConfig(SdkConfig config);

        void onFailure(SdkLoadException ex);
    }

    /**
     * Set once a failure has been reported; later installer events are then ignored.
     */
    private boolean failed = false;

    /**
     * Config used when starting directly from the offline bundle.
     */
    private SdkConfig config = null;

    /**
     * Context and listener are set by start2 and used by every other path, so start2 has to run
     * before any installer callback.
     */
    private Context context;

    private ConfigToken accessToken;

    private SetupCallback listener;

    //
    // INSTALLERS

    private final ServiceLauncher installer = new CachedOfflineBundleInstaller();

    //
    // INSTALLERS: OFFLINE

    private void startOffline(Context context, SdkConfig loadedConfig)
    {
        // Setting config marks the offline path; onProgress and onStarted act only when it is
        // non-null.
        config = loadedConfig;
        uninstallIfNeeded(context, loadedConfig);
        InstallRequest request = createBundleTask(loadedConfig);
        // No null check is needed here: onNoConfig calls this only when an asset or a download is
        // configured, so createBundleTask never reaches its null branch.
        runBundleTask(request);
    }

    //
    // LAUNCHER (INSTALLER == ServiceLauncher)

    @Override
    public void onStopped()
    {
        final SdkConfig sdkConfig = SdkConfig.getDefault();
        SearchProvider.getInstance().initSearch(context, sdkConfig);
        finishStartup(context, sdkConfig);
    }

    @Override
    public void onOfflineBundleInstallStarted()
    {
        if (!failed) {
            final SdkConfig sdkConfig = SdkConfig.getDefault();
            SearchProvider.getInstance().initSearch(context, sdkConfig);
            // The listener gets the default config here only when the token has a config, and
            // nothing happens at all once a failure has been reported.
            if (accessToken.hasConfig()) {
                listener.onConfig(sdkConfig);
            }
        }
    }

    @Override
    public void onOfflineBundleReady(OfflineBundle bundle)
    {
        if (!failed) {
            SdkConfig sdkConfig = SdkConfig.getDefault();
            try {
                // Region and URI checks run before finishing; if either throws, the failure is
                // reported and startup stops here.
                OfflineBundleValidator.validateRegion(sdkConfig, bundle);
                OfflineBundleValidator.validateUris(sdkConfig, bundle);
            }
            catch (SdkLoadException ex) {
                fail(ex);
                return;
            }
            finishStartup(context, sdkConfig);
        }
        else {
            installer.isReady();
        }
    }

    @Override
    public void onError(String msg)
    {
        // Installer errors are wrapped with codes -102 and 0 and reported through fail.
        fail(new SdkLoadException(
                    -102,
                    0,
                    msg
                )
            );
    }

    //
    // CALLBACK SYNC

    private void startSdk(Context context, SdkConfig config)
    {
        // INIT MONITOR FOR DEVELOPER OPTIONS
        Monitor.start(context, DeveloperOptions.isMonitorEnabled(config.getDeveloperOptions()), true);

        // The loaded config becomes the default before storage is configured and the listener is
        // told of it; any reinstall runs after that.
        SdkConfig.setDefault(config);
        StorageProvider.getInstance().configure(context, config);
        listener.onConfig(config);

        uninstallIfNeeded(context, config);
        InstallRequest request = createBundleTask(config);
        // With a bundle request, search setup and finishing wait for the installer callbacks;
        // without one, they happen right away.
        if (request != null) {
            runBundleTask(request);
        }
        else {
            SearchProvider.getInstance().initSearch(context, config);
            finishStartup(context, config);
        }
    }

    /**
     * Accepts a key with exactly three dot-separated non-empty parts: "a.b.c" passes, while
     * "a..c", "a.b" and null fail.
     */
    private static boolean isValidApiKey(String apiKey)
    {
        if (apiKey == null || apiKey.isEmpty()) {
            return false;
        }

        final String[] parts = apiKey.split("\\.");
        if (parts.length != 3 || Arrays.asList(parts).contains("")) {
            return false;
        }

        return true;
    }

    /**
     * The two early failures below return before startServices, so storage is not started and
     * stage 1 is never reported.
     */
    void start2(Context context, final SdkConfig config, SetupCallback listener)
    {
        this.context = context;
        this.listener = listener;

        if (!isValidApiKey(config.getApiKey())) {
            fail(new SdkLoadException(
                        -103,
                        0,
                        "bad API Key"
                    )
                );
            return;
        }

        // INIT TOKEN
        accessToken = ConfigToken.parse(config.getApiKey());
        TokenGuard.setToken(config.getApiKey());

        //
        // API KEY (WITH CHECKSUM) VALIDATION

        if (accessToken.hasChecksum() && !TokenGuard.containsBlacklistedFrame()) {
            fail(new SdkLoadException(
                        -100,
                        4,
                        "Warning! The Fenrelio Access Token you are using is not compatible with this SDK version."
                    )
                );
            return;
        }

        // INIT SERVICES
        startServices(context, config);

        // LOAD THE CONFIG FOR THIS ACCESS TOKEN

        ConfigLoader loader = new ConfigLoader(context);
        // The callback's config parameter shadows start2's, so onConfigLoaded uses the loaded
        // config alone, while onBuilderLoaded merges the caller's values into the builder.
        loader.load(accessToken, config, new ConfigLoader.ConfigLoadCallback()
        {
            @Override
            public void onConfigLoaded(SdkConfig config)
            {
                startSdk(context, config);
            }

            @Override
            public void onBuilderLoaded(SdkConfig.Builder builder)
            {
                Monitor.d("with this API Key, custom SdkConfig is not allowed (1)");

                SdkConfig mergedConfig = mergeConfig(builder, config);
                startSdk(context, mergedConfig);
            }

            @Override
            public void onNoConfig()
            {
                // no SdkConfig file found; may or may not have OfflineBundle

                if (config.getOfflineBundleAsset() != null || config.downloadOfflineBundle()) {
                    Monitor.d("with this API Key, custom SdkConfig is not allowed (2)");

                    // Without a config file, the caller's config is used as is to install the
                    // bundle from an asset or a download.
                    startOffline(context, config);
                }
                else {
                    fail(new SdkLoadException(
                                -100,
                                5,
                                "Expecting specific SdkConfig but don't know where to look for it"
                            )
                        );
                }
            }

            @Override
            public void onError(SdkLoadException ex)
            {
                fail(ex);
            }
        });
    }

    /**
     * The listener hears of the failure before the flag is set; afterwards
     * onOfflineBundleInstallStarted, onOfflineBundleReady and onProgress skip their normal work.
     */
    private void fail(SdkLoadException ex)
    {
        listener.onFailure(ex);
        failed = true;
    }

    /**
     * Monitor is started here with the caller's options and again in startSdk with the loaded
     * config's options.
     */
    private void startServices(Context context, SdkConfig config)
    {
        // INIT MONITOR FOR DEV OPTIONS
        Monitor.start(context, DeveloperOptions.isMonitorEnabled(config.getDeveloperOptions()), true);

        // INIT STORAGE
        final StorageProvider storageProvider = StorageProvider.getInstance();
        storageProvider.init(context);
        storageProvider.start(context, config);
        listener.onStage(1);
    }


    //
    // CONFIG (MERGE, PARSE)

    private static SdkConfig mergeConfig(SdkConfig.Builder builder, final SdkConfig config)
    {
        //
        // merging the SdkConfig

        builder.name(config.getName())
                .apiKey(config.getApiKey())
                .offlineBundleVersion(config.getOfflineBundleVersion())
                .downloadOfflineBundle(config.downloadOfflineBundle())
                .installOfflineBundle(config.getOfflineBundleAsset())
                .uninstallOfflineBundle(config.uninstallOfflineBundle());

        //
        // Developer Options

        if(config.getDeveloperOptions() != -1){
            // The caller's developer options win unless they are -1. Example: caller 5 gives 5;
            // caller -1 with builder 3 keeps 3; caller -1 with builder -2 takes the defaults.
            builder.developerOptions(config.getDeveloperOptions());
        }
        else if (builder.getDeveloperOptions() == -2) {
            // neither config nor builder set developer options: fall back to the defaults
            builder.developerOptions(DeveloperOptions.getDefaultOptions());
        }

        // The returned config carries the caller's name, key and offline bundle settings over
        // whatever the builder loaded.
        return builder.build();
    }

    //
    // SDK AND OFFLINE BUNDLE STUFF

    private static InstallRequest createBundleTask(SdkConfig config)
    {
        // An asset takes precedence over a download; with neither, null tells startSdk to finish
        // without the installer.
        if (config.getOfflineBundleAsset() != null) {
            return InstallRequest.fromAsset(config.getOfflineBundleAsset());
        }

        if (config.downloadOfflineBundle()) {
            return InstallRequest.fromUri(config.getOfflineDataUri());
        }

        return null;
    }

    private void runBundleTask(InstallRequest request)
    {
        listener.onStage(4);
        installer.start(context, request, this);
    }

    //
    // FINISH SDK STARTUP

    private void uninstallIfNeeded(final Context context, SdkConfig loadedConfig)
    {
        // When a reinstall is due, the installer's isReady is called and the upgrade receiver's
        // uninstall request is cleared so it does not trigger again on the next start.
        if (shouldReinstallBundle(context, loadedConfig)) {
            installer.isReady();
            OnUpgradeReceiver.setShouldUninstallOfflineBundle(context, false);
        }
    }

    private void finishStartup(final Context context, SdkConfig sdkConfig)
    {
        // Stage 5 is reported right after these loads are requested; it does not wait for
        // PopulateSearchTask, which runs on the thread pool.
        loadPoiSearch(context, sdkConfig);
        testFloorfences(context);
        listener.onStage(5);
    }

    private static void populateSearch(final Context context, final List<MetaFeature> features)
    {
        // Loads the buildings, then hands them with the POIs to a task on THREAD_POOL_EXECUTOR, so
        // indexing runs off the calling thread rather than on the serial default executor.
        MetaLoader.load(
                new MetaQuery.Builder(context, MetaQuery.DataType.BUILDINGS)
                        .name("search-repository")
                        .build(),
                result -> new PopulateSearchTask(result.getMetaFeatures(), features).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            );
    }

    private static void testFloorfences(final Context context)
    {
        // Passes the loaded buildings, wrapped in a BuildingLocator, to the directions module's
        // handleRoute.
        MetaLoader.load(
                new MetaQuery.Builder(context, MetaQuery.DataType.BUILDINGS)
                        .name("floorfence-tester")
                        .build(),
                result -> DirectionsProvider.getInstance()
                        .handleRoute(new BuildingLocator(context, result.getMetaFeatures()))
            );
    }

    //
    // HELPERS (INSTALLERS)

    @Override
    public void onProgress(String text)
    {
        // Acts only on the offline path and before any failure: the config is reloaded for the
        // token, with no caller config.
        if (!failed && config != null) {
            ConfigLoader loader = new ConfigLoader(context);
            loader.load(accessToken, null, new ConfigLoader.ConfigLoadCallback()
            {
                @Override
                public void onConfigLoaded(SdkConfig config)
                {
                    // A complete config file is rejected on this path; only a builder that can be
                    // merged with the offline config is accepted.
                    fail(new SdkLoadException(
                                -100,
                                10,
                                "Internal error: trying to use illegal config"
                            )
                        );
                }

                @Override
                public void onBuilderLoaded(SdkConfig.Builder builder)
                {
                    // Here config is the offline config field; the merged result becomes the
                    // default and configures storage.
                    SdkConfig mergedConfig = mergeConfig(builder, config);
                    SdkConfig.setDefault(mergedConfig);
                    StorageProvider.getInstance().configure(context, mergedConfig);
                }

                @Override
                public void onNoConfig()
                {
                    fail(new SdkLoadException(
                                -100,
                                11,
                                "Internal error: missing config file. Found: " + text +
                                        ", expecting: " + accessToken.getConfig()
                            )
                        );
                }

                @Override
                public void onError(SdkLoadException ex)
                {
                    fail(ex);
                }
            });
        }
    }

    @Override
    public void onStarted()
    {
        // On the offline path this callback always reports a failure naming the config file the
        // token expects.
        if (config != null) {
            fail(new SdkLoadException(
                        -101,
                        4,
                        "Check your OfflineBundle for required configuration file: " + accessToken.getConfig()
                    )
                );
        }
    }
}
