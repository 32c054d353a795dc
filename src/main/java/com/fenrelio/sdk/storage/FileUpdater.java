package com.fenrelio.sdk.storage;

import java.io.File;

/**
 * Keeps a downloaded copy of each registered file in a separate updates area, so the file in use
 * is replaced only when install is called. The per-file overloads look up the file's registered
 * URL, and the URL overloads work on any URL.
 */
public interface FileUpdater {

    /**
     * Downloads an update of a registered local file into the updates area of the cache,
     * unless an update is already cached or the local file is still fresh.
     */
    void downloadUpdate(File localFile);

    /**
     * See {@link #downloadUpdate(File)}
     */
    void downloadUpdate(String remoteURL, File localFile);

    /**
     * Check if a newer version of the given file has been downloaded and cached.
     * Install the newer version with {@link #install(File)}.
     */
    boolean isUpdateAvailable(File localFile);


    /**
     * Returns the cached update file for a local file
     */
    File getUpdate(File localFile);

    /**
     * Install the update of this file, if one was downloaded earlier.
     */
    boolean install(File localFile);

    /**
     * See {@link #install(File)}
     */
    boolean install(String remoteURL, File localFile);


    /**
     * Check if the local file is expired
     */
    boolean isExpired(File localFile);

    /**
     * See {@link #isExpired(File)}
     */
    boolean isExpired(String remoteURL);


    /**
     * Called when a remote file has changed and was downloaded
     */
    void on200(File localFile, String remoteURL, String etag, long expires);

    /**
     * Called when a remote file has not been modified
     */
    void on304(File localFile, String remoteURL, String etag, long expires);

    /**
     * Update etag
     */
    void updateEtag(String remoteURL, File localFile);
}
