/*
 * Reads files, asset entries and raw resources into strings, byte arrays, JSON values or cached
 * files. The synchronous readers open a stream and pass it to a private line reader, and the JSON
 * methods parse that text. The three line readers treat line breaks differently: readRawResource
 * drops them, asString(InputStream) ends every line with "\n", and asString(AssetManager, String)
 * only puts "\n" between lines. The asynchronous overloads wrap the synchronous readers in
 * FileReadTask, which runs on AsyncTask's thread pool. FileReadTask then passes either the result
 * or a caught exception to a Callback on the UI thread.
 */
package com.fenrelio.sdk.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.fenrelio.sdk.utils.internal.Monitor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileReader {

    /**
     * Task codes tell FileReadTask.doInBackground which reader to call. Codes 0 to 2 read the
     * task's file field, and codes 3 and 4 read its context and resourceId fields.
     */
    private static final int READ_FILE_AS_JSON_ARRAY_TASK = 0;
    private static final int READ_FILE_AS_JSON_OBJECT_TASK = 1;
    private static final int READ_FILE_AS_STRING_TASK = 2;
    private static final int READ_RAWRES_AS_JSON_ARRAY_TASK = 3;
    private static final int READ_RAWRES_AS_JSON_OBJECT_TASK = 4;

    /**
     * Not instantiable; every member is static.
     */
    private FileReader() {
    }

    /**
     * Tests for an asset by opening it, so a successful open costs one stream that is closed again
     * right away.
     */
    public static boolean existsInAssets(Context context, String fileName) {
        AssetManager manager = context.getAssets();
        InputStream is = null;

        try {
            is = manager.open(fileName);
        } catch (IOException e) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
                // This return in finally is what yields true after a successful open, and it also
                // hides any failure from close. When open throws, is stays null, so the catch's
                // false stands.
                return true;
            }
        }
        // Reached only if open returned null without throwing.
        return false;
    }

    /**
     * Returns a raw resource as JSONArray
     * @param context
     * @param resourceId
     * @return
     */
    public static JSONArray asJSONArray(Context context, int resourceId) {
        // readRawResource never throws for a bad read and returns whatever it got, possibly "". A
        // parse failure is logged and gives an empty array, so a broken resource looks the same as
        // "[]".
        try {
            String jString = readRawResource(context, resourceId);
            return new JSONArray(jString);
        } catch (JSONException e) {
            Monitor.e(e);
        }
        return new JSONArray();
    }

    /**
     * Returns json string as JSONArray, does not throw any exceptions
     * @param file
     * @return
     */
    public static JSONArray asJSONArray(File file) {
        // Any failure, from a missing file to bad JSON, silently gives an empty array.
        try {
            String jString = asString(file);
            return new JSONArray(jString);
        } catch (Exception e) {
        }
        return new JSONArray();
    }

    /**
     * Reads a JSON object from asset file
     * @param mgr
     * @param name Path without leading '/'
     * @return Json Object
     * @throws JSONException
     */
    public static JSONObject asJSONObject(AssetManager mgr, String name) throws JSONException {
        // asString(AssetManager, String) turns a missing or unreadable asset into "". Parsing ""
        // throws, so the caller sees a JSONException rather than an IOException.
        String contents = asString(mgr, name);
        return new JSONObject(contents);
    }

    /**
     * Returns a raw resource as JSONObject
     * @param context
     * @param resourceId
     * @return
     */
    public static JSONObject asJSONObject(Context context, int resourceId) {
        // Same fallback as the raw-resource array reader: parse errors are logged and an empty
        // object is returned.
        try {
            String jString = readRawResource(context, resourceId);
            return new JSONObject(jString);
        } catch (JSONException e) {
            Monitor.e(e);
        }
        return new JSONObject();
    }

    /**
     * Returns json string as JSONObject, does not throw any exceptions
     * @param file
     * @return
     */
    public static JSONObject asJSONObject(File file) {
        // Any failure, including a missing file, silently gives an empty object.
        try {
            String jString = asString(file);
            return new JSONObject(jString);
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    /**
     * @param fileName Path of the file
     * @return Contents of file as String
     * @throws Exception
     */
    public static String asString(String fileName) throws Exception {
        // A missing file throws FileNotFoundException before the try. Once the stream is open,
        // finally closes it even if reading fails.
        File file = new File(fileName);
        FileInputStream stream = new FileInputStream(file);
        try {
            return asString(stream);
        } finally {
            stream.close();
        }
    }

    public static String asString(File file) throws Exception {
        FileInputStream stream = new FileInputStream(file);
        try {
            return asString(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Decodes as UTF-8 and joins lines with no separator, so "a\nb" becomes "ab". openRawResource
     * runs outside the try, so an unknown id throws. Read errors inside the try are printed and
     * the text read so far is returned.
     */
    private static String readRawResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        Writer writer = new StringWriter();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }

    /**
     * @param inputStream
     * @return contents of inputStream as string
     * @throws Exception
     */
    private static String asString(InputStream inputStream) throws Exception {
        // Uses the platform default charset and adds "\n" after each line, the last one included.
        // For example, "a\nb" comes back as "a\nb\n", and an empty stream gives "". Closing br
        // also closes the caller's stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }

    /**
     * Puts "\n" only between lines, so "a\nb\n" comes back as "a\nb". On any failure the error is
     * printed and the text gathered so far is returned, which is "" if open failed.
     */
    public static String asString(AssetManager mgr, String path) {
        String contents = "";
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = mgr.open(path);
            reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();
            // An empty asset has no first line and stays "".
            contents = line != null ? line : contents;
            while ((line = reader.readLine()) != null) {
                contents += "\n" + line;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return contents;
    }

    /**
     * Copies in 1024-byte chunks and writes only the count that read returned. A read of -1 ends
     * the loop. IOExceptions pass through to the caller, and the asset stream is closed in
     * finally.
     */
    public static byte[] asByteArray(AssetManager mgr, String name) throws IOException {
        InputStream is = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is = mgr.open(name);
            byte[] buf = new byte[1024];
            for (int ch; -1 != (ch = is.read(buf)); ) {
                out.write(buf, 0, ch);
            }
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw e;
        } finally {
            if (null != is) {
                is.close();
            }
        }
    }

    /**
     * Same chunked copy as the asset version, reading from a file stream instead.
     */
    public static byte[] asByteArray(File file) throws IOException {
        InputStream is = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is = new FileInputStream(file);
            byte[] buf = new byte[1024];
            for (int ch; -1 != (ch = is.read(buf)); ) {
                out.write(buf, 0, ch);
            }
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw e;
        } finally {
            if (null != is) {
                is.close();
            }
        }
    }

    /**
     * Returns a raw resource as a File
     * @param context
     * @param resourceId
     * @return
     */
    public static File asFile(Context context, int resourceId) {
        // The cache key is the resource entry name, which has no extension. An existing cached
        // file is returned as it is, without checking its contents.
        String name = context.getResources().getResourceEntryName(resourceId);
        File file = FileServices.getFileCache().getFileByName(name);

        if (!file.exists()) {
            try {
                // Writes the resource into the cached file. If that fails, the trace is printed
                // and null is returned instead of the missing file.
                FileWriter.createFile(file.getAbsolutePath(), context, new Integer[] {resourceId});
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return file;
    }

    /**
     * Returns json string as JSONArray asynchronously (callback called in UI thread)
     * @param file
     * @param callback
     */
    public static void asJSONArray(File file, Callback<JSONArray> callback) {
        // Read file as json array in background thread
        new FileReadTask(file, READ_FILE_AS_JSON_ARRAY_TASK, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns json string as JSONObject asynchronously (callback called in UI thread)
     * @param file
     * @param callback
     */
    public static void asJSONObject(File file, Callback<JSONObject> callback) {
        // Read file as json object in background thread
        new FileReadTask(file, READ_FILE_AS_JSON_OBJECT_TASK, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns json string as String asynchronously (callback called in UI thread)
     * @param file
     * @param callback
     */
    public static void asString(File file, Callback<String> callback) {
        // Read file as string in background thread
        new FileReadTask(file, READ_FILE_AS_STRING_TASK, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns raw resource as JSONArray asynchronously (callback called in UI thread)
     * @param context
     * @param resourceId
     */
    public static void asJSONArray(Context context, int resourceId, Callback<JSONArray> callback) {
        // Runs asJSONArray(Context, int) on a pool thread. If the resource id is unknown, the
        // exception reaches callback.onError.
        new FileReadTask(context, resourceId, READ_RAWRES_AS_JSON_ARRAY_TASK, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns raw resource as JSONObject asynchronously (callback called in UI thread)
     * @param context
     * @param resourceId
     */
    public static void asJSONObject(Context context, int resourceId, Callback<JSONObject> callback) {
        // Runs asJSONObject(Context, int) on a pool thread, with the same error path as the array
        // variant.
        new FileReadTask(context, resourceId, READ_RAWRES_AS_JSON_OBJECT_TASK, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each constructor sets either the file or the context and resourceId, and leaves the other as
     * null or 0. doInBackground returns either the read value or the caught Exception as its
     * result, and onPostExecute tells the two apart with instanceof.
     */
    private static class FileReadTask extends AsyncTask<Void, Void, Object> {
        private final Context context;
        private final File file;
        private final int resourceId;
        private final int task;
        private final Callback callback;

        private FileReadTask(Context context, int resourceId, int task, Callback callback) {
            this.context = context;
            this.file = null;
            this.task = task;
            this.callback = callback;
            this.resourceId = resourceId;
        }

        private FileReadTask(File file, int task, Callback callback) {
            this.context = null;
            this.file = file;
            this.task = task;
            this.callback = callback;
            this.resourceId = 0;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // asJSONArray(File) catches its own failures and returns an empty array, so this
            // branch has no try.
            if (task == READ_FILE_AS_JSON_ARRAY_TASK) {
                return asJSONArray(file);
            }
            if (task == READ_FILE_AS_JSON_OBJECT_TASK) {
                try {
                    return asJSONObject(file);
                } catch (Exception e) {
                    return e;
                }
            }
            // A missing or unreadable file throws here, and the exception is passed on to onError.
            if (task == READ_FILE_AS_STRING_TASK) {
                try {
                    return asString(file);
                } catch (Exception e) {
                    return e;
                }
            }
            // The JSON parse failure is handled inside asJSONArray(Context, int), but an unknown
            // resource id still throws out of openRawResource and lands here.
            if (task == READ_RAWRES_AS_JSON_ARRAY_TASK) {
                try {
                    return asJSONArray(context, resourceId);
                } catch (Exception e) {
                    return e;
                }
            }
            if (task == READ_RAWRES_AS_JSON_OBJECT_TASK) {
                try {
                    return asJSONObject(context, resourceId);
                } catch (Exception e) {
                    return e;
                }
            }
            // An unknown task code returns null, which onPostExecute passes to onResult rather
            // than onError.
            Monitor.w("Unsupported task: " + task);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // With a null callback the result is dropped.
            if (callback != null) {
                if (o instanceof Exception) {
                    callback.onError((Exception) o);
                } else {
                    callback.onResult(o);
                }
            }
        }
    }

    /**
     * onError does nothing by default, so an implementation that only overrides onResult never
     * hears about failures.
     */
    public interface Callback<T> {
        void onResult(T result);

        default void onError(Exception e) { }
    }
}
