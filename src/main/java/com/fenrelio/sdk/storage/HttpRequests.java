/*
 * Builds authenticated GET requests and reads status codes and headers from OkHttp responses. One
 * statically configured client is shared, and cache checks go through the FileCache and
 * FileUpdater held by FileServices. Requests carry the API key, SDK identity headers and, when
 * known, the cached etag as If-None-Match, and a 304 answer is named NOT_MODIFIED by
 * validateResponse.
 */
package com.fenrelio.sdk.storage;

import com.fenrelio.sdk.common.SdkInfo;
import com.fenrelio.sdk.utils.internal.NetworkUtils;
import com.fenrelio.sdk.utils.internal.TrafficStatsInterceptor;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helpers for building HTTP GET requests and reading their responses.
 */
public class HttpRequests
{
    /**
     * Shared and thread-safe http client
     */
    protected static final OkHttpClient DEFAULT_OK_HTTP_CLIENT;

    //
    // Request headers
    //
    protected static final String HEADER_CONTRACT_ETAG = "If-None-Match";
    protected static final String HEADER_AUTHORIZATION = "Authorization";
    protected static final String HEADER_USER_AGENT = "User-Agent";
    protected static final String HEADER_ARTIFACT = "X-Fenrelio-SDK";
    protected static final String HEADER_VERSION = "X-Fenrelio-SDK-Version";

    //
    // Create and configure default http client
    //
    static {
        // Connect, write and read timeouts are each 30 seconds, and the pool keeps up to 10 idle
        // connections for 5 minutes each.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new TrafficStatsInterceptor(100));
        builder.connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES));
        DEFAULT_OK_HTTP_CLIENT = builder.build();
    }

    //
    // Client that trusts every certificate and host name
    //
    private static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[] {
                    new javax.net.ssl.X509TrustManager() {
                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[0];
                        }
                    }
            };

            // Install the all-trusting trust manager
            final javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (javax.net.ssl.X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier((hostname, session) -> true);
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //
    // Make request
    //
    protected static Request createRequest(HttpUrl httpUrl, BaseQuery baseQuery) {
        // A missing API key fails fast with a RuntimeException before any request is built.
        if (baseQuery.getApiKey() == null) {
            throw new RuntimeException("The application must specify a fenrelio api key in its manifest: <meta-data android:name=\"com.fenrelio.APIKEY\" android:value=\"mykey123\" />");
        }

        final Request.Builder builder = new Request.Builder();
        builder.get();
        builder.url(httpUrl);
        // The key is sent as the whole Authorization value, with no scheme prefix.
        builder.header(HEADER_AUTHORIZATION, baseQuery.getApiKey());

        final String etag = baseQuery.getEtag();
        // Null and empty etags are left out, so the request is unconditional.
        if (etag != null && !etag.isEmpty()) {
            builder.addHeader(HEADER_CONTRACT_ETAG, etag);
        }

        // User-Agent, artifact and version headers are added on every request.
        builder.addHeader(HEADER_USER_AGENT, NetworkUtils.getUserAgent(baseQuery.getContext()));
        builder.addHeader(HEADER_ARTIFACT, SdkInfo.getArtifactInfo());
        builder.addHeader(HEADER_VERSION, SdkInfo.getVersionName());

        return builder.build();
    }

    public static boolean hasExpired(HttpUrl httpUrl) {
        // Expired means the expiration date stored for this URL string lies in the past.
        return FileServices.getFileUpdater().isExpired(httpUrl.toString());
    }

    protected static boolean requestingNewerThanLocallyCached(BaseQuery baseQuery, HttpUrl httpUrl) {
        final Date newerThan = baseQuery.getNewerThanDate();
        if (newerThan != null) {
            final Date lastModified = FileServices.getFileCache().getModifiedDate(httpUrl.toString());
            // True when the caller asks for content newer than the cached last-modified date; with
            // no newer-than date it is false.
            return newerThan.after(lastModified);
        }
        return false;
    }

    protected static long getContentLength(Response response) {
        try {
            // getHeader returns an empty string when the header is absent, which parseLong
            // rejects, so a missing or non-numeric Content-Length gives 0.
            return Long.parseLong(getHeader(response, "content-length"));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    protected static String getEtag(Response response) {
        // Empty string when the response has no ETag header.
        return getHeader(response, "ETag");
    }

    protected static void updateEtag(BaseQuery baseQuery, String filePath) {
        // The etag is looked up with filePath as the cache key.
        final String etag = FileServices.getFileCache().getEtag(filePath);
        baseQuery.setEtag(etag);
    }

    private static String getHeader(Response response, String headerKey) {
        final Headers headers = response.headers();
        // Header names are matched case-insensitively and the first match wins.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.name(i).equalsIgnoreCase(headerKey)) {
                return headers.value(i);
            }
        }
        return "";
    }

    protected static long getExpiry(BaseQuery baseQuery) {
        // Zero means no expiry date was set on the query.
        long expires = 0;
        Date expiryDate = baseQuery.getExpiryDate();
        if (expiryDate != null) {
            expires = expiryDate.getTime();
        }
        return expires;
    }

    protected static String validateResponse(Response response) {
        switch (response.code()) {
            // 204 is checked before isSuccessful, so it is named NO_CONTENT rather than OK; other
            // 2xx codes give OK and all remaining codes NETWORK_ERROR.
            case 204:
                return "NO_CONTENT";
            case 304:
                return "NOT_MODIFIED";
            case 401:
            case 403:
                return "AUTHENTICATION_FAILED";
            case 404:
                return "NOT_FOUND";
        }
        if (response.isSuccessful()) {
            return "OK";
        }
        return "NETWORK_ERROR";
    }

    protected static int toQueryErrorCode(String errorName) {
        // NO_CONTENT is reported as NOT_FOUND, and names without a branch, such as OK or
        // NOT_MODIFIED, give UNKNOWN_ERROR.
        if (errorName == "AUTHENTICATION_FAILED") {
            return QueryError.AUTHENTICATION_FAILED;
        } else if (errorName == "NOT_FOUND" || errorName == "NO_CONTENT") {
            return QueryError.NOT_FOUND;
        } else if (errorName == "NETWORK_ERROR") {
            return QueryError.IO_ERROR;
        }
        return QueryError.UNKNOWN_ERROR;
    }
}
