/*
 * Contract for a file cache that maps URLs or paths to local files with etag, check time and
 * expiry, plus transaction bracketing and cache-age settings.
 */
package com.fenrelio.sdk.storage;

import java.io.File;
import java.util.Date;

public interface FileCache {

    /**
     * FileLoader passes the request URL as filepath and System.currentTimeMillis() as checkedTime.
     */
    void add(String filepath, File file, String etag, long checkedTime, long expires);

    void clearCache();

    void delete(File file);

    void delete(String filepath);

    void endTransaction();

    Date getCacheExpiryFrom(Date date);

    Date getCacheExpiryFromNow();

    int getCacheMaxAgeLong();

    int getCacheMaxAgeShort();

    String getEtag(String string);

    Date getExpirationDate(String filename);

    File getFileByName(String szFileName);

    File getFileByUrl(String url);

    Date getModifiedDate(String string);

    File getWorkingDir();

    void remove(String filepath);

    void startTransaction();

}
