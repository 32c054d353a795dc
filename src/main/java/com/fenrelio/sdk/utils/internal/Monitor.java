/*
 * Runs a process-wide static logger whose start() sets the enabled and write-to-file flags,
 * records the start time and, when writing to a file, keeps the five newest log files and names a
 * new one. Every log call goes through add(), which builds each line in one shared StringBuilder
 * under that builder's lock, prints it to logcat under the tag Monitor and, when writing to a
 * file, appends it to the current file and to a 500-entry in-memory tail. print() still reaches
 * logcat while logging is disabled; the other log calls are dropped then. Further helpers list the
 * app's files and cache directories, delete old log and location-sample files, and log request
 * headers, bodies and query parameters.
 */
package com.fenrelio.sdk.utils.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.fenrelio.sdk.common.FenrelioPreferenceManager;
import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.storage.FileWriter;
import com.fenrelio.sdk.utils.FifoBuffer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Class used to log, store and dump debug information.
 */
public final class Monitor {

    private static final String TAG = "Monitor";

    private static boolean WRITE_TO_FILE = false;
    private static boolean IS_ENABLED = false;
    /**
     * Scratch buffer that every formatted line is built in; it is also the lock object, so only
     * one line is built, logged and stored at a time.
     */
    private static final StringBuilder cache = new StringBuilder();
    private static File file;
    /**
     * Last elapsed-time text put on a line; it changes only while startTimestamp is set.
     */
    private static String lastTimestampString = "";
    /**
     * Stays 0 until start() runs with logging enabled; while 0, lines show a placeholder time.
     */
    private static long startTimestamp;
    /**
     * Running total of downloaded bytes, added to only by logNetworkActivityInfo.
     */
    private static long bytesDownloaded = 0;
    private static final String NEW_LINE = "\n";
    private static final String SPACE = " ";
    private static final String LEFT_BRACKET = "[";
    private static final String RIGHT_BRACKET = "]";
    /**
     * Category prefixes are nine characters wide so that messages line up in columns; TAG_DEV is
     * longer and adds an arrow so developer lines stand out.
     */
    public static final String TAG_DEBUG =              "[ DEBUG ]"; // log d
    public static final String TAG_DEV =                "[  DEV  ] =====> ";
    public static final String TAG_WARNING =            "[W A R N]";
    public static final String TAG_ERROR =              "[ ERROR ]"; // log e
    public static final String TAG_WTF =                "[  WTF  ]";
    public static final String TAG_AUTHZ =              "[ AUTHZ ]";
    public static final String TAG_LIVE =               "[L I V E]";
    public static final String TAG_QUERY =              "[ QUERY ]";
    public static final String TAG_PHONE =              "[ PHONE ]";
    public static final String TAG_STYLE =              "[ STYLE ]";
    public static final String TAG_ANR =                "[  ANR  ]";
    public static final String TAG_APP =                "[  APP  ]";
    public static final String TAG_CACHE =              "[ CACHE ]";
    public static final String TAG_GATT =               "[G A T T]";
    public static final String TAG_MAP =                "[  MAP  ]";
    public static final String TAG_ASSET =              "[ ASSET ]";
    public static final String TAG_FLOOR =              "[ FLOOR ]";
    public static final String TAG_SMART =              "[ SMART ]";
    public static final String TAG_WORKER =             "[  JOB  ]";
    public static final String TAG_ROUTE =              "[ROUTING]";
    public static final String TAG_NATIVE =             "[   C   ]";
    public static final String TAG_MONITOR =            "[MONITOR]";
    public static final String TAG_ALARM =              "[ ALARM ]";
    public static final String TAG_SDK =                "[  SDK  ]";
    public static final String TAG_EID =                "[  EID  ]";
    public static final String TAG_POWER =              "[ POWER ]";
    public static final String TAG_SERVICE =            "[SERVICE]";
    public static final String TAG_NETWORK =            "[NETWORK]";
    public static final String TAG_BACKGROUND =         "[BCKGRND]";
    public static final String TAG_BLUETOOTH =          "[SCANNER]";
    public static final String TAG_BLUEDOT =            "[BLUEDOT]";
    public static final String TAG_IPS =                "[  IPS  ]";
    public static final String TAG_GEOFENCE =           "[  GEO  ]";
    public static final String TAG_NDD =                "[  NDD  ]";
    public static final String TAG_BEACONFENCE =        "[BEAFNCE]";
    public static final String TAG_GATEWAY =            "[GATEWAY]";
    public static final String TAG_TELEMETRY =          "[ TLMTR ]";
    public static final String TAG_HEALTH =             "[  SYS  ]";
    public static final String TAG_OFFLINE =            "[OFFLINE]";
    public static final String TAG_PERFORMANCE =        "[PRFRMNC]";

    private Monitor() {  }

    public static boolean isIsEnabled() {
        return IS_ENABLED;
    }

    /**
     * Null until start() runs with both flags true, and kept unchanged if start() runs again with
     * logging disabled.
     */
    public static File getCurrentSdkLogFile() {
        return file;
    }

    public static String getTimestamp() {
        return lastTimestampString;
    }

    /**
     * Returns a fixed explanation string instead of file contents when logging or file writing is
     * off; a read failure returns "error: " plus the exception message.
     */
    public static String getLogs() {
        String text;
        if (!IS_ENABLED) {
            text = "Monitor not enabled";
        } else {
            if (!WRITE_TO_FILE) {
                text =  "Monitor not writing logs to file";
            } else {
                try {
                    text = FileReader.asString(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    text = "error: " + e.getLocalizedMessage();
                }
            }
        }
        return text;
    }

    public static void alarm(Context context, String message) {
    }

    public static void logLargeString(String veryLongString) {
        final int chunkSize = 3000;
        // Splits text into 3000-character debug lines by recursing on the remainder; 7000
        // characters give lines of 3000, 3000 and 1000.
        if (veryLongString.length() > chunkSize) {
            d(veryLongString.substring(0, chunkSize));
            logLargeString(veryLongString.substring(chunkSize));
        } else {
            d(veryLongString);
        }
    }

    /**
     * When disabled, the line still goes to logcat; the lock is taken here because add() takes it
     * only on the enabled path.
     */
    public static void print(String type, String message) {
        if (isIsEnabled()) {
            add(type, message);
        } else {
            synchronized (cache) {
                formatStringAndLogcat(type, message);
            }
        }
    }

    public static void x(String... text) {
        // Arrays.toString joins the arguments as "[a, b]" under the developer prefix.
        add(Monitor.TAG_DEV, Arrays.toString(text));
    }

    public static void add(String category, String message) {
        if (!isIsEnabled()) {
            return;
        }
        StringBuilder cache = Monitor.cache;
        synchronized (cache) {
            formatStringAndLogcat(category, message);
            if (WRITE_TO_FILE) {
                // The newline is added after the logcat call, so logcat lines have none while each
                // file line and tail entry ends with one.
                cache.append(NEW_LINE);
                String s = cache.toString();
                FileWriter.append(file, s, null);
                // The tail gets entries only while writing to a file, so getTail() is empty
                // otherwise.
                fifoBuffer.insert(s);
            }
        }
    }

    public static void w(String text) {
        add(Monitor.TAG_WARNING, text);
    }

    public static void d(String message) {
        add(Monitor.TAG_DEBUG, message);
    }

    public static void e(String message) {
        add(Monitor.TAG_ERROR, message);
    }

    public static void e(Error error) {
        String stacktrace = Utils.getStackTrace(error);
        add(Monitor.TAG_ERROR, stacktrace);
    }

    @Deprecated
    public static void addError(Error error) {
        add(Monitor.TAG_ERROR, Utils.getStackTrace(error));
    }

    public static void e(Throwable throwable) {
        String stacktrace = Utils.getStackTrace(throwable);
        add(Monitor.TAG_ERROR, stacktrace);
    }

    @Deprecated
    public static void addError(Throwable throwable) {
        add(Monitor.TAG_ERROR, Utils.getStackTrace(throwable));
    }

    public static void e(String description, Error error) {
        String stackTrace = Utils.getStackTrace(error);
        // The description and stack trace are joined with ", " in one error line.
        add(Monitor.TAG_ERROR, description + ", " + stackTrace);
    }

    @Deprecated
    public static void addError(String description, Error error) {
        add(Monitor.TAG_ERROR, description + ", " + Utils.getStackTrace(error));
    }

    public static void e(String description, Throwable throwable) {
        String stackTrace = Utils.getStackTrace(throwable);
        add(Monitor.TAG_ERROR, description + ", " + stackTrace);
    }
    @Deprecated
    public static void addError(String message, Throwable throwable) {
        add(Monitor.TAG_ERROR, message + ", " + Utils.getStackTrace(throwable));
    }

    private static void formatStringAndLogcat(String category, String message) {
        final StringBuilder cache = Monitor.cache;
        // Clears the shared buffer first; callers must hold the cache lock, or lines from other
        // threads would mix together.
        cache.delete(0, cache.length());
        cache.append(LEFT_BRACKET);
        if (startTimestamp > 0) {
            // Each formatted line refreshes lastTimestampString as a side effect, and
            // getTimestamp() returns it.
            cache.append(lastTimestampString = Utils.toDurationSince(startTimestamp));
        } else {
            cache.append("--:--:--:---");
        }
        cache.append(RIGHT_BRACKET).append(SPACE)
                .append(category).append(SPACE)
                .append(message);
        Log.i(TAG, cache.toString());
    }

    /**
     * Only entries whose path contains fenrelio, location-samples or direction-tests are listed.
     * The scan ends at the first direction-tests entry, so entries after it in listFiles order are
     * not reported.
     */
    private static void printFilesDir(Context context) {
        // files dir
        String cacheDirPath = context.getFilesDir().getPath();
        File dir = new File(cacheDirPath);
        File[] subDirs = dir.listFiles();
        add(Monitor.TAG_CACHE, "files dir: " + dir.getPath());
        for(int i = 0 ; i < subDirs.length ; i ++){
            File subDir = subDirs[i];
            // Matching uses the absolute path, so the words are found anywhere in the path and not
            // only in the entry's name.
            if (subDir.getAbsolutePath().contains("fenrelio")) {
                if (subDir.isDirectory()) {
                    add(Monitor.TAG_CACHE," ... [dir] " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
                    printDirectory(context, subDir, 1, "world-tiles, vector-tiles, fonts, icons, style");
                } else {
                    add(Monitor.TAG_CACHE," ... " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
                }
            } else if (subDir.getAbsolutePath().contains("location-samples")) {
                if (subDir.isDirectory()) {
                    add(Monitor.TAG_CACHE," ... [dir] " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
                    printDirectory(context, subDir, 1,"world-tiles, vector-tiles, fonts, icons, style");
                } else {
                    add(Monitor.TAG_CACHE," ... " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
                }
            } else if(subDir.getAbsolutePath().contains("direction-tests")) {
                if(subDir.isDirectory()) {
                    add(Monitor.TAG_CACHE," ... [dir] " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
                    printDirectory(context, subDir, 1,"world-tiles, vector-tiles, fonts, icons, style");
                } else {
                    add(Monitor.TAG_CACHE," ... " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
                }
                return;
            }
        }
    }

    private static void printCacheDir(Context context) {
        // cache dir
        String cacheDirPath = context.getCacheDir().getPath();
        File dir = new File(cacheDirPath);
        File[] subDirs = dir.listFiles();
        add(Monitor.TAG_CACHE, "cache dir: " + dir.getPath());

        for (int i = 0; i < subDirs.length; i ++) {
            File subDir = subDirs[i];
            if (subDir.isDirectory()) {
                add(Monitor.TAG_CACHE," ... [dir] " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
                // Top-level directories whose names appear in the list get a size line but are not
                // opened; the check is a substring test, so a name like "font" is skipped too.
                if (!"world-tiles, vector-tiles, fonts, default-bold, default, icons, style".contains(subDir.getName())) {
                    printDirectory(context, subDir, 1, "world-tiles, vector-tiles, fonts, default-bold, default, icons, style");
                }
            } else {
                add(Monitor.TAG_CACHE," ... " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
            }
        }
    }

    /**
     * Recursively logs each entry with its size; level sets the indent, so level 1 gives " ...
     * ..." and each deeper level adds one " ...". Directories whose names are substrings of
     * ignoreList are listed but not entered.
     */
    private static void printDirectory(Context context, File directory, int level, String ignoreList) {
        File[] subDirs = directory.listFiles();
        if (subDirs != null) {
            String subString = " ...";
            for(int l = 0 ; l < level ; l ++) {
                subString += " ...";
            }
            for(int i = 0 ; i < subDirs.length ; i ++){
                File subDir = subDirs[i];
                if(subDir.isDirectory()) {
                    add(Monitor.TAG_CACHE, subString + " [dir] " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));

                    if (!ignoreList.contains(subDir.getName())) {
                        printDirectory(context, subDir, level + 1, ignoreList);
                    }

                } else {
                    add(Monitor.TAG_CACHE, subString + " " + subDir.getName() + ", size=" +  FileWriter.getSizeString(context, subDir));
                }
            }
        } else {
            // listFiles() returns null for a path that is missing or is not a directory, and both
            // cases are logged here.
            add(Monitor.TAG_ERROR, "directory does not exist: " + directory.getAbsolutePath());
        }
    }

    public static String getTail(StringBuilder sb) {
        // Clears the caller's builder and fills it with the buffered lines in order; each one
        // already ends with a newline.
        sb.delete(0, sb.length());
        for (String line : fifoBuffer.copy()) {
            sb.append(line);
        }
        return sb.toString();
    }

    public static void start(Context context, boolean isEnabled, boolean writeToFile) {
        // The flags are saved before the early return, so a disabled start turns off add() but
        // leaves the start time and the current file as they were.
        IS_ENABLED = isEnabled;
        WRITE_TO_FILE = writeToFile;
        if (!IS_ENABLED) return;
        startTimestamp = System.currentTimeMillis();
        if (WRITE_TO_FILE) {
            File dir = new File(context.getFilesDir() + File.separator + "fenrelio");
            dir.mkdirs();
            if (dir.isDirectory()) {
                File[] listFiles = dir.listFiles();
                // The second sort below re-sorts by File's natural path order, reversed, so the
                // final order is by name, descending; with the timestamped names built below,
                // newer files come first.
                Arrays.sort(listFiles, (lhs, rhs) ->
                        Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified())
                );
                Arrays.sort(listFiles, Collections.reverseOrder());
                final int MAX_FILES = 5;
                // Indexes from MAX_FILES up are deleted, keeping five old files; the file created
                // by this run makes six.
                if (listFiles.length > MAX_FILES) {
                    for (int i = 0; i < listFiles.length; i++) {
                        if (i >= MAX_FILES) {
                            listFiles[i].delete();
                        }
                    }
                }
            }
            // Counts the runs that write logs, stored in preferences; the first such run gets 1,
            // and the count goes into the file name so two runs in the same second still get
            // different names.
            long sdkStartedCount = FenrelioPreferenceManager.getInstance().getPreference("sdkStarted", 0L);
            FenrelioPreferenceManager.getInstance().writePreference("sdkStarted", ++sdkStartedCount);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault());
            String formattedDateString = sdf.format(new Date());
            // The name is "log_", the local date and time with no separators inside the time, "_",
            // the run count and ".txt".
            file = new File(dir + File.separator + "log_" + formattedDateString + "_" + sdkStartedCount + ".txt");
        }
    }

    /**
     * Will delete all SDK log files except the currently active one.
     *
     * @param context A valid Context instance.
     *
     * @see File#delete()
     */
    public static void deleteOldSdkLogFiles(Context context) {
        File[] oldFiles = getOldSdkLogFiles(context);
        for (int i = 0; i < oldFiles.length; i++) {
            oldFiles[i].delete();
        }
    }

    public static void logStackTrace() {
        // This local string is only a message prefix; the logcat tag stays Monitor.
        final String TAG = "printStackTrace";
        StackTraceElement elements[] = Thread.currentThread().getStackTrace();
        d(TAG + ": ");
        d("... id: " + Thread.currentThread().getId() + ", name: " + Thread.currentThread().getName());
        for (StackTraceElement l : elements) {
            // Each frame becomes its own debug line, so a deep stack produces many lines.
            d("... " + l.getClassName() + "." + l.getMethodName() + " (" + l.getFileName() + ":" + l.getLineNumber() + ")");
        }
    }

    public static File[] getOldSdkLogFiles(Context context) {
        File[] all = getAllSdkLogFiles(context);
        List<File> oldFiles = new ArrayList<>();
        for (int i = 0; i < all.length; i++) {
            File oldFile = all[i];
            // Skips directories and the file this run is writing to; with no current file, every
            // plain file counts as old.
            if (!oldFile.isDirectory() && (file == null || !oldFile.getAbsolutePath().equals(file.getAbsolutePath()))) {
                oldFiles.add(oldFile);
            }
        }
        return oldFiles.toArray(new File[0]);
    }

    public static File[] getAllSdkLogFiles(Context context) {
        return new File(context.getFilesDir() + File.separator + "fenrelio").listFiles();
    }

    public static File[] getAllLocationSampleFiles(Context context) {
        return new File(context.getFilesDir() + File.separator + "location-samples").listFiles();
    }

    public static File[] getOldLocationSamplesFiles(Context context) {
        File[] all = getAllLocationSampleFiles(context);
        List<File> oldFiles = new ArrayList<>();
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                File oldFile = all[i];
                // The current sample file is queried for each entry, and a null current file makes
                // every plain file old.
                File current = LocationSampleRecorder.getCurrentSampleFile();
                if (!oldFile.isDirectory() && (current == null || !oldFile.getAbsolutePath().equals(current.getAbsolutePath()))) {
                    oldFiles.add(oldFile);
                }
            }
            return oldFiles.toArray(new File[0]);
        }
        // Null means the location-samples directory could not be listed;
        // deleteOldLocationSamplesFiles checks for it.
        return null;
    }

    public static void deleteOldLocationSamplesFiles(Context context) {
        File[] oldLocationSamplesFiles = getOldLocationSamplesFiles(context);
        if (oldLocationSamplesFiles != null) {
            for (int i = 0; i < oldLocationSamplesFiles.length; i++) {
                oldLocationSamplesFiles[i].delete();
            }
        }
    }

    public static void logCache(Context context) {
        printCacheDir(context);
        printFilesDir(context);
    }

    /**
     * Fixed-size tail of recent file lines, built with capacity 500; it is filled in add() and
     * read by getTail().
     */
    private static final FifoBuffer<String> fifoBuffer = new FifoBuffer<>(500);

    public static void logRequestHeaders(Request request) {
        d("logRequestHeaders:");
        Headers headers = request.headers();
        // Reading headers by index logs a repeated header once for each value.
        for (int i = 0 ; i < headers.size(); i++) {
            d("... " + headers.name(i) + ": " + headers.value(i));
        }
    }

    public static void logResponseHeaders(Response response) {
        d("logResponseHeaders:");
        Headers headers = response.headers();
        for (int i = 0 ; i < headers.size(); i++) {
            d("... " + headers.name(i) + ": " + headers.value(i));
        }
    }

    public static void logQueryParams (HttpUrl url) {
        d("logQueryParams:");
        for (String name : url.queryParameterNames()) {
            // For a name that appears more than once, OkHttp's queryParameter returns only its
            // first value.
            d("... " + name + ": " + url.queryParameter(name));
        }
    }

    public static void logRequestBody(Request request) {
        try {
            // The body is written into an in-memory okio Buffer and read back as UTF-8; a request
            // without a body logs an empty string.
            Request copy = request.newBuilder().build();
            Buffer b = new Buffer();
            if (copy.body() != null) {
                copy.body().writeTo(b);
            }
            d("logRequestBody: " + b.readUtf8());
        } catch (final IOException e) {
            Monitor.e(e);
        }
    }

    /**
     * Adds the received bytes to the download statistics.
     *
     * @param context A valid Context instance.
     * @param url The url of the request.
     * @param elapsedTime The elapsed time.
     * @param bytesReceived The number of bytes received.
     * @param status The HTTP status code of the response.
     */
    public static void logNetworkActivityInfo(Context context, String url, long elapsedTime, long bytesReceived, int status) {
        boolean isEnabled = Monitor.isIsEnabled();
        if (isEnabled) {
            // exclude 304-resources from statistics
            if (status != 304) { 
                bytesDownloaded+=bytesReceived;
            }
        }
    }
}
