/*
 * Stores cached files under one working directory and keeps per-URL metadata (etag, last-modified
 * time, expiry, local file) in a UrlCache database file named urlcache.db inside that same
 * directory. Expiry dates use a 60-minute window and a long max-age of 3600 seconds, or 5 minutes
 * and 60 seconds once setShortExpiry(true) is called. Transaction calls pass straight to the
 * database, and clearCache deletes the whole working directory, database file included.
 */
package com.fenrelio.sdk.storage;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

class FileCacheImpl implements FileCache {
    private final File workingDir;

    private final UrlCache database;

    //
    // Cache expiry in minutes and max-age in seconds
    //
    private int expiryMinutes = 60;
    private int maxAgeSeconds = 3600;

    void setShortExpiry(boolean value) {
        // Both fields switch together, so the expiry window and the long max-age always describe
        // the same mode.
        expiryMinutes = value ? 5 : 60;
        maxAgeSeconds = value ? 60 : 3600;
    }

    FileCacheImpl(File workingDir) {
        this.workingDir = workingDir;
        // workingDir must be assigned before this line, since getFileByName builds the database
        // path from it.
        this.database = new UrlCache(getFileByName("urlcache.db").getAbsolutePath());
    }

    @Override
    public void add(String url, File localFile, String etag, long lastModified, long expires) {
        database.addFilePath(url, localFile, etag, lastModified, expires);
    }

    @Override
    public void clearCache() {
        delete(getWorkingDir());
    }

    @Override
    public void delete(String fileName) {
        delete(getFileByName(fileName));
    }

    @Override
    public void delete(File file) {
        FileWriter.delete(file);
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public Date getCacheExpiryFrom(Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        // For a date of 10:00 this yields 11:00 in the default mode, or 10:05 after
        // setShortExpiry(true).
        c.add(Calendar.MINUTE, expiryMinutes);
        return c.getTime();
    }

    @Override
    public Date getCacheExpiryFromNow() {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, expiryMinutes);
        return c.getTime();
    }

    @Override
    public int getCacheMaxAgeShort() {
        // Fixed at 10 and not affected by setShortExpiry.
        return 10;
    }

    @Override
    public int getCacheMaxAgeLong() {
        return maxAgeSeconds;
    }

    @Override
    public String getEtag(String url) {
        return database.getEtag(url);
    }

    @Override
    public Date getExpirationDate(String url) {
        return database.getExpirationDate(url);
    }

    @Override
    public File getFileByName(String fileName) {
        final File file = new File(workingDir + File.separator + fileName);
        // For a name such as config/a.json the config subfolder is created under workingDir; the
        // returned file itself is not created.
        if (fileName.contains(File.separator)) {
            String path = fileName.substring(0, fileName.lastIndexOf(File.separator) + 1);
            new File(workingDir + File.separator + path).mkdirs();
        }
        return file;
    }

    @Override
    public File getFileByUrl(String url) {
        return database.getCachedFile(url);
    }

    @Override
    public Date getModifiedDate(String url) {
        return database.getModifiedDate(url);
    }

    @Override
    public File getWorkingDir() {
        return workingDir;
    }

    @Override
    public void remove(String url) {
        database.removeEntry(url);
    }

    @Override
    public void startTransaction() {
        database.beginTransaction();
    }

    void cancelTransaction() {
        database.close();
    }
}
