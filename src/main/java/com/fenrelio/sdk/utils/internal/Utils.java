package com.fenrelio.sdk.utils.internal;

import android.animation.Animator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatDrawableManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stateless helpers, apart from the uniqueInt counter.
 */
public final class Utils {

    public static final String AT = "@";
    public static final String BRACKET_CLOSE = "]";
    public static final String BRACKET_OPEN = " [";
    private static final String CACHE = "cache";
    public static final String COLON = ":";
    public static final String COMMA = ", ";
    public static final String DOLLAR = "$";
    public static final String DOT = ".";
    public static final String EMPTY = "";
    public static final String EQUALS = "=";
    private static final String FILES = "files";
    public static final String HYPHEN = "-";
    public static final String NEW_LINE = "\n";
    public static final String NO_BUILDING = "no-building";
    public static final String PARENTHESIS_CLOSE = " )";
    public static final String PARENTHESIS_OPEN = " (";
    public static final String PIPE = "|";
    public static final String SPACE = " ";
    public static final String THREE_DOTS = "... ";
    public static final String UNDERSCORE = "_";

    /**
     * The hour is 3,600,000 ms and fits int. The week and year multiply a long, so the year
     * (31,536,000,000 ms) does not overflow.
     */
    public static final long ONE_HOUR_IN_MS = 1000 * 60 * 60;
    public static final long ONE_WEEK_IN_MS = ONE_HOUR_IN_MS * 24 * 7;
    public static final long ONE_YEAR_IN_MS = ONE_HOUR_IN_MS * 24 * 365;

    private final static String TAG = Utils.class.getSimpleName();

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static int uniqueInt = 0;

    /**
     * Convert byte array to hex string
     *
     * @param bytes the bytes to convert
     * @return the hex string
     */
    public static String bytesToHex(byte[] bytes) {
        // Two uppercase chars per byte. Masking with 0xFF is needed because bytes are signed: -1
        // becomes 255 and prints "FF". Without the mask, -1 >>> 4 would index far past the table.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Combine two unordered lists into an ordered map.
     *
     * @param keys   list of keys
     * @param values list of values
     * @param <K>    type of keys
     * @param <V>    type of values
     * @return A map that is combined from two separate lists
     */
    public static <K, V> Map<K, V> combineListsIntoOrderedMap(List<K> keys, List<V> values) {
        // Sizes must match. A duplicate key keeps its first position but takes the later value.
        if (keys.size() != values.size()) {
            throw new IllegalArgumentException("Cannot combine lists with dissimilar sizes");
        }
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            K x = keys.get(i);
            V y = values.get(i);
            map.put(x, y);
        }
        return map;
    }

    public static boolean contains(String[] stringArray, String value) {
        for (String obj : stringArray) {
            // A null value never matches; a null element in the array throws.
            if (obj.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param stringArray Array of string we want to convert into string.
     * @param delimiter   Delimiter that will separate each string in stringArray.
     * @return Converted string.
     */
    public static String convertStringArrayToString(String[] stringArray, String delimiter) {
        // A delimiter is appended after every item and the last one trimmed, e.g. {"a","b"} with
        // ", " gives "a, b, " then "a, b".
        StringBuilder sb = new StringBuilder();
        for (String str : stringArray) {
            sb.append(str);
            sb.append(delimiter);
        }
        // An empty array returns early; the trim would otherwise ask for a negative length.
        if (stringArray.length == 0) {
            return EMPTY;
        }
        return sb.substring(0, sb.length() - delimiter.length());
    }

    /**
     * Assumes that BYTE_1:BYTE_2:BYTE_3:BYTE_4:BYTE_5:BYTE_6
     * is used as the device name.
     */
    public static int extractBeaconMinorId(String deviceName) {
        // Takes the text after the last colon, or the whole string if there is none, e.g.
        // "AA:BB:CC:DD:EE:1F" gives "1F", which is 31. An unparsable part returns -1.
        final String hex = deviceName.substring(deviceName.lastIndexOf(Utils.COLON) + 1);
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            Log.e(TAG, "extractBeaconMinor: failed: " + hex);
            return -1;
        }
    }

    /**
     * Simple animate to fade-in view with given listener
     *
     * @param v        view on which the animation is applied
     * @param listener listener for animation callbacks
     */
    public static void fadeIn(final View v, Animator.AnimatorListener listener) {
        // Starts after 200 ms and runs 400 ms. The listener replaces any earlier one on the view's
        // animator.
        v.animate().alpha(1.0f)
                .setStartDelay(200)
                .setListener(listener)
                .setDuration(400)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Simple animate to fade-out and hide view with given listener
     *
     * @param view view on which the animation is applied
     */
    public static void fadeOutAndHide(final View view, Animator.AnimatorListener listener) {
        view.animate().alpha(0.0f)
                .setStartDelay(200)
                .setListener(listener)
                .setDuration(400)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Simple animate to fade-out and hide view
     *
     * @param view view on which the animation is applied
     */
    public static void fadeOutAndHide(final View view) {
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        };

        fadeOutAndHide(view, listener);
    }

    /**
     * @param context Application context.
     * @return Current PROCESS name.
     */
    public static String getAppProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns EMPTY when no running process has this pid.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }

        return EMPTY;
    }

    /**
     * Gets apps target projects app version.
     *
     * @param context Context where to get version name.
     * @return App version name.
     */
    public static String getAppVersionInfo(Context context) {
        String versionName = EMPTY;
        try {
            // If the package is not found, EMPTY is returned.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * @return Information about the device.
     */
    public static String getDeviceInfo() {
        // Every non-alphanumeric char becomes "_", e.g. model "Pixel 7" gives "android_Pixel_7".
        return "android_" + Build.MODEL.replaceAll("[^a-zA-Z0-9]", "_");
    }

    public static int getResourceId(Context context, String pVariableName, String resourceName, String packageName) {
        try {
            // getIdentifier returns 0 for an unknown name; -1 comes only from an exception.
            return context.getResources().getIdentifier(pVariableName, resourceName, packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * @param text text to get sha1 hex string for
     * @return sha1 hex string for given text
     */
    public static String getSha1Hex(String text) {
        return getShaHex("SHA-1", text);
    }

    /**
     * @param text text to get sha256 hex string for
     * @return sha256 hex string for given text
     */
    public static String getSha256Hex(String text) {
        return getShaHex("SHA-256", text);
    }

    /**
     * @param type sha type, e.g. "SHA-1"
     * @param text text to get sha hex string for
     * @return sha hex string for given text
     */
    private static String getShaHex(String type, String text) {
        try {
            String result = null;
            MessageDigest digest = MessageDigest.getInstance(type);
            digest.update(text.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero, e.g.
                // 0x0a becomes "10a" and then "0a". Output is lowercase, unlike bytesToHex.
                builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            result = builder.toString();
            return result;
        } catch (Exception e) {
            // Any failure, including an unknown algorithm name, ends with null being returned.
            e.printStackTrace();
        }

        return null;
    }

    public static String getStackTrace(Throwable t) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outStream);
        t.printStackTrace(printStream);
        printStream.flush();

        // Decoded with the platform default charset.
        return new String(outStream.toByteArray());
    }

    public static int getUniqueInt() {
        // The counter starts at 0, so the first call returns 1.
        return ++uniqueInt;
    }

    public static boolean hasAccelerometer(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    public static boolean hasCompass(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }

    public static boolean hasGyroscope(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * @return true when JUnit is on the classpath, i.e. when running tests
     */
    public static boolean isRunningTest() {
        try {
            Class.forName("org.junit.Test");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects "XX:XX:XX:XX:XX:XX" (17 chars). Each byte reads two chars, then the pointer skips
     * three in all per byte. Separator chars are never checked, and a non-hex digit counts as 0.
     */
    public static void macToBytes(String mac, byte[] bytes) {
        boolean isColon = true;

        // Only the first 6 bytes of the array are written.
        if (mac.length() < 17 || bytes.length < 6) {
            throw new IllegalArgumentException("mac or bytes too short");
        }

        for (int bytesPtr = 0, macPtr = 0; bytesPtr < 6; bytesPtr++, macPtr++) {
            bytes[bytesPtr] = (byte) (hexNibbleToByte(mac.charAt(macPtr)) << 4
                    | hexNibbleToByte(mac.charAt(macPtr + 1)));
            macPtr++;
            if (isColon) macPtr++;
        }
    }

    /**
     * Force view to be measured, useful on custom views on certain devices
     * that may cause measure cycles when view doesn't have size.
     * Handles only so far views with fixed size or size set to match parent.
     *
     * @param view view to be measured
     */
    public static void measure(View view) {
        // Fixed sizes measure exactly; WRAP_CONTENT measures unspecified with size 0.
        int widthMeasSpec = 0;
        int widthSpecMode = 0;
        int heightMeasSpec = 0;
        int heightSpecMode = 0;
        int size = 0;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        //width
        switch (layoutParams.width) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                // MATCH_PARENT uses the parent's measured width, so the parent must already be
                // measured. Margins are subtracted only inside a vertical LinearLayout, whose
                // params are cast to MarginLayoutParams.
                if (view.getParent() instanceof LinearLayout && ((LinearLayout) view.getParent()).getOrientation() == LinearLayout.VERTICAL) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    size = ((View) view.getParent()).getMeasuredWidth() - margin.leftMargin - margin.rightMargin;
                } else {
                    size = ((View) view.getParent()).getMeasuredWidth();
                }
                widthSpecMode = View.MeasureSpec.EXACTLY;
                break;

            case ViewGroup.LayoutParams.WRAP_CONTENT:
                size = 0;
                widthSpecMode = View.MeasureSpec.UNSPECIFIED;
                break;

            default:
                widthSpecMode = View.MeasureSpec.EXACTLY;
                size = layoutParams.width;
        }

        widthMeasSpec = View.MeasureSpec.makeMeasureSpec(size, widthSpecMode);

        //height
        switch (layoutParams.height) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                // Height mirrors width: margins are subtracted only inside a horizontal
                // LinearLayout.
                if (view.getParent() instanceof LinearLayout && ((LinearLayout) view.getParent()).getOrientation() == LinearLayout.HORIZONTAL) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    size = ((View) view.getParent()).getMeasuredHeight() - margin.topMargin - margin.bottomMargin;
                } else {
                    size = ((View) view.getParent()).getMeasuredHeight();
                }
                heightSpecMode = View.MeasureSpec.EXACTLY;
                break;

            case ViewGroup.LayoutParams.WRAP_CONTENT:
                size = 0;
                heightSpecMode = View.MeasureSpec.UNSPECIFIED;
                break;

            default:
                heightSpecMode = View.MeasureSpec.EXACTLY;
                size = layoutParams.height;
        }

        heightMeasSpec = View.MeasureSpec.makeMeasureSpec(size, heightSpecMode);
        view.measure(widthMeasSpec, heightMeasSpec);
    }

    public static Bitmap replacePixels(Bitmap bitmap, int oldColor, int newColor) {
        // Colors compare as full ARGB ints, alpha included. The same bitmap is changed and
        // returned, so it must be mutable for setPixels.
        int[] allPixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(allPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int i = 0; i < allPixels.length; i++) {
            if (allPixels[i] == oldColor) {
                allPixels[i] = newColor;
            }
        }
        bitmap.setPixels(allPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    /**
     * @return height of the status bar
     */
    public static int statusBarHeight(Resources res) {
        // A fixed 24 dp, not read from the system, e.g. density 2.75 gives 66 px.
        return (int) (24 * res.getDisplayMetrics().density);
    }

    public static String touchEtag(String eTag) {
        return eTag;
    }

    public static int toApproximateMinutes(int timeSeconds) {
        // Minutes within the hour only, hours dropped, e.g. 3725 s gives 125 % ... (3725 % 3600) /
        // 60 = 2.
        return (timeSeconds % 3600) / 60;
    }

    public static <T> List<T> toArrayList(Object arr, Class<T> cls) {
        int length = Array.getLength(arr);
        List<T> result = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            // Array.get boxes primitives, e.g. an int[] yields Integer elements. Elements are not
            // checked against cls.
            result.add((T) Array.get(arr, i));
        }

        return result;
    }

    public static String toDateTimeString(long timestamp) {
        // Uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS Z");
        return sdf.format(new Date(timestamp));
    }

    /**
     * Safe method to parse String to double.
     *
     * @param pVal         String to parse.
     * @param pDefaultValue Default return value if parsing fails.
     * @return Parsed double value or default if parsing fails.
     */
    public static double toDouble(String pVal, double pDefaultValue) {
        double result;

        try {
            result = Double.parseDouble(pVal);
        } catch (NumberFormatException e) {
            // Failures are logged through Monitor. A null pVal makes parseDouble throw
            // NullPointerException, which is not caught here.
            Monitor.e(e);
            result = pDefaultValue;
        }

        return result;
    }

    /**
     * @param timestamp timestamp to get duration since, i.e. difference between now and given time.
     * @return duration string since given timestamp in milliseconds
     */
    public static String toDurationSince(long timestamp) {
        String result;

        // A non-positive timestamp is returned as its number text, e.g. 0 gives "0".
        if (timestamp > 0) {
            long millis = System.currentTimeMillis() - timestamp;
            result = toDurationString(millis);
        } else {
            result = EMPTY + timestamp;
        }

        return result;
    }

    /**
     * Convert milliseconds to pretty formatted string.
     *
     * @param millis the long to convert.
     * @return the formatted duration string
     */
    public static String toDurationString(long millis) {
        // Hours wrap at 24, so days are dropped, e.g. 90,061,001 ms (25 h 1 m 1 s 1 ms) gives
        // "01:01:01:001".
        return String.format(Locale.US, "%02d:%02d:%02d:%03d",
                TimeUnit.MILLISECONDS.toHours(millis) % 24,
                TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
                TimeUnit.MILLISECONDS.toSeconds(millis) % 60,
                millis % 1000
        );
    }

    /**
     * Safe method to parse String to int.
     *
     * @param pVal         String to parse.
     * @param pDefaultValue Default return value if parsing fails.
     * @return Parsed int value or default if parsing fails.
     */
    public static int toInt(String pVal, int pDefaultValue) {
        int result = pDefaultValue;
        
        try {
            // A dot means parse as double and truncate toward zero, e.g. "3.9" gives 3. "1e3" has
            // no dot, so parseInt fails and the default is returned. A null pVal throws at
            // contains.
            if (pVal.contains(Utils.DOT)) {
                result = (int) Double.parseDouble(pVal);
            } else {
                result = Integer.parseInt(pVal);
            }
        } catch (NumberFormatException e) {
            // Fall through
        }

        return result;
    }

    /**
     * Converts list of Integers to array of ints.
     *
     * @param integerList Array list to convert
     * @return Array of int values.
     */
    public static int[] toIntArray(List<Integer> integerList) {
        int[] arr = new int[integerList.size()];
        for (int i = 0; i < arr.length; i++) {
            // A null element throws on unboxing.
            arr[i] = integerList.get(i);
        }
        return arr;
    }

    /**
     * Safe method to parse String to long.
     *
     * @param pVal         String to parse.
     * @param pDefaultValue Default return value if parsing fails.
     * @return Parsed long value or default if parsing fails.
     */
    public static long toLong(String pVal, long pDefaultValue) {
        long result;

        try {
            // No decimal handling here: "3.0" returns the default.
            result = Long.parseLong(pVal);
        } catch (NumberFormatException e) {
            result = pDefaultValue;
        }

        return result;
    }

    /**
     * Convert long timestamp value to short string formatted timestamp.
     *
     * @param timestamp long value of timestamp
     * @return short string of timestamp
     */
    public static String toShortDateTimeString(long timestamp) {
        // Formatted in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(new Date(timestamp));
    }

    public static String toShortPath(File file) {
        if (file != null) {
            String normalizedPath = file.getAbsolutePath();

            // Trims from the first "cache" anywhere in the path, even inside a directory name.
            // "cache" is checked before "files".
            if (normalizedPath.contains(CACHE)) {
                normalizedPath = normalizedPath.substring(normalizedPath.indexOf(CACHE));
            } else if (normalizedPath.contains(FILES)) {
                normalizedPath = normalizedPath.substring(normalizedPath.indexOf(FILES));
            }

            return normalizedPath;
        } else {
            return "invalid file";
        }
    }

    public static String toString(Object o, String... values) {
        StringBuilder result = new StringBuilder();
        result.append(o.getClass().getSimpleName());
        result.append(Utils.AT);
        // Matches the Object.toString hash form; values print as "[a, b]".
        result.append(Integer.toHexString(o.hashCode()));
        result.append(Arrays.toString(values));
        return result.toString();
    }

    public static String toString(Class c, Object o, String... values) {
        StringBuilder result = new StringBuilder();
        result.append(c.getSimpleName());
        result.append(Utils.AT);
        result.append(Integer.toHexString(o.hashCode()));
        result.append(Arrays.toString(values));
        return result.toString();
    }

    public static String toString(String tag, Object o, String... values) {
        StringBuilder result = new StringBuilder();
        result.append(tag);
        result.append(Utils.AT);
        result.append(Integer.toHexString(o.hashCode()));
        result.append(Arrays.toString(values));
        return result.toString();
    }

    /**
     * Safe method to convert JSONArray to String[].
     *
     * @param jArray JSONArray to convert.
     * @return New array with same values as JSONArray.
     */
    public static String[] toStringArray(JSONArray jArray) {
        // A null array gives an empty array.
        String[] result = new String[0];

        if (jArray != null) {
            result = new String[jArray.length()];
            for (int i = 0, count = jArray.length(); i < count; i++) {
                try {
                    // An element that fails to read stays null, and the length still equals
                    // jArray's.
                    result[i] = jArray.getString(i).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static Bitmap vectorToBitmap(Context pContext, int pId) {
        Drawable vectorDrawable = AppCompatDrawableManager.get().getDrawable(pContext,
                pId);
        // Intrinsic width and height must be positive, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    public static BitmapDrawable vectorToBitmapDrawable(Context pContext, int pId) {
        return new BitmapDrawable(pContext.getResources(),
                vectorToBitmap(pContext, pId));
    }

    /**
     * Converts a single hex digit to its value, 0 for any other character.
     */
    private static int hexNibbleToByte(char hex) {
        // Any other char yields 0.
        if ('A' <= hex && hex <= 'F') {
            return hex - 'A' + 10;
        } else if ('a' <= hex && hex <= 'f') {
            return hex - 'a' + 10;
        } else if ('0' <= hex && hex <= '9') {
            return hex - '0';
        } else {
            return 0;
        }
    }

    public static String getSha1Hex(File fileToHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream isStream = null;

            try {
                isStream = new FileInputStream(fileToHash);

                byte[] buffer = new byte[8192];

                int read = 0;

                // Reads 8192 bytes at a time until read returns no data.
                while ((read = isStream.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }

                isStream.close();
                byte[] hash = digest.digest();
                StringBuilder builder = new StringBuilder();
                for (byte b : hash) {
                    // Same 0x100 padding as getShaHex. An I/O error returns null.
                    builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
                }

                return builder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (isStream != null) {
                    try {
                        isStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Private constructor, utility class only provide static methods.
     */
    private Utils() {
        super();
    }
}
