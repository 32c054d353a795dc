package eu.quamera.pia;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.pia.flow.webview.SecureWebViewActivity;
import standin.terminal.PaymentTerminalServer;

/**
 * Test side of the payment screens: a caller activity that launches a process through its
 * contract, and a browser that does for the secure web view what a real WebView does with the
 * terminal's pages (Robolectric's WebView loads nothing): it fetches the loaded page, follows one
 * of its links and hands the terminal's redirect to the web view's client.
 */
public final class TerminalBrowser {

    public static final String TERMINAL = "http://127.0.0.1:" + PaymentTerminalServer.PORT + "/";

    /** The activity that starts a payment process and receives its result. */
    static final class Caller<I> {
        final ComponentActivity activity;
        final ActivityResultLauncher<I> launcher;
        final List<Object> results = new ArrayList<>();
        ShadowActivity.IntentForResult launched;

        Caller(ActivityResultContract<I, ?> contract) {
            ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class);
            activity = controller.get();
            launcher = activity.registerForActivityResult(contract, results::add);
            controller.setup();
        }

        /** Starts the screen the launcher asked for. */
        <A extends SecureWebViewActivity> A startedScreen(Class<A> screen) {
            launched = shadowOf(activity).getNextStartedActivityForResult();
            return Robolectric.buildActivity(screen, launched.intent).setup().get();
        }

        /** Hands the finished screen's result back, as Android does, and returns what the caller got. */
        Object resultOf(SecureWebViewActivity screen) {
            shadowOf(activity).receiveResult(launched.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            return results.get(results.size() - 1);
        }
    }

    private TerminalBrowser() {
    }

    /** Clicks the link with this id on the page the web view loaded and follows the terminal's redirect. */
    @SuppressWarnings("deprecation")
    public static boolean click(WebView webView, String linkId) throws IOException {
        String page = shadowOf(webView).getLastLoadedUrl();
        Matcher link = Pattern.compile("id=\"" + linkId + "\" href=\"([^\"]+)\"").matcher(get(page).body);
        if (!link.find()) throw new AssertionError("no link " + linkId + " on " + page);
        String location = get(new URL(new URL(page), link.group(1).replace("&amp;", "&")).toString()).location;
        return client(webView).shouldOverrideUrlLoading(webView, location);
    }

    static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    private static final class Response {
        String body;
        String location;
    }

    private static Response get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        Response response = new Response();
        response.location = connection.getHeaderField("Location");
        try (InputStream in = connection.getInputStream()) {
            response.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return response;
    }
}
