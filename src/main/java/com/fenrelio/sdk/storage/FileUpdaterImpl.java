/*
 * Keeps updates of registered files in a parallel updates folder and installs them in two stages.
 * A download is written to cache/updates/<path>.download; on a 200 response the .download suffix
 * is dropped, and install later renames the update over the live file. Cache metadata for the
 * download is kept under the remote URL plus .download and is copied to the plain URL entry when
 * the update is installed. The File-only overloads look up the remote URL in urlsByFile and only
 * log for unregistered files.
 */
package com.fenrelio.sdk.storage;

import android.content.Context;
import android.net.Uri;

import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Downloads and caches updates to configuration files.
 */
class FileUpdaterImpl implements FileUpdater {
    private final Context context;
    private final FileCache cache;
    private final FileLoader loader;
    /**
     * Maps each registered local file to its remote URL; files not in it are treated as
     * unregistered.
     */
    private final Map<File, String> urlsByFile;

    FileUpdaterImpl(Context context, FileCache cache, FileLoader loader, Map<File, String> urlsByFile) {
        // Only the application context is kept, whatever context is passed in.
        this.context = context.getApplicationContext();
        this.cache = cache;
        this.loader = loader;
        this.urlsByFile = urlsByFile;
    }

    @Override
    public void downloadUpdate(File file) {
        String url = urlsByFile.get(file);
        if (url != null) {
            downloadUpdate(url, file);
        } else {
            Monitor.e("unregistered file: " + Utils.toShortPath(file));
        }
    }

    @Override
    public boolean install(File file) {
        String url = urlsByFile.get(file);
        if (url != null) {
            return install(url, file);
        } else {
            Monitor.e("unregistered file: " + Utils.toShortPath(file));
        }
        return false;
    }

    @Override
    public boolean isExpired(File file) {
        String url = urlsByFile.get(file);
        if (url != null) {
            return isExpired(url);
        } else {
            Monitor.e("unregistered file: " + Utils.toShortPath(file));
        }
        // An unregistered file is reported as not expired.
        return false;
    }

    @Override
    public boolean isExpired(String url) {
        final Date expires = this.cache.getExpirationDate(url);
        return expires.before(new Date());
    }

    @Override
    public boolean install(String url, File file) {
        final File update = getUpdate(file);
        // renameTo returns false when no update exists, so installing without a downloaded update
        // logs and returns false.
        final boolean success = update.renameTo(file);

        if (success) {
            // update etag for caching mechanism
            updateEtag(url, update);
        } else {
            Monitor.add("[ CACHE ]", "failed to update file: " + Utils.toShortPath(update) + ", " + Utils.toShortPath(file));
        }
        // if successful, file is already renamed. if fails, cleanup
        FileWriter.delete(update);
        return success;
    }

    @Override
    public void downloadUpdate(String url, File file) {
        if (shouldDownload(url, file)) {
            enqueueDownload(this.context, url, file);
        }
    }

    @Override
    public File getUpdate(File file) {
        final StringBuffer str = new StringBuffer();
        final String path = file.getAbsolutePath();
        // The path is split after the first cache/ segment: .../cache/config/a.json becomes
        // .../cache/updates/config/a.json.
        str.append(path.substring(0, path.indexOf("cache/") + 6))
           .append("updates").append(File.separator)
           .append(path.substring(path.indexOf("cache/") + 6));
        return new File(str.toString());
    }

    @Override
    public boolean isUpdateAvailable(File file) {
        return getUpdate(file).exists();
    }

    @Override
    public void on200(File file, String url, String etag, long expires) {
        // The rename happens first; the metadata is then stored under url plus .download until
        // install moves it to url.
        commitDownload(file);
        this.cache.add(url + ".download", file, etag, System.currentTimeMillis(), expires);
    }

    @Override
    public void on304(File file, String url, String etag, long expires) {
        // Nothing new was downloaded, so the same etag and expiry are stored both under the
        // pending download key and under url itself, pointing at the live cache file.
        this.cache.add(url + ".download", file, etag, System.currentTimeMillis(), expires);
        File mainFile = toCacheFile(file);
        this.cache.add(url, mainFile, etag, System.currentTimeMillis(), expires);
    }

    @Override
    public void updateEtag(String url, File file) {
        final String etag = this.cache.getEtag(url + ".download");
        final File mainFile = toCacheFile(file);
        // copy expiry from the download as default
        Date expires = this.cache.getExpirationDate(url + ".download");
        // The last-modified time is reset to now, which restarts the freshness window checked by
        // isFresh.
        this.cache.add(url, mainFile, etag, System.currentTimeMillis(), expires.getTime());
        // etag and expiry copied to the main file, remove data from underlying cache
        this.cache.remove(url + ".download");
    }
    /*
     * returns downloadable file
     */
    private File getDownloadFile(File file) {
        final StringBuffer str = new StringBuffer();
        str.append(getUpdate(file).getAbsolutePath());

        final String folderPath = str.toString();
        final int indexOfLastDirectorySeparator = folderPath.lastIndexOf(File.separator);
        // Example: .../cache/updates/config/a.json gives the folder .../cache/updates/config,
        // created so the loader can write into it.
        final File folder = new File(folderPath.substring(0, indexOfLastDirectorySeparator));
        // creates folder if does not exist
        folder.mkdirs();
        // update filename
        str.append(".download");
        return new File(str.toString());
    }

    /**
     * Cut .download extension and the updates folder
     */
    private static File toCacheFile(File file) {
        String newName = file.getAbsolutePath();
        newName = newName.endsWith(".download") ? newName.substring(0, newName.indexOf(".download")) : newName;
        // Every updates/ segment in the path is removed, so .../cache/updates/a.json.download
        // becomes .../cache/a.json.
        newName = newName.replace("updates" + File.separator, "");
        return new File(newName);
    }

    private boolean isFresh(String url) {
        final Date lastModified = this.cache.getModifiedDate(url);
        // Fresh while lastModified plus the cache expiry window is still ahead: modified at 10:00
        // with a 60-minute window, it is fresh at 10:30 and stale at 11:10.
        return this.cache.getCacheExpiryFrom(lastModified).after(new Date());
    }

    private boolean isUpdateCached(File file) {
        boolean exists = getUpdate(file).exists();
        if (!exists) {
            // A leftover or in-progress .download file also counts, so the same update is not
            // queued twice.
            exists = new File(getUpdate(file).getAbsolutePath() + ".download").exists();
        }
        return exists;
    }

    private boolean shouldDownload(String url, File file) {
        if (url == null || file == null) {
            return false;
        }
        if (isUpdateCached(file)) {
            return false; // update already downloaded
        }
        return !isFresh(url);
    }

    private void enqueueDownload(Context context, String url, File to) {
        // enqueue work
        Uri uri = Uri.parse(url);

        // Only the scheme, host, port and path of the URL are carried over, and the expiry counts from
        // now.
        FileQuery.Builder builder = new FileQuery.Builder(context)
            .name("update")
            .scheme(uri.getScheme())
            .host(uri.getHost())
            .port(uri.getPort())
            .path(uri.getPath())
            .toFile(getDownloadFile(to))
            .expires(this.cache.getCacheExpiryFromNow());
        // The loader writes to the .download path inside the updates folder, not to the live file,
        // and no listener is passed.
        this.loader.updateCached(builder.build(), null);
    }

    private static void commitDownload(File file) {
        if (file.getAbsolutePath().endsWith(".download")) {
            // Cuts at the first .download, so .../a.json.download is renamed to .../a.json.
            String newName = file.getAbsolutePath().substring(0, file.getAbsoluteFile().toString().indexOf(".download"));
            file.renameTo(new File(newName));
        }
    }
}
