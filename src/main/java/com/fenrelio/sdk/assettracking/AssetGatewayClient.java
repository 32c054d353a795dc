/*
 * Posts asset data as JSON to a gateway URL read from SdkConfig, and assembles device chunks into
 * one combined SDS payload. Each POST goes asynchronously through one shared OkHttpClient, and the
 * callbacks only log the outcome through Monitor. onChunk keeps static state across calls:
 * chunkCount, payloadBuilder and payloadLength. It trims each chunk, splits it into prefixed
 * 48-character pieces and, on every second call, builds the payload, posts it through sendSdsData
 * and resets all three fields. Nothing guards these fields, so chunks from different callers land
 * in the same buffer.
 */
package com.fenrelio.sdk.assettracking;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.TrafficStatsInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class AssetGatewayClient {
    private final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves every request from this class, so its timeouts and network interceptor
     * apply to both the asset and the SDS posts.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addNetworkInterceptor(new TrafficStatsInterceptor(105))
            .build();

    /**
     * Counts the chunks received since the last SDS send; onChunk sends and resets it when it
     * reaches 2.
     */
    private static int chunkCount = 0;
    /**
     * Holds the prefixed 48-character pieces of the pending chunks, in arrival order.
     */
    private static StringBuilder payloadBuilder = new StringBuilder();
    /**
     * Number of pieces appended to payloadBuilder since the last reset, not a character count.
     */
    private static int payloadLength = 0;

    /**
     * The second argument is stored under "status" and the third under "raw_data". A JSONException
     * from put propagates to the caller before any request is built.
     */
    static void sendAssetData(String assetId, String raw_data, String payload) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", assetId);
        json.put("status", raw_data);
        json.put("raw_data", payload);

        // HttpUrl.parse returns null for a string it cannot parse as an http or https URL, which
        // sends control to the logging branch instead of a request.
        final HttpUrl parsedUrl = getGatewayUrl();
        if (parsedUrl != null) {
            Request postRequest = new Request.Builder()
                    .header("Authorization", "YOUR_API_TOKEN")
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(JSON_MEDIA_TYPE, json.toString()))
                    .url(parsedUrl)
                    .build();

            // enqueue returns at once, and the callbacks run later on OkHttp's dispatcher threads,
            // not on the caller's thread.
            client.newCall(postRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Something went wrong
                    Monitor.e(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Monitor.add("[GATEWAY]", "Data sent. Response from server: "+response.body().string());
                }
            });
        } else {
            Monitor.e("Invalid Asset Gateway URL : "+ SdkConfig.getDefault().getAssetCalculatorUri().toString());
        }
    }

    /**
     * Puts the asset id and payload into the JSON body. If put fails, the error is logged and the
     * request is still sent with whatever fields were added.
     */
    private static void sendSdsData(String assetId, String payload) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", assetId);
            json.put("raw_data", payload);
        } catch (JSONException e) {
            Monitor.e(e);
        }

        Request postRequest = new Request.Builder()
                .header("Authorization", "YOUR_API_TOKEN")
                .header("Content-Type", "application/json")
                .post(RequestBody.create(JSON_MEDIA_TYPE, json.toString()))
                .url(getGatewayUrl())
                .build();

        client.newCall(postRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong
                Monitor.e(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Monitor.add("[GATEWAY]", "SDS data sent. Response from server: "+response.body().string());
            }
        });
    }

    /**
     * Re-reads the configured URI on every call, so a changed SdkConfig takes effect on the next
     * send.
     */
    private static HttpUrl getGatewayUrl() {
        return HttpUrl.parse(SdkConfig.getDefault().getAssetCalculatorUri().toString());
    }

    // Collects two chunks, then sends them combined as one SDS payload.
    static void onChunk(String assetId, String chunk) {
        chunkCount++;

        // Drops the first six characters of every chunk; a chunk shorter than six throws
        // StringIndexOutOfBoundsException, and one of exactly six adds no pieces.
        String cleaned = chunk.substring(6);
        appendPayload(cleaned);

        // The payload is a "0" flag, the decimal piece count with no padding, the literal "0005",
        // then the pieces. Two 100-character chunks after trimming give 3 pieces each, so the
        // payload starts "060005".
        if (chunkCount == 2) {

            String booleanControlled = "0";

            String payload = booleanControlled + String.valueOf(payloadLength) + "0005" + payloadBuilder.toString();

             sendSdsData(assetId,payload);

            // The reset runs after sendSdsData returns, which is right after the request is
            // enqueued, so the next chunk starts a fresh payload.
            chunkCount = 0;
            payloadLength = 0;
            payloadBuilder.setLength(0);
        }
    }

    private static void appendPayload(String chunk) {
        // Cuts the text into 48-character pieces, the last one shorter. For example, 100
        // characters give pieces at 0, 48 and 96 of lengths 48, 48 and 4. Each piece is prefixed
        // with "01" and raises payloadLength by one.
        for (int i = 0; i < chunk.length(); i += 48) {
            String booleanControlled = "01";
            String string = chunk.substring(i, Math.min(i + 48, chunk.length()));
            booleanControlled = booleanControlled + string;
            payloadBuilder.append(booleanControlled);
            payloadLength++;
        }
    }
}
