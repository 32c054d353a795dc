package fi.weldevel.aaltospace.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the app's platform and version with every request, e.g. "Android 2.3 (45)".
 */
public class VersionHeaderRequestInterceptor implements Interceptor {
    private final String version;

    public VersionHeaderRequestInterceptor(Context context) {
        String v;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            v = "Android " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            v = "Android";
        }
        version = v;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("App-Version", version).build());
    }
}
