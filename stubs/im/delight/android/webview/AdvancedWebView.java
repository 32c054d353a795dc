// Stand-in for AdvancedWebView (com.github.delight-im:Android-AdvancedWebView, not served by any
// registry): a WebView that, once hostnames are permitted, follows links only to those hosts.
package im.delight.android.webview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class AdvancedWebView extends WebView {
    private final List<String> permittedHostnames = new ArrayList<>();

    public AdvancedWebView(Context context) {
        this(context, null);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !isPermittedUrl(request.getUrl().toString());
            }
        });
    }

    public void addPermittedHostname(String hostname) {
        permittedHostnames.add(hostname);
    }

    public List<String> getPermittedHostnames() {
        return permittedHostnames;
    }

    public boolean isPermittedUrl(String url) {
        if (permittedHostnames.isEmpty()) return true;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        for (String permitted : permittedHostnames) {
            if (host.equals(permitted) || host.endsWith("." + permitted)) return true;
        }
        return false;
    }
}
