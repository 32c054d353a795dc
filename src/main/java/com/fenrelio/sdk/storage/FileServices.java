/*
 * Keeps the storage services as static state: a file cache, a file updater, a loader, a repository
 * and the SDK configuration. It also builds file queries from configured URIs. init stores the
 * application context, creates the loader and repository, and installs placeholder cache and
 * updater objects that log misuse. start then swaps in real implementations rooted in a
 * per-configuration working directory and sets isStarted. destroy clears isStarted and reinstalls
 * the placeholders. The query methods build a FileQuery for a remote path and a target file in the
 * cache and pass it to the repository. When not started, they report QueryException 109 instead.
 */
package com.fenrelio.sdk.storage;

import android.content.Context;
import android.net.Uri;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FileServices {
    /**
     * This value is a path segment of every working directory. Changing it points the cache at a
     * new, empty directory under getCacheDir.
     */
    private static final String DB_SCHEMA_VERSION = "1";

    /**
     * Set by configure and by start. The query methods read it, so start must have run before they
     * use it.
     */
    private static SdkConfig config;
    private static Context appContext;

    private static Repository repository;
    private static FileCache fileCache;
    private static FileUpdater fileUpdater;
    private static FileLoader fileLoader;

    /**
     * Set only at the end of start and cleared first in destroy. It gates all query methods and
     * whether start rebuilds the cache.
     */
    private static boolean isStarted;

    private FileServices() {
    }

    /**
     * Only records the configuration. It builds no cache and does not mark the services as
     * started.
     */
    static void configure(Context context, SdkConfig configuration) {
        config = configuration;
    }

    /**
     * The file name is the resource entry name plus ".json", so it is the same file that
     * queryRssiCorrections downloads into. Copying only when the file is missing or empty keeps an
     * existing copy.
     */
    private static void copyDefaultRssiConfigurationFileToCache(Context context) {
        final String fileName = context.getResources().getResourceEntryName(R.raw.rssi_corrections) + ".json";
        final File rssiCorrectionsFile = fileCache.getFileByName(fileName);
        if (!rssiCorrectionsFile.exists() || rssiCorrectionsFile.length() == 0) {
            FileWriter.copy(context, R.raw.rssi_corrections, rssiCorrectionsFile);
        }
    }

    /**
     * Each method logs through printError and returns null, 0 or the current date. getWorkingDir
     * and getFileByName still return usable paths, so code that only needs a location keeps
     * working before start.
     */
    private static FileCache createMockFileCache() {
        return new FileCache() {
            @Override
            public void add(String key, File file, String etag, long expiry, long modified) {
                printError();
            }

            @Override
            public void remove(String key) {
                printError();
            }

            @Override
            public String getEtag(String key) {
                printError();
                return null;
            }

            @Override
            public Date getExpirationDate(String key) {
                printError();
                return new Date();
            }

            @Override
            public Date getModifiedDate(String key) {
                printError();
                return new Date();
            }

            @Override
            public File getWorkingDir() {
                printError();
                // A null apiKey is never hashed here because "any" is a non-empty name. The
                // directory is <cacheDir>/1/any.
                return createWorkingDir(appContext, null, "any");
            }

            @Override
            public File getFileByName(String key) {
                printError();
                String workingDir = getWorkingDir().toString();
                File file = new File(workingDir + File.separator + key);
                String separator = File.separator;
                //Handle paths with subdirectories
                if (key.contains(separator)) {
                    String dirsOfChild = key.substring(0, key.lastIndexOf(separator) + 1);
                    new File(workingDir + separator + dirsOfChild).mkdirs();
                }
                return file;
            }

            @Override
            public File getFileByUrl(String url) {
                printError();
                return null;
            }

            @Override
            public void delete(String url) {
                printError();
            }

            @Override
            public void delete(File file) {
                printError();
            }

            @Override
            public void clearCache() {
                printError();
            }

            @Override
            public int getCacheMaxAgeShort() {
                printError();
                return 0;
            }

            @Override
            public int getCacheMaxAgeLong() {
                printError();
                return 0;
            }

            @Override
            public Date getCacheExpiryFromNow() {
                printError();
                return new Date();
            }

            @Override
            public Date getCacheExpiryFrom(Date from) {
                printError();
                return new Date();
            }

            @Override
            public void startTransaction() {
                printError();
            }

            @Override
            public void endTransaction() {
                printError();
            }
        };
    }

    /**
     * Every method logs through printError. The false and null returns mean callers see nothing as
     * expired, installed or available for download.
     */
    private static FileUpdater createMockFileUpdater() {
        return new FileUpdater() {
            @Override
            public boolean install(String key, File newFile) {
                printError();
                return false;
            }

            @Override
            public boolean install(File newFile) {
                printError();
                return false;
            }

            @Override
            public void updateEtag(String url, File file) {
                printError();
            }

            @Override
            public void on200(File file, String etag, String expires, long timestamp) {
                printError();
            }

            @Override
            public void on304(File file, String etag, String expires, long timestamp) {
                printError();
            }

            @Override
            public boolean isExpired(File file) {
                printError();
                return false;
            }

            @Override
            public boolean isExpired(String url) {
                printError();
                return false;
            }

            @Override
            public boolean isUpdateAvailable(File file) {
                printError();
                return false;
            }

            @Override
            public void downloadUpdate(File file) {
                printError();
            }

            @Override
            public void downloadUpdate(String url, File file) {
                printError();
            }

            @Override
            public File getUpdate(File file) {
                printError();
                return null;
            }
        };
    }

    /**
     * Creates the parent directories but not the file. The path is resolved against whichever
     * cache is installed, placeholder or real.
     */
    public static File createToWorkingDir(String path) {
        File file = new File(getFileCache().getWorkingDir() + File.separator + path);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * A non-empty name is lowercased and trimmed, then each character outside a to z and 0 to 9
     * becomes "_". For example, "My App-2" becomes "my_app_2". A null or empty name uses
     * Utils.getSha1Hex(apiKey) instead. The directory is <cacheDir>/1/<dirName>, and a failed
     * mkdirs is not reported.
     */
    public static File createWorkingDir(Context context, String apiKey, String name) {
        String dirName;
        if (name == null || name.isEmpty()) {
            dirName = Utils.getSha1Hex(apiKey);
        } else {
            String s = name.toLowerCase(Locale.US).trim();
            dirName = s.replaceAll("[^a-zA-Z0-9]", "_");
        }

        String version = DB_SCHEMA_VERSION;
        File workingDir = new File(context.getCacheDir().getPath() + File.separator + version + File.separator + dirName);
        if (!workingDir.exists()) {
            workingDir.mkdirs();
        }

        return workingDir;
    }

    /**
     * Clears isStarted first so new queries fail fast, then cancels any open FileCacheImpl
     * transaction. fileLoader is dereferenced, so init must have run before. Placeholders replace
     * the cache and updater so that getFileCache and getFileUpdater never return null afterwards.
     */
    static void destroy() {
        isStarted = false;

        if (fileCache instanceof FileCacheImpl) {
            ((FileCacheImpl) fileCache).cancelTransaction();
        }
        fileLoader.clearAll();

        fileCache = createMockFileCache();
        fileUpdater = createMockFileUpdater();

        repository = null;
        fileLoader = null;
        appContext = null;
    }

    /**
     * Only a FileCacheImpl is affected. With the placeholder cache this does nothing.
     */
    static void enableDeveloperMode(boolean enable) {
        if (fileCache instanceof FileCacheImpl) {
            ((FileCacheImpl) fileCache).setShortExpiry(enable);
        }
    }

    public static File getAllRoutesFile() {
        // The files from these getters are the keys initFileCacheAndUpdater passes to the updater
        // as expiring files.
        return fileCache.getFileByName("all_routes");
    }

    public static File getAssetsMetaFile() {
        return fileCache.getFileByName("assets.json");
    }

    public static File getBuildingsMetaFile() {
        return fileCache.getFileByName("buildings.json");
    }

    public static FileCache getFileCache() {
        return fileCache;
    }

    public static FileUpdater getFileUpdater() {
        return fileUpdater;
    }

    private static File getNddFile(String building) {
        // Building "b1" maps to cache file "b1.ndd", which matches the ".ndd" suffix that queryNdd
        // puts in the URL path.
        return fileCache.getFileByName(String.format(Locale.US, "%s.ndd", building));
    }

    public static File getPoisMetaFile() {
        return fileCache.getFileByName("pois.json");
    }

    private static File getRssiCorrectionsFile() {
        return fileCache.getFileByName("rssi_corrections.json");
    }

    /**
     * Does nothing while started. After destroy, it creates a new loader and repository. Keeping
     * the application context avoids holding on to a shorter-lived Context passed in.
     */
    static void init(Context context) {
        if (!isStarted) {
            appContext = context.getApplicationContext();

            fileLoader = new FileLoader();
            repository = new FileRepository(fileLoader);

            // Non-functional instances for the time being.
            fileCache = createMockFileCache();
            fileUpdater = createMockFileUpdater();
        }
    }

    /**
     * Relies on fileLoader from init.
     */
    private static void initFileCacheAndUpdater(Context context, SdkConfig config) {
        File workingDir = createWorkingDir(context, config.getApiKey(), config.getName());
        // fileCache must be assigned before the getters below run. Otherwise they would resolve
        // their files through the placeholder cache's "any" directory.
        fileCache = new FileCacheImpl(workingDir);

        // Maps each cached file to the URL it is refreshed from, so FileUpdaterImpl knows which
        // files expire and where to fetch them.
        Map<File, String> expiringFiles = new HashMap<>();

        // Set files that we keep on updating consistently
        expiringFiles.put(getAllRoutesFile(), config.getAllRoutesDataUri().toString());
        expiringFiles.put(getBuildingsMetaFile(), config.getMetaDataBuildingUri().toString());
        expiringFiles.put(getPoisMetaFile(), config.getMetaDataPoisUri().toString());
        expiringFiles.put(getAssetsMetaFile(), config.getMetaDataAssetsUri().toString());

        fileUpdater = new FileUpdaterImpl(context, fileCache, fileLoader, expiringFiles);
    }

    static boolean isStarted() {
        return isStarted;
    }

    private static void printError() {
        Monitor.e("Trying to use uninitialized FileServices");
        Monitor.logStackTrace();
    }

    /**
     * Every asynchronous query follows this pattern: the scheme, host, port and path come from a
     * URI and the download goes to a file in the cache. When not started, onError gets a null
     * first argument and code 109. With a null callback nothing happens.
     */
    public static void queryAllRoutes(QueryCallback<File> callback) {
        if (isStarted) {
            Uri allRoutesUri = config.getAllRoutesDataUri();
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(allRoutesUri.getScheme())
                    .host(allRoutesUri.getHost())
                    .port(allRoutesUri.getPort())
                    .path(allRoutesUri.getPath())
                    .toFile(FileServices.getAllRoutesFile())
                    .build();

            repository.query(query, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(
                    109,
                    "Sdk not started"));
        }
    }

    /**
     * With a beacons path of "/b" and id "x", the remote path is "/b/x" and the cache file is "x".
     * File.separator joins the URL segments.
     */
    public static void queryBeacon(String beaconId, QueryCallback<File> callback) {
        if (isStarted) {
            Uri beaconsUri = config.getPositioningBeaconsUri();
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(beaconsUri.getScheme())
                    .host(beaconsUri.getHost())
                    .port(beaconsUri.getPort())
                    .path(beaconsUri.getPath() + File.separator + beaconId)
                    .toFile(FileServices.getFileCache().getFileByName(String.format(Locale.US, "%s", beaconId)))
                    .build();

            repository.query(query, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(
                    109,
                    "Sdk not started"));
        }
    }

    /**
     * The cache target is the configured default style path, not a name derived from the URL.
     */
    public static void queryMapStyle(QueryCallback<File> callback) {
        if (isStarted) {
            Uri styleUri = config.getMapStyleUri();
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(styleUri.getScheme())
                    .host(styleUri.getHost())
                    .port(styleUri.getPort())
                    .path(styleUri.getPath())
                    .toFile(FileServices.getFileCache().getFileByName(config.getMapDefaultStylePath()))
                    .build();

            repository.query(query, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(
                    109,
                    "Sdk not started"));
        }
    }

    /**
     * The tag is both the last URL segment and the cache file name. For example, tag "t" gives
     * "<path>/t" and cache file "t".
     */
    public static void queryMapTile(String tag, QueryCallback<File> callback) {
        if (isStarted) {
            Uri mapUri = config.getMapDataUri();
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(mapUri.getScheme())
                    .host(mapUri.getHost())
                    .port(mapUri.getPort())
                    .path(mapUri.getPath() + File.separator + tag)
                    .toFile(FileServices.getFileCache().getFileByName(tag))
                    .build();

            repository.query(query, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(
                    109,
                    "Sdk not started"));
        }
    }

    /**
     * Both the URL and the cache file get ".ndd". For example, "b1" gives "<path>/b1.ndd" and
     * cache file "b1.ndd".
     */
    public static void queryNdd(String tag, QueryCallback<File> callback) {
        if (isStarted) {
            Uri mapUri = config.getPositioningNddUri();
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(mapUri.getScheme())
                    .host(mapUri.getHost())
                    .port(mapUri.getPort())
                    .path(mapUri.getPath() + File.separator + tag + ".ndd")
                    .toFile(getNddFile(tag))
                    .build();

            repository.query(query, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(
                    109,
                    "Sdk not started"));
        }
    }

    /**
     * Unlike the other queries, the base URI comes from the caller rather than from config.
     */
    public static void queryOfflineBundle(Uri dataUri, String name, QueryCallback<File> callback) {
        if (isStarted) {
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(dataUri.getScheme())
                    .host(dataUri.getHost())
                    .port(dataUri.getPort())
                    .path(dataUri.getPath() + File.separator + name)
                    .toFile(getFileCache().getFileByName(name))
                    .build();

            repository.query(query, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(
                    109,
                    "Sdk not started"));
        }
    }

    /**
     * The URL path has no extension, but the cache file has ".tile". For example, "t" gives
     * "<path>/t" and cache file "t.tile", so it never clashes with a map tile of the same tag.
     */
    public static void queryRouteTile(String tag, QueryCallback<File> callback) {
        if (isStarted) {
            Uri mapUri = config.getRouteDataUri();
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(mapUri.getScheme())
                    .host(mapUri.getHost())
                    .port(mapUri.getPort())
                    .path(mapUri.getPath() + File.separator + tag)
                    .toFile(FileServices.getFileCache().getFileByName(tag + ".tile"))
                    .build();

            repository.query(query, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(
                    109,
                    "Sdk not started"));
        }
    }

    /**
     * The base is the map data URI with a fixed "/general/rssi_corrections.json". The download
     * overwrites the default copied in by start.
     */
    public static void queryRssiCorrections(QueryCallback<File> callback) {
        if (isStarted) {
            final Uri mapUri = config.getMapDataUri();
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(mapUri.getScheme())
                    .host(mapUri.getHost())
                    .port(mapUri.getPort())
                    .path(mapUri.getPath() + "/general/rssi_corrections.json")
                    .toFile(getRssiCorrectionsFile())
                    .build();
            repository.query(query, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(
                    109,
                    "Sdk not started"));
        }
    }

    /**
     * The config is replaced on every call, even when already started. The cache and updater are
     * built only on the first start, so a later config with another name or apiKey keeps the old
     * working directory. init must have run because fileLoader is used.
     */
    static void start(final Context context, final SdkConfig config) {
        FileServices.config = config;
        if (!isStarted) {
            initFileCacheAndUpdater(context, config);
        }

        // Runs on every start, but copyDefaultRssiConfigurationFileToCache only writes when the
        // file is missing or empty.
        if (!usesOfflineBundle(config)) {
            // The app uses downloaded data and thus needs a default rssi configuration file.
            copyDefaultRssiConfigurationFileToCache(context);
        } // otherwise the data is provided by the offline bundle.

        boolean verboseCacheLog = DeveloperOptions.isVerboseFileLoaderEnabled(config.getDeveloperOptions());
        fileLoader.setCacheLogging(verboseCacheLog);

        // Set last, so queries stay rejected until the cache, updater and logging are ready.
        isStarted = true;
    }

    private static boolean usesOfflineBundle(SdkConfig config) {
        // True when an offline bundle asset is configured or the bundle is to be downloaded.
        return (config.getOfflineBundleAsset() != null || config.downloadOfflineBundle());
    }

    /**
     * Return file that matches the tag. Function blocks and
     * returns file synchronously with no checks whether app should
     * be in UI or not.
     *
     * @param tag Name of the file
     * @return File that matches tag.
     */
    public static File queryMapTile(String tag) throws QueryException {
        // Blocks on repository.get and casts its result to File. When not started it throws
        // QueryException 109 instead of using a callback.
        if (isStarted) {
            Uri mapUri = config.getMapDataUri();
            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(mapUri.getScheme())
                    .host(mapUri.getHost())
                    .port(mapUri.getPort())
                    .path(mapUri.getPath() + File.separator + tag)
                    .toFile(FileServices.getFileCache().getFileByName(tag))
                    .build();

            return (File) repository.get(query);
        } else {
            throw new QueryException(
                    109,
                    "Sdk not started");
        }
    }

    /**
     * Return file that matches the tag. Function blocks and
     * returns file synchronously with no checks whether app should
     * be in UI or not.
     *
     * @param tag Name of the file
     * @return File that matches tag.
     */
    public static File queryRouteTile(String tag) throws QueryException {
        // Blocking counterpart of the asynchronous route-tile query, with the same "<path>/tag"
        // URL and "tag.tile" cache file.
        if (isStarted) {
            Uri mapUri = config.getRouteDataUri();

            FileQuery query = new FileQuery.Builder(appContext)
                    .scheme(mapUri.getScheme())
                    .host(mapUri.getHost())
                    .port(mapUri.getPort())
                    .path(mapUri.getPath() + File.separator + tag)
                    .toFile(FileServices.getFileCache().getFileByName(tag + ".tile"))
                    .build();

            return (File) repository.get(query);
        } else {
            throw new QueryException(
                    109,
                    "Sdk not started");
        }
    }
}
