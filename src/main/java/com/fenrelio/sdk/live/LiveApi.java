/*
 * Builds and sends the HTTP requests of the live service: login, logout, asset and user queries,
 * location posts and keep-alives. Each public-facing method turns its inputs into a JSON body or
 * query string, builds a URL under the configured live URI with buildUrl, attaches an
 * Authorization header and enqueues the call on one shared OkHttp client. Results are never
 * returned directly; they reach the caller's Callback on an OkHttp background thread. Location and
 * keep-alive posts also carry the client session id, so they only make sense after a login has
 * produced one.
 */
package com.fenrelio.sdk.live;

import android.net.Uri;
import android.text.TextUtils;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.TrafficStatsInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the Fenrelio Live API.
 */
final class LiveApi {
    /**
     * Content type given to every JSON request body built here.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final SdkConfig config;

    /**
     * One client created in the static initializer and shared by every LiveApi instance, so all
     * live calls share its connection pool and timeouts.
     */
    private static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Connect and write timeouts are both 10 seconds.
        httpClientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        // Monitor OkHttp traffic.
        httpClientBuilder.addNetworkInterceptor(new TrafficStatsInterceptor(102));
        httpClient = httpClientBuilder.build();
    }

    /**
     * The config supplies the live base URI for every request and the API key used by
     * fetchAllAssets.
     */
    LiveApi(SdkConfig config) {
        this.config = config;
    }

    /**
     * Null options return at once without touching the callback, so the caller gets neither
     * onFailure nor onResponse.
     */
    void login(LiveOptions options, Callback callback) {
        if (options == null) return;

        JSONObject body = new JSONObject();
        try {
            body.put("id", options.getUserId());
            body.put("password", options.getPassword());

            // The groups key is left out entirely when null, while the geofence object is always
            // sent and holds an empty array for each list that is null.
            if (options.getUserGroups() != null) body.put("groups", toJsonArray(options.getUserGroups()));

            JSONObject geofences = new JSONObject();
            geofences.put("allowed", toJsonArray(options.getAllowedGeofences()));
            geofences.put("neutral", toJsonArray(options.getNeutralGeofences()));
            geofences.put("forbidden", toJsonArray(options.getForbiddenGeofences()));
            body.put("geofences", geofences);
        } catch (JSONException e) {
            // A JSON error is only logged; the request below is still sent with whatever fields
            // were added before the failure.
            Monitor.e(e);
        }

        final Uri uriLive = config.getLiveUri();
        // The access token is used as the whole Authorization header value; no scheme prefix is
        // added.
        final Request loginRequest = authorizedPost(
                options.getAccessToken(), buildUrl(uriLive, "login", "", ""), body.toString());
        httpClient.newCall(loginRequest).enqueue(callback);
    }

    void logout(LiveOptions options, Callback callback) {
        if (options == null) return;

        final Uri uriLive = config.getLiveUri();
        JSONObject body = new JSONObject();
        try {
            body.put("id", options.getUserId());
        } catch (JSONException e) {
            Monitor.e(e);
        }
        final Request logoutRequest = authorizedPost(
                options.getAccessToken(), buildUrl(uriLive, "logout", "", ""), body.toString());
        httpClient.newCall(logoutRequest).enqueue(callback);
    }

    /**
     * Null groups give the plain sdk-data URL; a non-null array is joined with commas, e.g.
     * {"a","b"} adds ?groups=a,b. An empty array joins to "", and buildUrl then adds no query, so
     * it matches the null case.
     */
    void fetchAssetsByGroups(LiveOptions options, String[] groups, Callback callback) {
        if (options == null) return;

        final Uri uriLive = config.getLiveUri();
        final HttpUrl url = groups != null
                ? buildUrl(uriLive, "sdk-data", "groups", TextUtils.join(",", groups))
                : buildUrl(uriLive, "sdk-data", "", "");

        final Request request = authorizedGet(options.getAccessToken(), url);
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Same session-bound POST path as keep-alives, but aimed at the locations endpoint.
     */
    private static void postLocation(LiveOptions options, String clientSessionId, String body, SdkConfig config, Callback callback) {
        final HttpUrl url = buildUrl(
                config.getLiveUri(), "locations", "", "");
        final Request request = buildSessionPost(options, clientSessionId, url, body);
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Authorizes with the SDK's live API key instead of a user token, so it needs no login.
     */
    void fetchAllAssets(Callback callback) {
        final Uri uriLive = config.getLiveUri();
        final HttpUrl url = buildUrl(uriLive, "sdk-data", "", "");
        final Request request = authorizedGet(config.getLiveApiKey(), url);
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * The location is serialized first and then posted with the session id header.
     */
    void sendLocation(LiveOptions options, String clientSessionId, Location location, Callback callback) {
        final String body = buildLocationJson(options, location);
        postLocation(options, clientSessionId, body, config, callback);
    }

    /**
     * Uses the locations endpoint with a groups query, e.g. {"u1","u2"} adds ?groups=u1,u2.
     */
    void fetchUsers(LiveOptions options, String[] groups, Callback callback) {
        if (options == null) return;

        final Uri uriLive = config.getLiveUri();
        final HttpUrl url = buildUrl(uriLive, "locations", "groups", TextUtils.join(",", groups));
        final Request request = authorizedGet(options.getAccessToken(), url);
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * The keep-alive body holds only the user id; the session is identified by the header added in
     * buildSessionPost.
     */
    void keepAlive(LiveOptions options, String clientSessionId, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", options.getUserId());
        } catch (JSONException e) {
            Monitor.e(e);
        }
        postKeepAlive(options, body.toString(), clientSessionId, config, callback);
    }

    /**
     * No method is set, so the builder's default GET is used.
     */
    private static Request authorizedGet(String AccessToken, HttpUrl url) {
        return new Request.Builder()
                .header("Authorization", AccessToken)
                .url(url).build();
    }

    private static Request authorizedPost(String accessToken, HttpUrl url, String jsonBody) {
        // The later post() replaces the get() set first, so the request is sent as POST with the
        // JSON body.
        return new Request.Builder().get()
                .header("Authorization", accessToken)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(JSON_MEDIA_TYPE, jsonBody))
                .url(url).build();
    }

    private static HttpUrl buildUrl(Uri uri, String pathSegment, String queryName, String queryValue) {
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(uri.getScheme());
        builder.host(uri.getHost());
        // Android's Uri reports -1 when no port is given, so only an explicit port is copied and
        // otherwise the scheme's default applies.
        if (uri.getPort() > 0) {
            builder.port(uri.getPort());
        }
        for (String segment : uri.getPathSegments()) builder.addPathSegment(segment);
        builder.addPathSegment(pathSegment);
        // The query is added only when both name and value are non-empty; callers pass "" to skip
        // it.
        if (!queryName.isEmpty() && !queryValue.isEmpty()) builder.addQueryParameter(queryName, queryValue);
        return builder.build();
    }

    private static void postKeepAlive(LiveOptions options, String body, String clientSessionId, SdkConfig config, Callback callback) {

        final HttpUrl url = buildUrl(config.getLiveUri(), "keep-alive", "", "");
        final Request request = buildSessionPost(options, clientSessionId, url, body);
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Like authorizedPost but adds the X-Session-Id header that ties the post to the logged-in
     * session.
     */
    private static Request buildSessionPost(LiveOptions options, String clientSessionId, HttpUrl url, String body) {
        return new Request.Builder().get()
                .header("Authorization", options.getAccessToken())
                .header("Content-Type", "application/json")
                .header("X-Session-Id", clientSessionId)
                .post(RequestBody.create(JSON_MEDIA_TYPE, body))
                .url(url).build();
    }

    /**
     * Builds a GeoJSON Feature: id at top level, display properties, and a Point geometry.
     */
    private static String buildLocationJson(LiveOptions options, Location location) {

        JSONObject body = new JSONObject();
        try {
            body.put("id", options.getUserId());
            body.put("type", "Feature");

            /* create a properties node. */
            JSONObject properties = new JSONObject();
            properties.put("layerIndex", location.getFloorIndex());
            properties.put("buildingRef", location.getBuildingRef());
            // Stamped with the time the body is built, not a time read from the location.
            properties.put("lastLocationMs", System.currentTimeMillis());
            properties.put("subType", "person");
            properties.put("css_class", "live_user");
            properties.put("title", options.getTitle());
            body.put("properties", properties);

            /* ... and finally a point's coordinates -node */
            JSONObject point = new JSONObject();
            point.put("type", "Point");
            JSONArray coordinates = new JSONArray();

            // Encode the coordinates once and cache them on the location.
            byte[] coded = LiveLocationBridge.getInstance().getCachedBytes(location);
            // An empty cached array means the coordinates were not yet encoded; they are encoded
            // once and stored on the location so later sends reuse them.
            if (coded.length == 0) {
                coded = LiveLocationBridge.getInstance().encodeCoordinates(location.getLatitude(), location.getLongitude());
                LiveLocationBridge.getInstance().setCachedBytes(location, coded);
            }

            double[] pair = LiveLocationBridge.getInstance().getCoordinates(location);
            // The pair is written into the array index 1 first, then index 0.
            coordinates.put(pair[1]);
            coordinates.put(pair[0]);

            point.put("coordinates", coordinates);

            body.put("geometry", point);
        } catch (JSONException e) {
            Monitor.e(e);
        }
        return body.toString();
    }

    /**
     * Null input gives an empty array instead of an error, which is how missing geofence lists are
     * sent.
     */
    private static JSONArray toJsonArray(String[] strings) {
        final JSONArray jsonArray = new JSONArray();
        if (strings != null) {
            for (String str : strings) {
                jsonArray.put(str);
            }
        }
        return jsonArray;
    }

}
