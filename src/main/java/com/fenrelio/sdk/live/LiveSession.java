/*
 * Runs a live session: login state, periodic map updates for listeners, and streaming of this
 * device's location. Login stores the options, and the server's reply supplies the session id and
 * timings; location updates then post positions or keep-alives using that session. While listeners
 * exist, a self-rescheduling task on a main-looper Handler polls either the user's groups or all
 * assets and passes filtered GeoJSON to the listeners. OkHttp callbacks run on background threads,
 * so results and callbacks are posted back to the main thread through the same Handler.
 * Session-expired replies to location posts trigger up to two automatic re-logins before logging
 * out.
 */
package com.fenrelio.sdk.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.location.LocationProvider;
import com.fenrelio.sdk.location.LocationRequest;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LiveSession implements Live {
    /**
     * Copy-on-write set, so the loops over listeners can run while listeners are added or removed;
     * adding the same listener twice keeps one entry.
     */
    private Set<LiveUpdateListener> listeners;
    private LiveUpdateTask updateTask;
    private Handler handler;
    private LiveApi api;
    /**
     * Guards start/stop so the update task is scheduled at most once, and gates listener
     * notifications.
     */
    private boolean updatesStarted;
    private SdkConfig sdkConfig;
    private final Context context;
    private LiveOptions liveOptions;
    private LiveMapOptions liveMapOptions;
    private LocationListener locationListener;

    /* Live session identifier */
    private String sessionId;
    /**
     * Zero until the first location is sent; onBogusLocation compares against it.
     */
    private long lastLocationTime;

    /* Time-configuration provided by Fenrelio-Live upon logged-in. */
    private int mapUpdateMs;
    /**
     * Interval from the config, restored into mapUpdateMs on logout after the server's value has
     * replaced it.
     */
    private int defaultMapUpdateMs;
    private int locationUpdateMs;
    private int keepAliveMs;
    /**
     * Counts consecutive session-expired replies; reset to 0 by any reply without an error.
     */
    private int retryCount = 0;

    LiveSession(Context context, SdkConfig config) {
        this.listeners = new CopyOnWriteArraySet<>();
        // Keeps the application context, so the session does not hold whatever context was passed
        // in.
        this.context = context.getApplicationContext();
        this.updatesStarted = false;
        // All listener and callback delivery, and the update task, run on the main thread through
        // this handler.
        this.handler = new Handler(Looper.getMainLooper());
        this.liveOptions = null;
        this.liveMapOptions = null;
        this.sdkConfig = config;
        this.updateTask = new LiveUpdateTask(this);
        // Both start at the config interval; login may later change mapUpdateMs only.
        this.mapUpdateMs = defaultMapUpdateMs = config.getLiveUpdateInterval();
        this.api = new LiveApi(config);
    }

    @Override
    public void addListener(LiveUpdateListener listener) {
        listeners.add(listener);
        // Polling starts even before login; the update task then falls back to fetchUpdates, which
        // uses the API key.
        startUpdates();
    }

    @Override
    public void enable(boolean enable) {
        if (enable) {
            // Resuming does nothing while no listener is registered.
            resume();
        } else {
            pause();
        }
    }

    @Override
    public void fetchLiveAssets(final LiveAssetCallback callback) {

        api.fetchAllAssets(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                if (callback != null) handler.post(() -> handler.post(() -> callback.onError(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on the OkHttp thread; only the result or error is
                // posted to the main thread.
                final String body = response.body().string();
                try {
                    // Only features whose properties hold both parentRef and occupancy become
                    // assets; the others are skipped.
                    final List<LiveAsset> liveAssets = parseAssets(body);
                    if (callback != null) handler.post(() -> callback.onAssetsFetched(liveAssets));
                } catch (final JSONException e) {
                    Monitor.e(e);
                    if (callback != null) handler.post(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    @Override
    public void fetchLiveUsers(final String[] clientIds, final LiveUserCallback callback) {
        // liveOptions is set at the start of login, so this works once login has been called, even
        // before the reply arrives.
        if (liveOptions != null) {
            api.fetchUsers(liveOptions, clientIds, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Monitor.e(e);
                    if (callback != null) handler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String body = response.body().string();
                    try {
                        if (callback != null) {
                            final List<LiveUser> liveUsers = parseLiveUsers(body);
                            handler.post(() -> callback.onLiveUsersFetched(liveUsers));
                        }
                    } catch (JSONException e) {
                        Monitor.e(e);
                        if (callback != null) handler.post(() -> callback.onError(e.getMessage()));
                    }
                }
            });
        } else if (callback != null) {
            // Unlike the network errors, this one is delivered at once on the caller's thread.
            callback.onError("login is required");
        }

    }

    @Override
    public boolean isLoggedIn() {
        // sessionId is set only by a parsed login reply and cleared by logout.
        return sessionId != null;
    }

    @Override
    public void login(final LiveOptions options, final LiveMapOptions mapOptions, final LoginCallback callback) {
        Monitor.add("[L I V E]", "login");
        Monitor.add("[L I V E]", "... transmit: " + options);
        Monitor.add("[L I V E]", "... receive: " + mapOptions);

        // Stored before the request, so the update task switches to the per-user fetch as soon as
        // login is called.
        liveOptions = options;
        liveMapOptions = mapOptions;

        api.login(options, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Monitor.e(e);
                notifyLoginFailed(callback, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();

                // Any occurrence of "error" anywhere in the text counts as a failed login, even
                // inside a field value.
                if (body.contains("error")) {
                    notifyLoginFailed(callback, body);
                } else {
                    // Posted because this callback runs on an OkHttp thread, while updatesStarted
                    // and the handler's task are handled on the main thread.
                    handler.post(() -> startUpdates());
                    handleLoginResponse(callback, body);
                }
            }
        });
    }

    @Override
    public void logout(final LoginCallback callback) {
        if (liveOptions != null) {
            Monitor.add("[L I V E]", "logout: " + liveOptions);
            // State is cleared before the request is sent, so isLoggedIn turns false and location
            // sends stop at once whatever the server answers.
            mapUpdateMs = defaultMapUpdateMs;
            final LiveOptions options = liveOptions;
            liveOptions = null;
            liveMapOptions = null;
            sessionId = null;
            removeLocationUpdates();
            // Uses the options copied above, since liveOptions is already null.
            LocationServices.enableBackgroundMode(context, sdkConfig, false);
            api.logout(options, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Monitor.e(e);
                    if (callback != null) handler.post(() -> callback.onError("logout failed: " + e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Monitor.add("[L I V E]", response.body().string());
                    if (callback != null) handler.post(callback::onLogout);
                }
            });
        } else if (callback != null) {
            // Reported synchronously on the caller's thread.
            callback.onError("already logged out");
        }
    }

    @Override
    public void removeListener(LiveUpdateListener listener) {
        listeners.remove(listener);
        // Removing the last listener stops polling.
        if (listeners.isEmpty()) stopUpdates();
    }

    private void notifyUpdate(String update) {
        // Updates arriving after stopUpdates are dropped.
        if (updatesStarted) {
            handler.post(() -> {
                for (LiveUpdateListener listener : listeners) listener.onUpdateAvailable(update);
            });
        }
    }

    private void fetchUpdates() {

        api.fetchAllAssets(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleUpdateResponse(response);
            }
        });
    }

    /**
     * Reports the body's error string; if the body is not JSON or has no error key, the
     * JSONException itself is reported.
     */
    private void handleError(String body) {
        try {
            final JSONObject json = new JSONObject(body);
            String err = json.getString("error");
            notifyError(new Exception(err));
        } catch (JSONException e) {
            notifyError(e);
        }
    }

    private void sendKeepAlive() {
        // Without a session nothing is sent and only a log entry is made.
        if (sessionId != null) {
            api.keepAlive(liveOptions, sessionId, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Monitor.e("failed to send Keep-alive data", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Monitor.add("[L I V E]", response.body().string());
                }
            });
        } else {
            Monitor.e("No Live session!");
        }
    }

    private void startUpdates() {
        if (!updatesStarted) {
            Monitor.add("[L I V E]", "updates started");
            // The first poll runs after 500 ms; each run then reschedules itself at mapUpdateMs.
            scheduleUpdate(true);
            updatesStarted = true;
        }
    }

    private void stopUpdates() {
        if (updatesStarted) {
            Monitor.add("[L I V E]", "updates stopped");
            // Null clears every pending runnable on this handler, including queued listener
            // notifications and login callbacks, not only the update task.
            handler.removeCallbacksAndMessages(null);
            updatesStarted = false;
        }
    }

    /**
     * Runs on the OkHttp thread for each location post reply. Trace for the expiry text: first
     * reply logs Retry 1/3 and re-logs in with retryCount 1, second logs Retry 2/3 with retryCount
     * 2, third logs Retry 3/3 and, since 2 < 2 fails, logs out.
     */
    private void handleSessionResponse(String body) {
        try {
            final JSONObject json = new JSONObject(body);
            if (json.has("error")) {
                String err = json.getString("error");
                // Only this exact server text triggers a re-login; any other error is just logged.
                if (err.compareTo("Your session has expired. Please login.") == 0) {
                    Monitor.e(err + " Retry " + (retryCount + 1) + File.separator + "3");
                    if (retryCount < 2) {
                        retryCount++;
                        relogin();
                    } else {
                        Monitor.e("Automatic re-login failed. Check your LiveOptions id and password. Logging out.");
                        // Null callback, so the forced logout reports nothing to the app.
                        logout(null);
                    }
                } else {
                    Monitor.e("Unhandled error from Fenrelio Live: " + err);
                }
            } else {
                retryCount = 0;
            }
        } catch (JSONException e) {
            Monitor.e(e);
        }
    }

    private void resume() {
        if (!listeners.isEmpty()) {
            startUpdates();
            // Location streaming restarts only if it was set up before (a listener exists) and
            // login options are still held.
            if ((locationListener != null) && (liveOptions != null)) {
                LocationServices.enableBackgroundMode(context, sdkConfig, true);
                startLocationUpdates(locationUpdateMs, keepAliveMs);
            }
        }
    }

    private void handleLoginResponse(final LoginCallback callback, String body) {
        try {
            final JSONObject json = new JSONObject(body);
            // The reply must hold session and a timeConfig with clientMapUpdateMs,
            // clientKeepAliveDurationMs and clientLocationUpdateMs; a missing key reports a
            // malformed-JSON login failure.
            sessionId = json.getString("session");

            JSONObject timeConfig = json.getJSONObject("timeConfig");

            // Apply live-specific timing for streaming or do keep default.
            mapUpdateMs = timeConfig.getInt("clientMapUpdateMs");
            keepAliveMs = timeConfig.getInt("clientKeepAliveDurationMs");
            locationUpdateMs = timeConfig.getInt("clientLocationUpdateMs");

            Monitor.add("[L I V E]", "login successful");

            LocationServices.enableBackgroundMode(context, sdkConfig, true);
            // Location updates are started on the main thread with the server's location and
            // keep-alive intervals.
            handler.post(() -> startLocationUpdates(locationUpdateMs, keepAliveMs));
            if (callback != null) handler.post(() -> callback.onLogin());
        } catch (JSONException e) {
            notifyLoginFailed(callback, "Malformed JSON: " + body);
        }
    }

    private void removeLocationUpdates() {
        // Detaches the current listener from every provider, not just the one it was registered
        // with.
        for (LocationProvider provider : LocationServices.getLocationProviders()) {
            provider.removeLocationUpdates(locationListener);
        }
    }

    /**
     * A body without a features array throws, and the caller reports it as an error.
     */
    private static List<LiveUser> parseLiveUsers(String body) throws JSONException {
        final List<LiveUser> liveUsers = new ArrayList<>();
        final JSONObject wrapper = new JSONObject(body);
        final JSONArray features = wrapper.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            liveUsers.add(LiveUser.from(feature));
        }
        return liveUsers;
    }

    /**
     * Options are captured first because logout clears the fields; on either logout outcome login
     * runs again with those options and no callback.
     */
    private void relogin() {
        final LiveOptions _options = liveOptions;
        final LiveMapOptions _mapOptions = liveMapOptions;
        logout(new LoginCallback() {

            @Override
            public void onError(String msg) {
                login(_options, _mapOptions, null);
            }

            @Override
            public void onLogout() {
                login(_options, _mapOptions, null);
            }
        });
    }

    /**
     * The error is always logged but reaches listeners only while updates are running.
     */
    private void notifyError(final Exception e) {
        Monitor.e(e);
        if (updatesStarted)
            handler.post(() -> {
                for (LiveUpdateListener listener : listeners) listener.onError(e.getMessage());
            });
    }

    private void pause() {
        stopUpdates();

        // stop any active locationUpdates.
        removeLocationUpdates();

        // stop possible foreground/background location service location updates.
        if ((locationListener != null) && (liveOptions != null))
            LocationServices.enableBackgroundMode(context, sdkConfig, false);

        // inform the map to reset user UI.
        for (LiveUpdateListener listener : listeners) listener.onUpdatesStopped();
    }

    /**
     * With mapOptions null, person features are dropped and others kept unless their id is the
     * user's own; with mapOptions set, every subtype passes and the own id is dropped unless
     * showThisDevice is true. E.g. no mapOptions, user u1: {u1, person} dropped, {a, asset} kept,
     * {u1, no subType} dropped.
     */
    private static String filterFeatures(final LiveOptions options, final LiveMapOptions mapOptions, String geoJson) throws JSONException {
        final JSONArray filteredFeatures = new JSONArray();
        JSONObject wrapper = new JSONObject(geoJson);
        JSONArray features = wrapper.optJSONArray("features");
        if (features == null) {
            // Callers differ here: handleUpdateResponse falls back to the raw body,
            // fetchUpdatesForUser reports an error.
            throw new JSONException("Response did not contain required featureCollection!");
        } else {
            for (int i = 0; i < features.length(); i++) {
                JSONObject node = features.getJSONObject(i);
                JSONObject properties = node.getJSONObject("properties");

                String subType = properties.optString("subType", null);
                if ((mapOptions != null) || (subType == null) || (subType.compareTo("person") != 0)) {
                    String clientId = node.getString("id");

                    if (((mapOptions == null) || !mapOptions.showThisDevice()) && (options != null) && clientId.equals(options.getUserId()))
                        continue;
                    filteredFeatures.put(node);
                }
            }

            // build a new featureCollection geoJson and return it.
            final JSONObject newJson = new JSONObject();
            newJson.put("type", "FeatureCollection");
            newJson.put("features", filteredFeatures);

            return newJson.toString();
        }
    }

    private static List<LiveAsset> parseAssets(String body) throws JSONException {
        final List<LiveAsset> liveAssets = new ArrayList<>();
        final JSONObject wrapper = new JSONObject(body);
        final JSONArray features = wrapper.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject properties = feature.getJSONObject("properties");
            if (properties.has("parentRef") && properties.has("occupancy")) {
                String parentRef = properties.getString("parentRef");
                String occupancy = properties.getString("occupancy");
                liveAssets.add(new LiveAsset(parentRef, occupancy));
            }
        }

        return liveAssets;
    }

    private void scheduleUpdate(boolean first) {
        // Removing first keeps at most one pending update task; the first run waits 500 ms, later
        // ones mapUpdateMs.
        handler.removeCallbacks(updateTask);
        if (first)
            handler.postDelayed(updateTask, 500);
        else
            handler.postDelayed(updateTask, mapUpdateMs);
    }

    /**
     * Runs on the OkHttp thread; if filtering fails the unfiltered body is still passed to
     * listeners.
     */
    private void handleUpdateResponse(Response response) throws IOException {
        final String body = response.body().string();

        if (!body.contains("error")) {
            try {
                String filtered = filterFeatures(liveOptions, liveMapOptions, body);
                notifyUpdate(filtered);
            } catch (JSONException e) {
                Monitor.e(e);
                notifyUpdate(body);
            }
        } else {
            handleError(body);
        }
    }

    private void fetchUpdatesForUser(final LiveOptions options, final LiveMapOptions mapOptions) {

        // Without map options no groups are sent, so the request asks for all sdk-data.
        String[] groups = (mapOptions != null) ? mapOptions.getGroups() : null;

        api.fetchAssetsByGroups(options, groups, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Nothing is read or reported when options is null.
                if (options != null) {
                    String body = response.body().string();
                    if (!body.contains("error")) {
                        try {
                            String filtered = filterFeatures(options, mapOptions, body);
                            notifyUpdate(filtered);
                        } catch (JSONException e) {
                            notifyError(e);
                        }
                    } else {
                        handleError(body);
                    }
                }
            }
        });
    }

    private void startLocationUpdates(int updateMs, int keepAliveMs) {
        // The old listener is detached first so only one wrapped listener is active at a time.
        if (locationListener != null) {
            removeLocationUpdates();
        }
        locationListener = LiveLocationBridge.getInstance().wrapListener(createLocationListener(keepAliveMs));

        LocationRequest locationRequest = chooseLocationRequest(sdkConfig, updateMs);
        // When the config uses neither outdoor nor indoor positioning, the listener is created but
        // never registered with a provider.
        if (locationRequest != null) {
            LocationProvider locationProvider = LocationServices.getLocationProvider();
            locationProvider.requestLocationUpdates(locationRequest, locationListener);
        }
    }

    private static LocationRequest chooseLocationRequest(SdkConfig config, int updateIntervalMs) {
        // Outdoor is checked first, so with both flags set priority 100 is used rather than 200.
        if (config.mapUsesOutdoorPositioning()) {
            return buildLocationRequest(config, 100, updateIntervalMs);
        } else if (config.mapUsesIndoorPositioning()) {
            return buildLocationRequest(config, 200, updateIntervalMs);
        }

        return null;
    }

    private void notifyLoginFailed(LoginCallback callback, final String errorMessage) {
        Monitor.add("[L I V E]", "login failed: " + errorMessage);
        // Any location listener left from an earlier session is detached when login fails.
        removeLocationUpdates();
        if (callback != null) {
            handler.post(() -> callback.onError(errorMessage));
        }
    }

    private static LocationRequest buildLocationRequest(SdkConfig config, int priority, int fastestIntervalMs) {
        final LocationRequest mLocationRequest = new LocationRequest().setPriority(priority);
        mLocationRequest.setGpsThreshold(config.getMapLocationRequestGpsThreshold());
        // The requested interval goes in as the fastest interval; no regular interval is set here.
        mLocationRequest.setFastestInterval(fastestIntervalMs);
        return mLocationRequest;
    }

    /**
     * keepAliveMs is captured when the listener is created. E.g. with 30000, a bogus fix 10 s
     * after the last sent location sends a keep-alive, 40 s after sends nothing, and before any
     * location nothing is sent.
     */
    private LocationListener createLocationListener(final int keepAliveMs) {
        return new LocationListener() {
            @Override
            public void onBogusLocation() {
                if ((lastLocationTime != 0) && ((System.currentTimeMillis() - lastLocationTime) < keepAliveMs)) {
                    sendKeepAlive();
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                if (sessionId != null) {
                    // Stamped when the send starts, whether or not the post succeeds.
                    lastLocationTime = System.currentTimeMillis();
                    api.sendLocation(liveOptions, sessionId, location, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Monitor.e("failed to send location data to Live", e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String body = response.body().string();
                            // Each reply is checked for session expiry, which can trigger the
                            // re-login path.
                            handleSessionResponse(body);
                        }
                    });
                } else {
                    Monitor.e("No Live session!");
                }
            }
        };
    }

    /**
     * Holds the session weakly, so a pending Handler message does not keep it reachable; once it
     * is collected the task stops rescheduling itself.
     */
    private static class LiveUpdateTask implements Runnable {
        private final WeakReference<LiveSession> sessionRef;

        private LiveUpdateTask(LiveSession session) {
            sessionRef = new WeakReference<>(session);
        }

        public void run() {
            final LiveSession session = sessionRef.get();
            if (session != null) {
                // With login options the user's groups are fetched, otherwise all assets with the
                // API key.
                if (session.liveOptions != null)
                    session.fetchUpdatesForUser(session.liveOptions, session.liveMapOptions);
                else
                    session.fetchUpdates();

                // Rescheduled right after the request is issued, not after its reply, so a slow
                // reply can overlap the next poll.
                session.scheduleUpdate(false);
            }
        }
    }
}
