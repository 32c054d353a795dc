package com.fenrelio.sdk.utils.internal;

import android.net.TrafficStats;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * OkHttp interceptor that sets the given tag as the thread's {@link TrafficStats} tag before
 * proceeding with the request. Non-positive tags are ignored.
 */
public class TrafficStatsInterceptor implements Interceptor {
    private int trafficTag;

    public TrafficStatsInterceptor(int trafficTag) {
        this.trafficTag = trafficTag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Zero or negative tags leave the thread's current tag untouched. A set tag stays on the
        // thread after the request returns.
        if (trafficTag > 0) {
            TrafficStats.setThreadStatsTag(trafficTag);
        }
        return chain.proceed(chain.request());
    }
}
