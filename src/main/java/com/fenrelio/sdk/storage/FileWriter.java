/*
 * Static file helpers: text writing and appending, either on the calling thread or on the
 * AsyncTask thread pool with a callback delivered on the main thread; recursive size counting and
 * deletion; and copying raw resources, assets and streams to disk. Asset copies resolve their
 * targets through the file cache from FileServices, whose getFileByName also creates missing
 * parent folders. Most failures are logged through Monitor or returned as false or null, except in
 * createFile, copyAssetDirToCache, copyDir and the file and stream copy overloads, which throw.
 */
package com.fenrelio.sdk.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.format.Formatter;

import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * The FileWriter class provides simple writing, copying and deleting of files
 * with a built in error handling and asynchronous task solutions.
 */

public class FileWriter
{
    /**
     * Mode codes that tell WriteTask which operation to run.
     */
    private static final int APPEND_TO_FILE = 0;
    private static final int WRITE_FILE = 1;

    private FileWriter() {
    }

    /**
     * Callback for {@link #append(File, String, Callback)} and
     * {@link #write(File, String, Callback)} to see when the append/write task is ready.
     */
    public interface Callback<T> {
        void onResult(T result);
        void onError(Exception e);
    }

    /**
     * Runs one write or append off the main thread and hands the boolean result to the callback,
     * if any, from onPostExecute on the main thread.
     */
    private static class WriteTask extends AsyncTask<Void, Void, Object> {
        private final File file;
        private final String text;
        private final int mode;
        private final Callback callback;

        private WriteTask(File file, String text, int mode, Callback callback) {
            this.file = file;
            this.text = text;
            this.mode = mode;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Void... params) {
            boolean result = false;
            if (mode == APPEND_TO_FILE) {
                result = FileWriter.append(file, text);
            } else if (mode == WRITE_FILE) {
                result = FileWriter.write(file, text);
            } else {
                // An unknown mode is logged and reported as false.
                Monitor.w("Unsupported task: " + mode);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object value) {
            if (callback != null) {
                if (value instanceof Exception) {
                    callback.onError((Exception) value);
                } else {
                    callback.onResult(value);
                }
            }
        }
    }

    /**
     * Sums the lengths of all regular files below a directory; a directory whose listing is null
     * counts as empty. A folder with a 100-byte file and a subfolder holding a 50-byte file gives
     * 150.
     */
    public static long getSizeInBytes(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                files = new File[0];
            }
            for (File fi: files) {
                size += getSizeInBytes(fi);
            }
        } else {
            size = file.length();
        }
        return size;
    }

    public static long getSizeInBytes(String string) {
        // Counts bytes in the platform default charset, not characters.
        return string.getBytes().length;
    }

    public static void delete(File file) {
        deleteRecursive(file);
    }

    //
    // Delete a file, or a folder with its contents
    //
    private static void deleteRecursive(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                files = new File[0];
            }
            for (File child: files) {
                deleteRecursive(child);
            }
        }
        if (!file.delete()) {
            // A failed delete is logged only if the file still exists, so deleting a missing path
            // stays silent.
            if (file.exists()) {
                Monitor.e("failed to delete: " + Utils.toShortPath(file));
            }
        }
    }

    //
    // Simple writing of text
    //
    public static boolean write(File file, String text) {
        // Replaces the file's contents; append below keeps them.
        return write(file, text, false);
    }

    public static void write(File file, String text, Callback<Boolean> callback) {
        // Runs on the shared thread pool, so several writes may run concurrently and their order
        // is not guaranteed.
        new WriteTask(file, text, WRITE_FILE, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //
    // Simple appending of text
    //
    public static boolean append(File file, String text) {
        return write(file, text, true);
    }

    public static void append(File file, String text, Callback<Boolean> callback) {
        new WriteTask(file, text, APPEND_TO_FILE, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //
    // Common output
    //
    private static boolean write(File file, String text, boolean append) {
        try {
            // The append flag decides between truncating and appending; an IOException is logged
            // and turned into false.
            FileOutputStream outputStream = new FileOutputStream(file, append);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            try {
                outputStreamWriter.append(text);
                // Closing the writer flushes its buffered text to the stream.
                outputStreamWriter.close();
            } finally {
                outputStream.close();
            }
            return true;
        }
        catch (IOException e) {
            Monitor.e(e);
            return false;
        }
    }

    //
    // From raw resources
    //
    static void createFile(String path, Context context, Integer[] ids) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(path);
        try {
            final Resources resources = context.getResources();
            final int BUFFER_SIZE = 1024 * 4;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Resources are concatenated into the one output file in array order.
            for (int resId : ids) {
                InputStream inputStream = resources.openRawResource(resId);
                try {
                    while (true) {
                        int numBytes = inputStream.read(buffer);
                        if (numBytes <= 0) {
                            break;
                        }
                        // A short read is copied into an exact-size array so bytes left over from
                        // the previous read are not written: a 5000-byte resource writes 4096
                        // bytes, then a 904-byte copy.
                        if (BUFFER_SIZE == numBytes) {
                            outputStream.write(buffer);
                        } else {
                            final byte[] temp = new byte[numBytes];
                            System.arraycopy(buffer, 0, temp, 0, numBytes);
                            outputStream.write(temp);
                        }
                    }
                } finally {
                    inputStream.close();
                }
            }

            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Copies a raw resource to the file unless the file already exists.
     * Returns null if writing fails.
     */

    public static File copy(Context context, int resourceId, File file)
    {
        File result = file;
        // An existing file is kept as is, whatever it contains.
        if (!result.exists()) {
            try {
                createFile(result.getAbsolutePath(), context, new Integer[] {resourceId});
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * Print size as human-readable string with appropriate units (e.g. 69 MB).
     *
     * @param file    path
     * @return Returns a human-readable version of the file size, where the
     *         size is rendered as a string with appropriate units (e.g. 10 MB).
     */
    public static String getSizeString(Context context, File file) {
        // Directories are sized recursively via getSizeInBytes before formatting.
        return Formatter.formatShortFileSize(context, getSizeInBytes(file));
    }

    public static String getSizeString(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }

    public static void copyAssetToCache(Context context, String path) {
        File file = FileServices.getFileCache().getFileByName(path);
        AssetManager am = context.getApplicationContext().getAssets();
        // Missing assets and copy errors are swallowed; copy closes the asset stream.
        try {
            copy(am.open(path), file);
        } catch (Exception e) {
            // ignore, ok if does not exist
        }
    }

    public static void copyAssetDirToCache(Context context, String path) throws Exception
    {
        File file = FileServices.getFileCache().getFileByName(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        AssetManager am = context.getApplicationContext().getAssets();

        // Entry names from am.list are relative to path.
        String[] files = am.list(path);
        for (String fn : files) {
            try {
                copyToDisk(path, fn, am.open(path + File.separator + fn));
            } catch (Exception e) {
                // Opening a subfolder as a file fails, so any failure is taken to mean the entry
                // is a folder and the method recurses into path/fn.
                copyAssetDirToCache(context, path + File.separator + fn);
            }
        }
    }

    private static void copyToDisk(String path, String fileName, InputStream inputStream) throws IOException {
        byte buffer[] = new byte[2048];

        try {
            // The target is resolved through the file cache, so nested folders under its working
            // directory are created on demand.
            FileOutputStream outputStream = new FileOutputStream(FileServices.getFileCache()
                    .getFileByName(path + File.separator + fileName));
            try {
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);

                int rsz = 0;
                while ((rsz = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutputStream.write(buffer, 0, rsz);
                }

                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } finally {
                outputStream.close();
            }
        } finally {
            // The input stream is closed here even when opening or writing the output fails.
            inputStream.close();
        }
    }

    /**
     * Mirrors src into dst recursively; mkdir creates one level at a time, so the parent of dst
     * must already exist.
     */
    public void copyDir(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists()) {
                dst.mkdir();
            }

            String files[] = src.list();
            for (int i = 0; i < files.length; i++) {
                File src1 = new File(src, files[i]);
                File dst1 = new File(dst, files[i]);
                copyDir(src1, dst1);
            }
        } else {
            InputStream inputStream = new FileInputStream(src);
            OutputStream outputStream = new FileOutputStream(dst);

            try {
                byte buf[] = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
            } finally {
                inputStream.close();
                outputStream.close();
            }
        }
    }

    public static void copy(final File source, final File target) throws IOException {
        // The FileInputStream opened here is closed by the stream overload.
        copy(new FileInputStream(source), target);
    }

    /**
     * Overwrites target and closes both streams, including the caller's input stream.
     */
    public static void copy(final InputStream inputStream, final File target) throws IOException {
        try {
            final OutputStream outputStream = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[1024];
                while (true) {
                    final int n = inputStream.read(buffer);
                    if (n <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, n);
                }
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }
}
