/*
 * A WebView that opens the backend's ad_login page for a given email address. Every constructor
 * installs a client that inspects the URL of each finished page load. When that URL's host matches
 * base_host and it carries a token query parameter, the token is handed to the registered
 * TokenListener.
 */
package fi.weldevel.aaltospace.login;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.weldevel.aaltospace.R;

public class LoginWebview extends WebView {

  public LoginWebview(Context context) {
    super(context);
    init();
  }

  public LoginWebview(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LoginWebview(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Must be set before a tokened page finishes loading, since handleUrl calls it without a null
   * check.
   */
  private TokenListener listener;

  private void init() {
    setWebViewClient(new LoginWebviewClient());
  }

  public void setTokenListener(TokenListener tokenListener) {
    listener = tokenListener;
  }

  private void handleUrl(String url) {
    Uri uri = Uri.parse(url);
    // Only the host is compared, ignoring case; scheme and path are not checked. For example, a
    // finished URL on base_host ending in "?token=abc" delivers "abc", while the same URL without
    // a token parameter delivers nothing.
    if (getContext().getString(R.string.base_host).equalsIgnoreCase(uri.getHost())) {
      String token = uri.getQueryParameter("token");
      if (token != null) listener.onToken(token);
    }
  }

  public void loadWithEmail(String email) {
    Uri baseUri = Uri.parse(getContext().getString(R.string.base_url) + "/ad_login");
    // appendQueryParameter encodes the email, so characters such as "+" or "@" reach the server
    // escaped rather than breaking the query.
    Uri completeUri = baseUri.buildUpon().appendQueryParameter("email", email).build();
    loadUrl(completeUri.toString());
  }

  private class LoginWebviewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      handleUrl(url);
      super.onPageFinished(view, url);
    }
  }

  interface TokenListener {
    void onToken(String token);
  }
}
