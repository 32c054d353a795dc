/*
 * Installs an offline data bundle into the file cache and can remove it again. start picks the
 * source by request type: an asset copied into the cache, a file already there, or a download
 * stored as sp_offline_data.sff; each path ends in an InstallTask on the thread pool. The task
 * unpacks the zip into the cache's working directory, registers the manifest's entries inside one
 * cache transaction, essential ones first, and parses the manifest into the data that
 * onPostExecute hands to the LaunchCallback. A manifest.json already in the cache marks an
 * installed bundle, which both skips a new install and drives the uninstall in isReady.
 */
package com.fenrelio.sdk.common;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.sdk.directions.DirectionServices;
import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.location.GuideService;
import com.fenrelio.sdk.meta.MetaServices;
import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.storage.FileWriter;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/ final class CachedOfflineBundleInstaller implements ServiceLauncher {

    /**
     * Holds the latest task, made either by start or by a finished download; each new task
     * replaces it.
     */
    private InstallTask installTask;

    /**
     * An empty manifest counts as absent, so only a manifest.json with content marks an installed
     * bundle.
     */
    private static File findManifestFile() {
        File f = FileServices.getFileCache().getFileByName("manifest.json");
        if (f != null && f.exists() && f.length() > 0) {
            return f;
        }
        return null;
    }

    private void downloadBundle(final Context context, final InstallRequest request, final LaunchCallback callback) {
        MetaProvider.getInstance().setMetaEnabled(true);
        Monitor.add("[ CACHE ]", "downloading OfflineBundle");
        // The download is stored under the fixed name sp_offline_data.sff; the task then looks it
        // up by that name, and isReady deletes it on uninstall.
        FileServices.queryOfflineBundle(request.getUri(), "sp_offline_data.sff", new QueryCallback<File>() {
            @Override
            public void onResult(Specification specification, File file) {
                Monitor.add("[ CACHE ]", "OfflineBundle downloaded: "+file.getAbsolutePath());
                installTask = new InstallTask(
                        context,
                        request,
                        LocationModuleProvider.getInstance().getLocationSource(),
                        callback);
                // Installed in file mode, so the downloaded archive is not deleted after
                // unpacking.
                installTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "sp_offline_data.sff", "install_from_file");
            }

            @Override
            public void onError(Specification specification, QueryException error) {
                Monitor.e("OfflineBundle download failed: " + error);
                MetaProvider.getInstance().setMetaEnabled(false);
                if (callback != null) {
                    callback.onError(error.getMessage() + ", code=" + error.getErrorCode());
                }
            }
        });
    }

    @Override
    public void start(Context context, InstallRequest request, LaunchCallback callback) {
        MetaProvider.getInstance().setMetaEnabled(true);
        // Type 1 comes from InstallRequest.fromAsset and 3 from fromUri; any value other than 1, 2
        // or 3 throws before a task is made.
        if (request.getType() == 1) {
            installTask = new InstallTask(
                    context,
                    request,
                    LocationModuleProvider.getInstance().getLocationSource(),
                    callback);
            installTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    request.getAssetName(),
                    "install_from_assets");
        } else if (request.getType() == 2) {
            installTask = new InstallTask(
                    context,
                    request,
                    LocationModuleProvider.getInstance().getLocationSource(),
                    callback);
            installTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    request.getFilePath(),
                    "install_from_file");
        } else if (request.getType() == 3) {
            // No task is made yet; it starts only inside the download's onResult.
            downloadBundle(context,
                    request,
                    callback);
        } else {
            throw new UnsupportedOperationException("Unsupported: " + request.getType());
        }
    }

    /**
     * onStopped, onOfflineBundleReady and onError come from onPostExecute, while the start and
     * progress callbacks in processManifest fire on the worker thread.
     */
    private static class InstallTask extends AsyncTask<String, Integer, Void> {

        private String bundleName;
        private final WeakReference<Context> contextRef;
        private final GuideService positioningEngine;
        private final InstallRequest request;
        private final LaunchCallback callback;

        /**
         * Set only by installBundle's catch; a non-null value makes onPostExecute report onError.
         */
        private String errorMessage;
        /**
         * Becomes true once processManifest has called onOfflineBundleInstallStarted, so
         * onPostExecute does not call it a second time.
         */
        private boolean notified;
        private OfflineBundle.OfflineBundleData manifestData;
        /**
         * True when a manifest was already in the cache and nothing was unpacked.
         */
        private boolean usingExisting;
        /**
         * Lets the error path end an open cache transaction exactly once.
         */
        private boolean transactionOpen;

        private InstallTask(Context context, InstallRequest request, GuideService positioningEngine, LaunchCallback callback) {
            this.errorMessage = null;
            this.bundleName = null;
            this.notified = false;
            this.usingExisting = false;
            this.contextRef = new WeakReference<>(context);
            this.request = request;
            this.positioningEngine = positioningEngine;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The weak reference must still be live here; the application context is used from
            // then on.
            Context context = contextRef.get().getApplicationContext();
            // params[0] is the asset name, file path or sff name, and params[1] the install mode.
            this.bundleName = params[0];
            String what = params[1];

            // An existing manifest wins over the requested source, so the new bundle is not
            // unpacked.
            if (findManifestFile() != null) {
                Monitor.print("[ CACHE ]", "using OfflineBundle: " + bundleName);
                usingExisting = true;
            } else {
                // Only an asset install copies the bundle into the cache first and deletes that
                // copy afterwards; file and download installs leave the archive in place.
                boolean copyAsset = what.equals("install_from_assets");
                boolean removeCopy = what.equals("install_from_assets");
                installBundle(context, bundleName, copyAsset, removeCopy);
            }
            // Reached after success, failure and reuse alike.
            MetaProvider.getInstance().setMetaEnabled(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (callback != null) {
                if (errorMessage == null) {
                    // A reused bundle reports onStopped and builds no OfflineBundle, since
                    // manifestData was never parsed.
                    if (usingExisting) {
                        callback.onStopped();
                    } else {
                        OfflineBundle offlineBundle =
                                OfflineBundle.create(request, manifestData);
                        // Sends the start event here only if processManifest did not already send
                        // it.
                        if (!notified) {
                            callback.onOfflineBundleInstallStarted();
                        }
                        callback.onOfflineBundleReady(offlineBundle);
                    }
                } else {
                    callback.onError(errorMessage);
                }
            }
        }

        @Override
        protected void onCancelled(Void result) {
            // Ends a transaction that processManifest leaves open when it returns on cancellation
            // inside its loop.
            FileServices.getFileCache().endTransaction();
        }


        /**
         * The order is fixed: the manifest can be read only after extraction, and parseManifest
         * resolves paths of files that extraction created.
         */
        private void installBundle(Context context, String bundleName, boolean copy, boolean removeCopy) {
            try {
                publishProgress(0);
                if (copy) {
                    FileWriter.copyAssetToCache(context, bundleName);
                }
                File bundle = FileServices.getFileCache().getFileByName(bundleName);

                Monitor.add("[ CACHE ]", "install: " + bundleName + ", size: " + FileWriter.getSizeString(context, bundle));

                ZipFile zipFile = new ZipFile(bundle);
                File workingDir = FileServices.getFileCache().getWorkingDir();
                // Runs before extractAll, so an entry that would land outside the working
                // directory stops the whole install before anything is written.
                ensureEntriesInside(zipFile, workingDir);
                zipFile.extractAll(workingDir.getAbsolutePath());
                JSONObject manifestObj = FileReader.asJSONObject(findManifestFile());
                processManifest(manifestObj);

                if (removeCopy) {
                    FileWriter.delete(bundle);
                }
                manifestData = parseManifest(manifestObj);
                publishProgress(100);
            } catch (ZipException | JSONException | NullPointerException | MalformedOfflineBundleException e) {
                Monitor.e(e);
                if (transactionOpen) {
                    FileServices.getFileCache().endTransaction();
                    transactionOpen = false;
                }
                errorMessage = e.getLocalizedMessage();
            }
        }

        /**
         * Resolves each entry against destDir in canonical form, which folds away ".." segments,
         * and rejects any that falls outside. The separator added to both sides makes "/c/work-x"
         * fail the prefix test for "/c/work", while an entry resolving to destDir itself passes.
         * Example: "../x" under /c/work gives /c/x/, which lacks the prefix /c/work/ and throws.
         */
        private static void ensureEntriesInside(ZipFile zipFile, File destDir) throws ZipException {
            try {
                String base = destDir.getCanonicalPath() + File.separator;
                for (Object header : zipFile.getFileHeaders()) {
                    String name = ((FileHeader) header).getFileName();
                    String target = new File(destDir, name).getCanonicalPath() + File.separator;
                    if (!target.startsWith(base)) {
                        throw new ZipException("invalid entry: " + name);
                    }
                }
            } catch (IOException e) {
                // An I/O failure while resolving paths becomes a ZipException, so installBundle's
                // catch handles it.
                throw new ZipException(e);
            }
        }

        private void processManifest(JSONObject manifest) throws JSONException, NullPointerException {
            publishProgress(3);
            // A cancel here skips all registration, though installBundle still goes on to parse
            // the manifest.
            if (isCancelled()) return;

            // All registration happens in one transaction; the cancel return inside the loop
            // leaves it open for onCancelled to end.
            FileServices.getFileCache().startTransaction();
            transactionOpen = true;
            JSONArray filesArr = manifest.getJSONArray("files");
            JSONArray essentialFiles = new JSONArray();
            JSONArray remainingFiles = new JSONArray();
            String configFile = null;

            // Sorting rule: a style whose file_name contains "default", meta*, map and config are
            // essential; ndd, route, rssi_corrections and beacons come later; any other type is
            // dropped and never registered.
            for (int i=0; i<filesArr.length(); i++) {
                JSONObject obj = filesArr.getJSONObject(i);
                String type = obj.getString("type");
                if ( (type.contains("style"))
                        && obj.getString("file_name").contains("default") ) {
                    essentialFiles.put(obj);
                } else if (type.equals("ndd")) {
                    remainingFiles.put(obj);
                } else if (type.equals("route")) {
                    remainingFiles.put(obj);
                } else if (type.startsWith("meta")) {
                    essentialFiles.put(obj);
                } else if (type.equals("map")) {
                    essentialFiles.put(obj);
                } else if (type.equals("rssi_corrections")) {
                    remainingFiles.put(obj);
                } else if (type.equals("beacons")) {
                    remainingFiles.put(obj);
                } else if (type.equals("config")) {
                    essentialFiles.put(obj);
                    // With several config entries, the last one's name is reported.
                    configFile = obj.getString("file_name");
                }
                if (isCancelled()) {
                    return;
                }
            }
            // Essential files are in the cache before the callback hears anything, so a listener
            // reacting to onProgress or onStarted can already find them.
            registerFiles(essentialFiles);
            MetaProvider.getInstance().setMetaEnabled(false);

            if (callback != null) {
                // A config entry sends its file name through onProgress, otherwise onStarted is
                // sent; onOfflineBundleInstallStarted follows either way.
                if (configFile != null) {
                    callback.onProgress(configFile);
                } else {
                    callback.onStarted();
                }
                notified = true;
                callback.onOfflineBundleInstallStarted();
            }

            // Positioning and route data are registered after the callback, still inside the same
            // transaction.
            registerFiles(remainingFiles);
            FileServices.getFileCache().endTransaction();
            transactionOpen = false;
            if (isCancelled()) {
                return;
            }
            // Skipped when cancelled after registration, leaving the entries registered but the
            // bundle not enabled.
            MetaServices.enableOfflineBundle(true);
        }

        /**
         * Dispatches each entry to its add method by type. A style entry is registered only when
         * its file_name contains "default.json", narrower than processManifest's "default" test,
         * so other style files sorted as essential are passed over here. Cancellation stops after
         * the current entry.
         */
        private void registerFiles(JSONArray files) throws JSONException {
            Context context = contextRef.get().getApplicationContext();
            for (int i=0; i<files.length(); i++) {
                JSONObject obj = files.getJSONObject(i);
                String type = obj.getString("type");
                if ( (type.contains("style"))
                        && obj.getString("file_name").contains("default.json") ) {
                    addEntry(context, obj, true);
                } else if (type.equals("ndd")) {
                    addEntry(context, obj, true);
                } else if (type.equals("route")) {
                    addRouteEntry(context, obj);
                } else if (type.startsWith("meta")) {
                    addFileEntry(context, obj);
                } else if (type.equals("map")) {
                    addEntry(context, obj, false);
                } else if (type.equals("rssi_corrections")) {
                    addRssiEntry(context, obj);
                } else if (type.equals("beacons")) {
                    addBeaconEntry(context, positioningEngine, obj);
                } else if (type.equals("config")) {
                    addEntry(context, obj, true);
                }
                if (isCancelled()) {
                    return;
                }
            }
        }

        private static void addEntry(Context context, JSONObject obj, boolean logEnabled) throws JSONException {
            String fileName = obj.getString("file_name");
            String etag = obj.getString("etag");
            String url = obj.getString("url");
            // The fallback handed to Utils.toLong is one day before now, while the other add
            // methods pass now.
            long timestamp = Utils.toLong(obj.getString("timestamp"), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
            File file = FileServices.getFileCache().getFileByName(fileName);
            FileServices.getFileCache().add(url, file, etag, timestamp, System.currentTimeMillis());
            if (logEnabled) {
                Monitor.add("[ CACHE ]", "added: " + url + ", " + FileWriter.getSizeString(context, file));
            }
        }

        private static void addFileEntry(Context context, JSONObject obj) throws JSONException {
            String fileName = obj.getString("file_name");
            File file = FileServices.getFileCache().getFileByName(fileName);
            addFile(context, file, obj);
        }

        /**
         * Only pois.json, buildings.json and assets.json are registered; any other meta file is
         * logged and left out of the cache without an exception.
         */
        private static void addFile(Context context, File file, JSONObject obj) throws JSONException {
            String fileName = file.getName();
            if (fileName.equals("pois.json")) {
                addFileToCache(file, obj);
            } else if (fileName.equals("buildings.json")) {
                addFileToCache(file, obj);
            } else if (fileName.equals("assets.json")) {
                addFileToCache(file, obj);
            } else {
                Monitor.e("file not handled: " + fileName);
                return;
            }
            Monitor.add("[ CACHE ]", "added: " + obj.getString("url") + ", " + FileWriter.getSizeString(context, file));
        }

        private static void addFileToCache(File file, JSONObject obj) throws JSONException {
            String etag = obj.getString("etag");
            String url = obj.getString("url");
            long timestamp = Utils.toLong(obj.getString("timestamp"), System.currentTimeMillis());
            FileServices.getFileCache().add(url, file, etag, timestamp, System.currentTimeMillis());
        }

        private static void addRssiEntry(Context context, JSONObject obj) throws JSONException {
            String fileName = obj.getString("file_name");
            String etag = obj.getString("etag");
            String url = obj.getString("url");
            long timestamp = Utils.toLong(obj.getString("timestamp"), System.currentTimeMillis());
            File file = FileServices.getFileCache().getFileByName(fileName);
            FileServices.getFileCache().add(url, file, etag, timestamp, System.currentTimeMillis());
            Monitor.add("[ CACHE ]", "added: " + url + ", " + FileWriter.getSizeString(context, file));
        }

        /**
         * The only add method that checks the file exists: a missing file is logged and skipped
         * rather than handed to the positioning engine. Mappings reach the engine before the cache
         * entry is added.
         */
        private static void addBeaconEntry(Context context, GuideService beaconLoader, JSONObject obj) throws JSONException {
            String fileName = obj.getString("file_name");
            String etag = obj.getString("etag");
            String url = obj.getString("url");
            long timestamp = Utils.toLong(obj.getString("timestamp"), System.currentTimeMillis());
            File file = FileServices.getFileCache().getFileByName(fileName);
            if (file.exists()) {
                beaconLoader.addBeaconMappings(file, null);
                FileServices.getFileCache().add(url, file, etag, timestamp, System.currentTimeMillis());
                Monitor.add("[ CACHE ]", "added: " + url + ", " + FileWriter.getSizeString(context, file));
            } else {
                Monitor.e("file was listed in manifest but does not really exist: " + fileName);
            }
        }

        /**
         * The route file goes to the directions API before it is registered in the cache, without
         * an existence check.
         */
        private static void addRouteEntry(Context context, JSONObject obj) throws JSONException {
            String fileName = obj.getString("file_name");
            String etag = obj.getString("etag");
            String url = obj.getString("url");
            long timestamp = Utils.toLong(obj.getString("timestamp"), System.currentTimeMillis());
            File file = FileServices.getFileCache().getFileByName(fileName);
            DirectionServices.getDirectionsApi().addRoute(file);
            FileServices.getFileCache().add(url, file, etag, timestamp, System.currentTimeMillis());
            Monitor.add("[ CACHE ]", "added: " + url + ", " + FileWriter.getSizeString(context, file));
        }

    }

    // Removes the files of the installed OfflineBundle from the cache.
    @Override
    public boolean isReady() {
        // Returns true only after a manifest was found and its file list fully processed; no
        // manifest yields false, and a JSONException, even partway through, is logged and yields
        // false with the earlier removals kept.
        File f = findManifestFile();
        if (f != null) {
            Monitor.add("[ CACHE ]", "uninstall OfflineBundle");
            try {
                JSONObject manifest = FileReader.asJSONObject(f);
                JSONArray filesArr = manifest.getJSONArray("files");

                for (int i=0; i<filesArr.length(); i++) {
                    JSONObject obj = filesArr.getJSONObject(i);
                    // Every entry's URL is removed from the cache, but files whose URL names
                    // vector-tiles, world-tiles or style are not deleted one by one, because those
                    // names are deleted whole below.
                    FileServices.getFileCache().remove(obj.getString("url"));
                    String url = obj.getString("url");
                    if (!(url.contains("vector-tiles") || url.contains("world-tiles") || url.contains("style"))) {
                        FileServices.getFileCache().delete(obj.getString("file_name"));
                    }
                }
                // Deleting the manifest makes findManifestFile return null, so a later start
                // installs afresh instead of reusing.
                FileServices.getFileCache().delete(f);
                FileServices.getFileCache().delete("vector-tiles");
                FileServices.getFileCache().delete("world-tiles");
                FileServices.getFileCache().delete("style");
                FileServices.getFileCache().delete("version.txt");
                FileServices.getFileCache().delete("updates");
                MetaServices.enableOfflineBundle(false);
                FileServices.getFileCache().delete("sp_offline_data.sff");
                return true;
            } catch (JSONException e) {
                Monitor.e(e);
            }
        }
        return false;
    }

    private static String parentPath(String arg) {
        return arg.substring(0, arg.lastIndexOf(File.separator));
    }

    // Text between the first and the second dot of the given string.
    private static String extractSubdomain(String arg) {
        int index0 = arg.indexOf(".") + 1;
        int index1 = arg.indexOf(".", index0);
        return arg.substring(index0, index1);
    }

    private static String extractMapBaseUrl(String arg) {
        String s = "/vector-tiles/";
        if (arg.contains(s)) {
            return arg.substring(0, arg.indexOf(s));
        } else {
            return null;
        }
    }

    /**
     * Walks the file list once; for each URI only the first matching entry counts, except the
     * style path, where the last "default" style wins. The region comes from the first entry's URL
     * whatever its type, and meta matches by contains rather than the startsWith used for
     * registration. JSON errors and null values surface as MalformedOfflineBundleException.
     */
    private static OfflineBundle.OfflineBundleData parseManifest(JSONObject offlineBundle) throws MalformedOfflineBundleException {
        try {
            OfflineBundle.OfflineBundleData data = new OfflineBundle.OfflineBundleData();
            String offlineBundleRegion = null;
            String demoUri = null;
            String positioningBeaconsUri = null;
            String positioningNddUri = null;
            String mapRouteDataUri = null;
            String metaDataUri = null;
            String mapDataUri = null;

            JSONArray array = offlineBundle.getJSONArray("files");
            for (int i=0; i<array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String type = obj.getString("type");
                if ( (type.contains("style")) &&
                        (obj.getString("file_name").contains("default")) ) {
                    demoUri = FileServices.getFileCache().getFileByName(obj.getString("file_name")).getAbsolutePath();
                }
                if (offlineBundleRegion == null) {
                    offlineBundleRegion = extractSubdomain(obj.getString("url"));
                }

                if (positioningNddUri == null) {
                    if (type.equals("ndd")) {
                        positioningNddUri = parentPath(obj.getString("url"));
                    }
                }

                if (positioningBeaconsUri == null) {
                    if (type.equals("beacons")) {
                        positioningBeaconsUri = parentPath(obj.getString("url"));
                    }
                }

                if (mapDataUri == null) {
                    if (type.equals("map")) {
                        mapDataUri = extractMapBaseUrl(obj.getString("url"));
                    }
                }

                if (mapRouteDataUri == null) {
                    if (type.equals("route")) {
                        mapRouteDataUri = parentPath(obj.getString("url"));
                    }
                }

                if (metaDataUri == null) {
                    if (type.contains("meta")) {
                        metaDataUri = parentPath(obj.getString("url"));
                    }
                }
            }

            // name ends up as the absolute path of the default style file, or null if the manifest
            // has none.
            data.name = demoUri;
            data.region = offlineBundleRegion;
            data.positioningNddUri = positioningNddUri;
            data.positioningBeaconsUri = positioningBeaconsUri;
            data.mapDataUri = mapDataUri;
            data.mapRouteDataUri = mapRouteDataUri;
            data.metaDataUri = metaDataUri;
            return data;

        } catch (JSONException e) {
            throw new MalformedOfflineBundleException("Error while parsing Manifest JSON", e);
        } catch (NullPointerException e) {
            throw new MalformedOfflineBundleException("Malformed OfflineBundle data", e);
        }
    }


}
