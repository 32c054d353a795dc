package fi.weldevel.aaltospace.api;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tells the app that the session is no longer accepted: an HTTP 401 answer sends the "unauthorized"
 * broadcast, on which MainActivity signs the user out. The response itself is passed on unchanged.
 */
public class AuthRequestInterceptor implements Interceptor {
    private final LocalBroadcastManager localBroadcastManager;

    public AuthRequestInterceptor(LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 401) {
            localBroadcastManager.sendBroadcast(new Intent("unauthorized"));
        }
        return response;
    }
}
