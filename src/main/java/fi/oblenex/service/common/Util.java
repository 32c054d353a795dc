/*
 * Static helpers for the service: logging, per-name background Handler threads, device capability
 * and permission checks, configuration lookups, byte and text conversions, BLE reservation status
 * decoding and choosing an AuthToken for a resource by date and schedule. setContext must be
 * called before any method that reads the stored application context, or those methods throw
 * NullPointerException. The protocol-version sets are filled from
 * res/raw/oblenex_configuration.json by initProtocolVersions, or lazily by
 * isResourceProtocolSupported, and are then read by the two protocol checks. selectEntry drives
 * token choice: it filters tokens by validity window, then defers to selectBestMatch, which
 * combines matchesSchedule, hasValidDate and isActiveToday, and falls back to selectFirstAssigned.
 */
package fi.oblenex.service.common;

import app.logic.OblenexLogic;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.prefs.SettingsStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import database.AuthToken;
import database.DeviceEntry;
import database.DeviceGroup;

import fi.oblenex.service.OblenexService;
import fi.oblenex.service.R;

import tlv.Tlv;
import tlv.TlvException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public
class Util
{
    /**
     * Shared formatter instances created when the class loads; the first uses the default locale
     * implicitly, and the other two pass Locale.getDefault() explicitly.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat         dayDateFormat         = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
    public static final SimpleDateFormat         timeFormat            = new SimpleDateFormat("hh:mm aaa",Locale.getDefault());

    // =================================================================================================================

    protected static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Holds only the application context (see setContext), so it outlives any Activity that
     * supplied it.
     */
    private static Context appContext = null;
    /**
     * Optional second sink; when null, log output goes to logcat only.
     */
    private static Logger logger = null;

    /**
     * Cache of Handlers keyed by thread name; it is only touched inside obtainHandler, which is
     * synchronized on the class.
     */
    private static HashMap<String, Handler> handlers = new HashMap<>();
    private static Random random = new SecureRandom();

    /**
     * Created lazily by getMainHandler under the class lock, so a single instance is shared.
     */
    private static Handler mainHandler = null;

    /**
     * These sets are filled by loadSupportedProtocols and never cleared; reloading only adds, and
     * duplicates collapse in the HashSet.
     */
    private static final Set<String> apduProtocolVersions = new HashSet<>();
    private static final Set<String> resourceProtocolVersions = new HashSet<>();
    /**
     * Holds each configured version cut after its first dot, keeping the dot, e.g. "2.1" is stored
     * as "2.".
     */
    private static final Set<String> resourceProtocolMajorVersions = new HashSet<>();

    public static Context getContext()
    {
        return appContext;
    }
    /**
     * A null argument is ignored, so any previously stored context stays in place.
     */
    public static void setContext(Context context)
    {
        if (context != null)
        {
            appContext = context.getApplicationContext();
        }
    }

    public static void setLogger(Logger newLogger)
    {
        logger = newLogger;
    }

    /**
     * Appends the current thread's name to the tag, e.g. tag "Util" on thread "BLE" becomes
     * "Util,BLE", then writes to logcat in chunks and to the optional logger.
     */
    public static void log(String tag, String message)
    {
        StringBuilder output = new StringBuilder();

        output.append(message);

        String threadName = Thread.currentThread().getName();
        tag = tag + "," + threadName;

        logChunked(tag, output.toString());

        if (logger != null)
        {
            logger.log(tag, output.toString());
        }
    }

    /**
     * Unlike the two-argument form, this one logs at error level without chunking, so very long
     * messages are not split here.
     */
    public static void log(String tag, String message, Throwable throwable)
    {
        StringBuilder output = new StringBuilder();

        output.append(message);

        String threadName = Thread.currentThread().getName();
        tag = tag + "," + threadName;

        Log.e(tag, output.toString(), throwable);

        if (logger != null)
        {
            logger.log(tag, output.toString(), throwable);
        }
    }

    public static long getElapsedRealtime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Returns the cached Handler for this name, creating and caching it if missing or if its
     * thread died.
     */
    public static synchronized Handler getHandler(String threadName)
    {
        return obtainHandler(threadName, false);
    }

    public static synchronized Handler getMainHandler()
    {
        if (mainHandler == null)
        {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    /**
     * Reuses a cached Handler while its looper thread is alive; otherwise it builds a new
     * HandlerThread. When forceCreate is true, a still-alive cached Handler is returned, but a
     * newly created one is not stored in the cache. This method and getMainHandler share the class
     * lock, so the nested call from getHandler re-enters safely.
     */
    public static synchronized Handler obtainHandler(String threadName, boolean forceCreate)
    {
        boolean restartHandler = false;
        Handler handler = handlers.get(threadName);

        if (handler != null)
        {
            try
            {
                // A dead looper thread would silently drop posted messages, so the Handler is
                // rebuilt and an error report is sent.
                restartHandler = ! handler.getLooper().getThread().isAlive();

                if (restartHandler)
                {
                    log("Util", "Handler '" + threadName + "' is not alive, restarting...");
                    OblenexService.Debug.sendErrorReport("Handler restart!", true);
                }
            }
            catch (Throwable t)
            {
                log("Util", t.getMessage(), t);
                log("Util", "Handler '" + threadName + "' is not working properly, restarting...");
                restartHandler = true;
                OblenexService.Debug.sendErrorReport("Handler restart!", true);
            }
        }

        if (restartHandler)
        {
            handler = null;
        }

        if (handler == null)
        {
            // The name "MAIN" always maps to the main-looper Handler, and the method returns
            // before caching, so that entry never goes into the map.
            if ("MAIN".equals(threadName))
                return getMainHandler();
            else
            {
                // HandlerThread.getLooper blocks until the new thread has prepared its looper, so
                // the Handler below is bound to a ready looper.
                HandlerThread handlerThread = new HandlerThread(threadName);
                handlerThread.start();

                handler = new Handler(handlerThread.getLooper());
            }

            if (!forceCreate)
            {
                handlers.put(threadName, handler);
            }
        }

        return handler;
    }

    /**
     * Below API 23 (M) only isKeyguardSecure exists, so that call is used there; newer releases
     * use isDeviceSecure.
     */
    public static boolean isDeviceSecure()
    {
        KeyguardManager keyguardManager = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (keyguardManager.isKeyguardSecure())
            {
                return true;
            }
        }
        else
        {
            if (keyguardManager.isDeviceSecure())
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isNfcAvailable()
    {
        // A null default adapter means the device has no NFC hardware; whether NFC is switched on
        // is not checked here.
        NfcManager nfcManager = (NfcManager) getContext().getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        return nfcAdapter != null;
    }

    public static boolean hasBluetoothAdapter()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    public static boolean isBluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Both conditions are required: a device without an adapter reports false rather than
        // throwing.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isLocationEnabled()
    {
        // From API 28 (P) the LocationManager answers directly; a missing service counts as
        // disabled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            if (locationManager == null)
                return false;

            return locationManager.isLocationEnabled();
        }
        else
        {
            // Older releases read the secure LOCATION_MODE setting, defaulting to OFF when it is
            // absent, so any other mode counts as enabled.
            return (Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    public static boolean isGooglePlayServicesAvailable()
    {
        try
        {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            // Reads appContext directly; any Throwable, including a null context or a missing Play
            // services library, yields false.
            int output = googleAPI.isGooglePlayServicesAvailable(appContext);

            return output == ConnectionResult.SUCCESS;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static boolean hasFineLocationPermission()
    {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean hasNfcPermission()
    {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean hasBluetoothConnectPermission()
    {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean hasBluetoothScanPermission()
    {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reinterprets the UTF-8 bytes as Latin-1 characters, one char per byte, e.g. "é" (bytes C3
     * A9) becomes the two characters "Ã©".
     */
    public static String convertUtf8ToLatin1(String input)
    {
        return new String(input.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    public static String readMetaData(Context context, String key)
    {
        String result = null;

        try
        {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            // A package without any meta-data has a null metaData bundle; the NullPointerException
            // catch below turns that into a null result.
            result = bundle.getString(key);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            log("Util", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            log("Util", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return result;
    }

    public static String getAppMetaData(String key)
    {
        String result = null;

        try
        {
            // Same as readMetaData but uses the stored appContext; an unset context also ends in
            // the NullPointerException catch and returns null.
            ApplicationInfo app = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            result = bundle.getString(key);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            log("Util", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            log("Util", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return result;
    }

    /**
     * A value set in SettingsStore wins; otherwise the value of the same key in
     * res/raw/oblenex_configuration.json, or null when neither has it.
     */
    public static String getConfigValue(String key)
    {
        String value = SettingsStore.getInstance().getProperty(key);
        if (value == null)
        {
            // The JSON resource is read and parsed again on every call that misses in
            // SettingsStore.
            JSONObject root = loadConfiguration(getContext());
            if (root != null && root.has(key))
            {
                value = root.optString(key, null);
            }
        }
        return value;
    }

    public static boolean isBluetoothScanLoggingEnabled()
    {
        SettingsStore settings = SettingsStore.getInstance();

        return settings.getBoolean("log.bluetooth.scanning");
    }

    public static boolean isResourceProtocolCheckIgnored()
    {
        SettingsStore settings = SettingsStore.getInstance();

        if (settings.getBoolean("resource.protocol.version.check.ignore"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static JSONObject loadConfiguration(Context context)
    {
        JSONObject root = null;

        try
        {
            root = readRawJson(context, R.raw.oblenex_configuration);
        }
        catch (Exception e)
        {
            log("Util", e.getMessage(), e);
        }

        return root;
    }

    private static JSONObject readRawJson(Context context, int id) throws IOException, JSONException
    {
        JSONObject result = null;

        InputStream is = context.getResources().openRawResource(id);
        // The buffer is sized from available() and filled by a single read; IOException and
        // JSONException propagate to loadConfiguration, which logs them and returns null.
        int size = is.available();
        byte[] buffer = new byte[size];

        is.read(buffer);
        is.close();

        result = new JSONObject(new String(buffer, "UTF-8"));

        return result;
    }

    /**
     * Can be called at startup so that the protocol checks do not need to load the configuration
     * lazily.
     */
    public static void initProtocolVersions()
    {
        loadSupportedProtocols();
    }

    /**
     * Returns false when the configuration or either version array is missing. If only the APDU
     * array is missing, the resource-protocol sets are already filled when false is returned.
     */
    private static boolean loadSupportedProtocols()
    {
        log("Util", "Supported resource protocol versions: ");

        JSONObject root = loadConfiguration(getContext());
        if (root == null)
        {
            log("Util", "ERROR: Could not find configuration.json");
            return false;
        }

        JSONArray versions = root.optJSONArray("supportedResourceProtocols");
        if (versions == null)
        {
            log("Util", "ERROR: Could not find 'supportedResourceProtocols' in examplecorp_configuration.json");
            return false;
        }

        String list = null;
        for (int i = 0; i < versions.length(); i++)
        {
            String version = versions.optString(i);

            if (list == null)
            {
                // The log line is built as " - a, b, c"; an empty array leaves it null and logs
                // the fallback text instead.
                list = " - " + version;
            }
            else
            {
                list += ", " + version;
            }

            resourceProtocolVersions.add(version);

            // Only versions with a dot after at least one character feed the major set, e.g. "3.2"
            // adds "3.", while "3" or ".5" add nothing.
            int p = version.indexOf(".");
            if (p > 0)
            {
                resourceProtocolMajorVersions.add(version.substring(0, p + 1));
            }
        }

        if (list == null)
        {
            list = " - none (should not happen)";
        }
        log("Util", list);

        log("Util", "Supported APDU protocol versions: ");

        versions = root.optJSONArray("supportedApduProtocols");
        if (versions == null)
        {
            log("Util", "ERROR: Could not find 'supportedApduProtocols' in examplecorp_configuration.json");
            return false;
        }

        list = null;
        for (int i = 0; i < versions.length(); i++)
        {
            String version = versions.optString(i);

            if (list == null)
            {
                list = " - " + version;
            }
            else
            {
                list += ", " + version;
            }

            apduProtocolVersions.add(version);
        }

        if (list == null)
        {
            list = " - none (should not happen)";
        }
        log("Util", list);

        return true;
    }

    /**
     * Provisioning needs an exact major.minor match after dropping the last segment; regular
     * opening only needs the major prefix. The settings flag bypasses both checks.
     */
    public static boolean isResourceProtocolSupported(String protocol, boolean forProvisioning)
    {
        log("Util", "isResourceProtocolSupported: "+ protocol + ", "+ forProvisioning );

        if (isResourceProtocolCheckIgnored())
        {
            return true;
        }

        // Loads lazily when the resource set is empty; a failed load lets regular opening pass,
        // while provisioning continues to the lookups against whatever the sets hold.
        if (resourceProtocolVersions.size() == 0 && ! loadSupportedProtocols())
        {
            if ( ! forProvisioning)
            {
                // For regular opening we return supported always if we could not read the config file.
                log("Util", "WARNING: configuration.json was not found, for regular opening we assume resource protocol is supported!");
                return true;
            }
        }

        // A null protocol fails provisioning but lets regular opening proceed.
        if (protocol == null)
        {
            if (forProvisioning)
            {
                // No information and we are provisioning, return unsupported.
                return false;
            }
            else
            {
                // No information and we are opening, return supported.
                log("Util", "We are doing regular opening of the resource, but resource protocol version is unknown most likely due to retry functionality -> allowing opening (assuming version is supported");
                return true;
            }
        }

        boolean result = false;

        if (forProvisioning)
        {
            // Strip revision number for comparison.

            int p = protocol.lastIndexOf(".");
            if (p < 0)
            {
                return false;
            }
            // Example: "2.1.7" becomes "2.1", which must appear verbatim in
            // supportedResourceProtocols; "2" has no dot and returns false above.
            protocol = protocol.substring(0, p);

            result = resourceProtocolVersions.contains(protocol);
        }
        else
        {
            // Compare the major version only, including the trailing dot.

            int p = protocol.indexOf(".");
            // Example: "2.9.0" becomes "2." and matches if any configured version starts with
            // "2."; with no dot, the index is -1, giving "", which is never in the major set.
            protocol = protocol.substring(0, p + 1);

            result = resourceProtocolMajorVersions.contains(protocol);
        }

        return result;
    }

    public static boolean isApduProtocolSupported(String protocol)
    {
        log("Util", "isApduProtocolSupported: "+ protocol);

        if (protocol == null)
        {
            return false;
        }

        // These four versions are looked up under the single key "legacy", so the configuration
        // must list "legacy" for them to pass.
        switch (protocol)
        {
            case "1.3.0":
            case "1.4.0":
            case "1.5.0":
            case "1.6.0":

                protocol = "legacy";
                break;
        }

        return apduProtocolVersions.contains(protocol);
    }

    /**
     * Produces uppercase hex, two characters per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF"; null
     * input gives the literal text "null" rather than null.
     */
    public static String bytesToHex(byte[] bytes)
    {
        if (bytes == null)
            return "null";

        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF turns the signed byte into 0..255, so both nibble indexes stay
            // within HEX_DIGITS.
            int v = bytes[i] & 0xFF;

            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * The Base64 is decoded with NO_WRAP and the bytes are rendered by bytesToHex.
     */
    public static String base64ToHex(String base64)
    {
        if (base64 == null)
            return null;

        byte[] bytes = base64Decode(base64);
        return bytesToHex(bytes);
    }

    public static String toBase64(byte[]bytes)
    {
        if (bytes == null)
            return null;

        return toBase64String(bytes);
    }

    public static String hexToBase64(String hex)
    {
        if (hex == null)
            return null;

        byte[] bytes = hexToBytes(hex);
        return toBase64String(bytes);
    }

    /**
     * Returns the raw advertisement bytes as Base64 text via toBase64, not as hex; a null record
     * gives null.
     */
    public static String scanRecordToHex(ScanRecord record)
    {
        if (record == null)
            return null;

        byte[] bytes = record.getBytes();
        return Util.toBase64(bytes);
    }

    public static String toBase64String(byte[]bytes)
    {
        if (bytes == null)
            return null;

        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Returns input that already has a colon after index 0, or that is shorter than 12 characters,
     * unchanged. Otherwise it inserts a colon every two characters, e.g. "A1B2C3D4E5F6" becomes
     * "A1:B2:C3:D4:E5:F6".
     */
    public static String formatMacAddress(String input)
    {
        if (input == null)
            return null;

        if (input.indexOf(":")> 0)
            return input;

        if (input.length() < 12)
            return input;

        String mac = input.substring(0, 2);
        for (int i = 2; i < input.length(); i+=2)
        {
            mac += ":"+ input.substring(i, i+2);
        }

        return mac;
    }

    /**
     * Uses the NO_WRAP flag, matching the encoding in toBase64String.
     */
    public static byte[] base64Decode(String base64)
    {
        if (base64 == null)
            return null;

        return Base64.decode(base64, Base64.NO_WRAP);
    }

    public static boolean isAllZero(byte[] bytes)
    {
        return isAllBytesEqual((byte)0, bytes);
    }

    public static boolean isAllZeroOrAllOnes(byte[] bytes)
    {
        if (isAllBytesEqual((byte)0x00, bytes))
            return true;

        if (isAllBytesEqual((byte)0xff, bytes))
            return true;

        return false;
    }

    /**
     * Null and empty arrays return false, so isAllZero and isAllZeroOrAllOnes are also false for
     * them.
     */
    public static boolean isAllBytesEqual(byte value, byte[] bytes)
    {
        if (bytes == null)
            return false;

        if (bytes.length == 0)
            return false;

        // The array is compared against a same-length copy filled with the value, so the cost
        // grows with the input length.
        byte[] compare = new byte[ bytes.length ];
        Arrays.fill(compare, value);

        if (Arrays.equals(bytes, compare))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static byte[] hexToBytes(String s)
    {
        if (s == null)
            return null;

        try
        {
            int len = s.length();

            // Odd-length input gets a leading zero, e.g. "ABC" becomes "0ABC" and decodes to
            // {0x0A, (byte)0xBC}.
            if (len % 2 == 1)
            {
                s = "0"+ s;
                len++;
            }

            byte[] data = new byte[len / 2];

            for (int i = 0; i < len; i += 2)
            {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                     + Character.digit(s.charAt(i+1), 16));
            }

            return data;
        }
        catch (Exception e)
        {
            log("Util", "Bad hex string: '"+ s +"'");
            log("Util", e.getMessage(), e);
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The assert only fires when assertions are enabled; otherwise a null manager throws
        // NullPointerException on the next line.
        assert connectivityManager != null;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Splits messages longer than 4000 characters and recurses on the rest, logging every piece at
     * error level.
     */
    private static void logChunked(String tag, String msg)
    {
        if (msg.length() > 4000)
        {
            // Prefers breaking at the last newline at or before index 3000, dropping that newline;
            // with no newline there, it cuts hard at 4000, e.g. a 9000-character line becomes 4000
            // + 4000 + 1000.
            int pos = msg.lastIndexOf('\n', 3000);
            if ((pos == -1) || (pos > 4000))
            {
                // No suitable break found, split at 4000.

                pos = 4000;
                Log.e(tag, msg.substring(0, pos));

                logChunked(tag, msg.substring(pos));
            }
            else
            {
                Log.e(tag, msg.substring(0, pos));

                logChunked(tag, msg.substring(pos + 1));
            }
        }
        else
        {
            Log.e(tag, msg);
        }
    }

    // Size of the main logcat ring buffer as reported by "logcat -g".

    public static int getLogcatRingBufferSizeKb()
    {
        final String sizeStr = readLogcatRingBufferSize();
        if (sizeStr == null)
        {
            return -1;
        }

        // Only these exact size strings are recognised; any other text, or a failed read, gives
        // -1.
        switch (sizeStr)
        {
            case "64Kb": return 64;
            case "256Kb": return 256;
            case "1Mb": return 1024;
            case "4Mb": return 4096;
            case "16Mb": return 16384;

        }

        return -1;
    }

    /**
     * Runs "logcat -g" with stderr merged into stdout and returns the size text of the main
     * buffer, or null if no such line is found or an IOException occurs.
     */
    public static String readLogcatRingBufferSize()
    {
        Process process = null;
        BufferedReader reader = null;
        try
        {
            ProcessBuilder processBuilder = new ProcessBuilder();

            // Run command
            process = processBuilder.command("logcat", "-g").redirectErrorStream(true).start();

            // Read the command output
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = reader.readLine();
            while(line != null)
            {
                if (line.startsWith("main: ring buffer is "))
                {
                    int p = line.indexOf(" (");
                    if (p > 21)
                    {
                        // Index 21 is the length of the "main: ring buffer is " prefix, so e.g.
                        // "main: ring buffer is 256Kb (…" yields "256Kb".
                        return line.substring(21, p);
                    }
                }

                line = reader.readLine();
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            // The reader is closed and the child process destroyed on every path, including an
            // early return from inside the loop.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                }
            }
            if (process != null)
            {
                process.destroy();
            }
        }

        return null;
    }

    /**
     * Any failure, including an unset context, is logged and gives "n/a" instead of null.
     */
    public static String getApplicationLabel()
    {
        String label = null;
        try
        {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = getContext().getApplicationInfo();

            label = packageManager.getApplicationLabel(applicationInfo).toString();
        }
        catch(Exception e)
        {
            log("Util", e.getMessage(), e);
            label = "n/a";
        }

        return label;
    }

    /**
     * Maps the listed integer codes to fixed names; 0 is the only granted value, and any unlisted
     * code falls to "DENIED_06".
     */
    public static String toPermissionResultName(int permissionResult)
    {
        String name;

        switch (permissionResult)
        {
            case 0: name = "GRANTED_01"; break;
            case 257: name = "DENIED_04"; break;
            case 262: name = "DENIED_03"; break;
            case 263: name = "DENIED_02"; break;
            case 264: name = "DENIED_05"; break;
            case 516: name = "DENIED_01"; break;

            default: name = "DENIED_06"; break;
        }

        return name;
    }

    /**
     * Strips colons, decodes the hex, rebuilds it as uppercase two-digit groups joined by colons,
     * and compares ignoring case. So "a1:b2:c3" is true, while "A1B2C3" and "1:2" (which rebuilds
     * as "12") are false.
     */
    public static boolean isCanonicalMacAddress(String macAddress)
    {
        try
        {
            byte[] buffer = hexToBytes(macAddress.replace(":", ""));

            String mac = String.format("%02X", buffer[0]);
            for (int i = 1; i < buffer.length; i++)
            {
                mac += ":" + String.format("%02X", buffer[i]);
            }

            if (macAddress.equalsIgnoreCase(mac))
                return true;
            else
                return false;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static boolean isKeyguardRestricted()
    {
        // Relies on appContext being set; the result mirrors inKeyguardRestrictedInputMode.
        final KeyguardManager km = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);

        if (km.inKeyguardRestrictedInputMode())
        {
            return true;
        }

        return false;
    }

    // True if an entry for today has no time range or the current time is outside its range.
    private static boolean isActiveToday(int activityDay, List<DeviceEntry> deviceEntries)
    {
        boolean activity = false;

        for (DeviceEntry deviceEntry : deviceEntries)
        {
            // Only entries whose version equals activityDay are considered; the label is read as a
            // yyyy-MM-dd date and the two key fields as the start and end times.
            if (activityDay == deviceEntry.getVersion())
            {
                String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

                String date = deviceEntry.getLabel();
                String time = deviceEntry.getKeyValue();
                String time2 = deviceEntry.getKeyData();

                activity = date != null && currentDate.equals(date);
                if (activity)
                {
                    // The && binds before ||, so a matching entry for today returns true when both
                    // times are blank or when isTimeInRange reports the current time outside them,
                    // a blank time included.
                    if ((time == null || time.isEmpty()) && (time2 == null || time2.isEmpty()) || !Util.isTimeInRange(time, time2))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when any entry whose version equals activityDay has a label equal to today's date in
     * yyyy-MM-dd form, using the default locale.
     */
    private static boolean hasValidDate(int activityDay, List<DeviceEntry> deviceEntries)
    {
        boolean activity = false;

        for (DeviceEntry deviceEntry : deviceEntries)
        {
            if (activityDay == deviceEntry.getVersion())
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String currentDate = sdf.format(new Date());
                String date = deviceEntry.getLabel();

                activity = date != null && currentDate.equals(date);
                if (activity)
                {
                    break;
                }
            }
        }
        return activity;
    }

    /**
     * Reads the manufacturer data as a TLV list and decodes the first TLV of type 0x48. A one-byte
     * value from 0x00 to 0x04 maps to a named status, any other byte gives
     * "RESERVATION_STATUS_UNKNOWN", and a missing record, missing data or a parse failure gives
     * null.
     */
    public static String getReservationStatus(ScanRecord scanRecord)
    {
        if (scanRecord == null)
            return null;

        //
        // Bluetooth company ID of the manufacturer is 0x0836.
        //

        byte[] manufacturerData = scanRecord.getManufacturerSpecificData( Integer.parseInt("0836", 16) );
        if (manufacturerData == null)
            return null;

        try
        {
            String resourceStatus = null;
            List<Tlv> tlvList = Tlv.parseAll(manufacturerData);
            byte[] value;

            for (Tlv tlv : tlvList)
            {
                switch (tlv.getType())
                {
                    case 0x48:
                        value = tlv.getValue();

                        // A 0x48 TLV whose value is not exactly one byte still ends the search,
                        // returning null below.
                        if (value.length == 1)
                        {
                            switch (value[0])
                            {
                                case 0x00: resourceStatus = "RESERVATION_STATUS_ASSIGNED"; break;
                                case 0x01: resourceStatus = "RESERVATION_STATUS_FREE";     break;
                                case 0x02: resourceStatus = "RESERVATION_STATUS_BOOKED_LOCKED";     break;
                                case 0x03: resourceStatus = "RESERVATION_STATUS_RELEASING";     break;
                                case 0x04: resourceStatus = "RESERVATION_STATUS_EXPIRED";  break;
                                default:   resourceStatus = "RESERVATION_STATUS_UNKNOWN";
                                    log("Util", "WARNING: Unknown reservation status: "+ (value[0] & 0xff));
                                    break;
                            }
                        }

                        return resourceStatus;
                }
            }
        }
        catch (TlvException e)
        {
            log("Util", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Parses all three times with "HH:mm:ss" on the same base date, so only the time of day is
     * compared, and both bounds are exclusive. A range such as 22:00:00–02:00:00 is never true,
     * and a null bound or a parse error gives false.
     */
    public static boolean isTimeInRange(String startTime, String endTime)
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

            if (startTime == null || endTime == null)
            {
                return false;
            }

            Date startDate = sdf.parse(startTime);
            Date endDate = sdf.parse(endTime);

            String currentTimeStr = sdf.format(new Date());
            // The current time is formatted and reparsed so that it carries the same base date as
            // the parsed bounds.
            Date currentDate = sdf.parse(currentTimeStr);

            if (currentDate.after(startDate) && currentDate.before(endDate))
            {
                return true;
            }

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }


        return false;
    }

    /**
     * Uses Sunday = 1 through Saturday = 7, matching the java.util.Calendar constants; the
     * comparison ignores case, and null or unknown names give -1.
     */
    public static int dayOfWeekToNumber(String dayOfWeek)
    {
        if(dayOfWeek == null)
        {
            return -1;
        }

        switch (dayOfWeek.toUpperCase())
        {
            case "MONDAY":
                return 2;
            case "TUESDAY":
                return 3;
            case "WEDNESDAY":
                return 4;
            case "THURSDAY":
                return 5;
            case "FRIDAY":
                return 6;
            case "SATURDAY":
                return 7;
            case "SUNDAY":
                return 1;

            default:
                return -1;

        }
    }

    /**
     * True when a group whose index equals version covers today's weekday and the current time.
     * The weekday range is not wrapped, e.g. MONDAY–FRIDAY (2–6) includes Wednesday (4), but
     * FRIDAY–MONDAY (6–2) never matches.
     */
    private static boolean matchesSchedule(int version, List<DeviceGroup> deviceGroups)
    {
        for(DeviceGroup deviceGroup: deviceGroups)
        {
             if(version == deviceGroup.getIndex())
             {
                // The day name is formatted in English so that dayOfWeekToNumber recognises it
                // whatever the device locale is.
                String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
                int currentDay = Util.dayOfWeekToNumber(day); // get current day
                int startDay = Util.dayOfWeekToNumber(deviceGroup.getSubtitle());
                int endDay = Util.dayOfWeekToNumber(deviceGroup.getNote());
                boolean weekday = (startDay <= currentDay) && (currentDay <= endDay);

                String startTime = (deviceGroup.getFooter());
                String endTime = (deviceGroup.getSummary());
                boolean time = weekday && Util.isTimeInRange(startTime, endTime);

                if(weekday && time)
                {
                    return true;
                }
             }

        }
        return false;
    }

    /**
     * Returns the first entry with a non-zero expiresIn, or a fresh AuthToken when there is none.
     * Called from selectEntry, whose list holds only such entries, it returns the first one.
     */
    private static AuthToken selectFirstAssigned(List<AuthToken> scheduledEntries)
    {
        AuthToken tokenObj = new AuthToken();

        for (AuthToken entry: scheduledEntries)
        {
            if(entry.getExpiresIn() != 0)
            {
                tokenObj = entry;
                break;
            }
        }

        return tokenObj;
    }

    /**
     * Returns the first token that passes the schedule or date rules below, or a fresh AuthToken
     * when none does. Both resource lookups are done once, before the loop.
     */
    private static AuthToken selectBestMatch(String resourceId, List<AuthToken> oblenexTokenList)
    {
        AuthToken tokenObj = new AuthToken();
        boolean timeScheduled = false;
        boolean dateCheck = false;

        List<DeviceGroup> deviceGroups = OblenexLogic.getResourceGroups(resourceId);
        List<DeviceEntry> deviceEntries = OblenexLogic.getResourcesByUser(resourceId);

        for (AuthToken entry : oblenexTokenList)
        {
            timeScheduled = matchesSchedule(entry.getExpiresIn(), deviceGroups);
            dateCheck = hasValidDate(entry.getRetries(), deviceEntries);
            boolean activityCheck = isActiveToday(entry.getRetries(), deviceEntries);


            // A token is chosen when it has retries 0 and a matching schedule; or a dated entry
            // for today that isActiveToday does not flag; or no dated entry for today but a
            // matching schedule.
            if (( (entry.getRetries() == 0) && (entry.getExpiresIn() != 0) && timeScheduled ) || (dateCheck && !activityCheck)  ||
                    (!dateCheck && (entry.getExpiresIn() != 0) && timeScheduled ) )
            {
                tokenObj = entry;
                break;
            }
        }
        return tokenObj;
    }

    /**
     * Keeps only tokens whose issuer and label, read as epoch milliseconds, bracket the current
     * time. The first untimed token (expiresIn 0) wins at once; otherwise the scheduled tokens go
     * to selectBestMatch, with selectFirstAssigned as the fallback.
     */
    public static AuthToken selectEntry(String resourceId, List<AuthToken> oblenexTokenList)
    {
        AuthToken tokenObj = new AuthToken();
        List<String> scheduledEntries = new ArrayList<>();
        List <AuthToken>  tokenDataList = new ArrayList<>();
        boolean untimedEntry = false;

        for (AuthToken entry: oblenexTokenList)
        {
            // Issuer and label must hold decimal long values; otherwise Long.parseLong throws
            // NumberFormatException out of this method.
            long issuer = Long.parseLong((entry.getIssuer()));

            if(( issuer < (new Date()).getTime()) && (Long.parseLong((entry.getLabel())) > (new Date()).getTime()))
            {
                if(entry.getExpiresIn() == 0) //untimed entry
                {
                    untimedEntry = true;
                    tokenObj = entry;
                    break;
                }
                else
                {
                    scheduledEntries.add(String.valueOf(entry.getExpiresIn()));
                    tokenDataList.add(entry);
                }
            }
        }

        // With no untimed token and no scheduled token in its window, the fresh AuthToken created
        // above is returned.
        if (!untimedEntry && (scheduledEntries.size() > 0))  // filter user entries
        {
            tokenObj = selectBestMatch(resourceId, tokenDataList);

            // A match from selectBestMatch is recognised by a non-empty payload; otherwise the
            // first scheduled token is used.
            if  (tokenObj.getPayload() != null && tokenObj.getPayload().length != 0)
            {
                return tokenObj;
            }
            else
            {
                //no match from user entries
                tokenObj = selectFirstAssigned(tokenDataList);
            }
        }

        return tokenObj;
    }

}
