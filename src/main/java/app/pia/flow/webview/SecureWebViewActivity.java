/*
 * Abstract activity that hosts the secure payment WebView and wires it to a
 * SecureWebViewBasePresenterImpl and the presenter-backed clients. The back, forward and close
 * buttons act on the popup WebView when one is open and on the main WebView otherwise. onCreate
 * restores redirectOkUrl from saved state or intent extras, binds the views, and enables
 * JavaScript, DOM storage and multiple windows with the HTMLInterceptor bridge. onResume recolours
 * the navigation bar from the theme. Subclasses decide whether a close button is shown, which also
 * governs the loader, and handle bankid app switching. onDestroy tears down the WebView and nulls
 * presenter and webView.
 */
package app.pia.flow.webview;

import app.base.BasePresenter;
import app.config.LocaleWrapper;
import app.reference.app.attest.apdu.apdu.WebViewBaseLayout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import eu.quamera.pia.PiaInterfaceConfiguration;
import eu.quamera.pia.R;
import eu.quamera.pia.ui.themes.PiaTheme;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import eu.quamera.pia.utils.FileLogger;

public abstract class SecureWebViewActivity extends WebViewBaseLayout
        implements SecureWebViewCallback, View.OnClickListener {

    public static final String TAG;
    public WebView webView;
    public LinearLayout bottomBar;
    public RelativeLayout loaderLayout;
    public WebViewPresenter presenter;
    public FrameLayout webContainer;
    public ProgressBar progressBar;
    /**
     * Navigation icon tint from the theme, set in onCreate and refreshed in onResume.
     */
    public int itemColor;
    /**
     * Prefix that PresenterWebViewClient treats as the result redirect; while it is null, that
     * client only reports navigations.
     */
    public String redirectOkUrl;

    static {
        TAG = "a";
    }

    /**
     * When true, page loads and the close button toggle the loader overlay.
     */
    public abstract boolean shouldShowClose();

    /**
     * Called when the page redirects to a BankID app link; the URL is null for "com.bankid.bus" links.
     */
    public abstract void onSchemeRedirect(String url);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.secure_webview_base_activity);

        FileLogger.log(TAG, "onCreate", "starting WebView payment secure process");

        // The presenter is built with this activity; target below is the presenter's view cast
        // back to this class, and every binding is done on it.
        SecureWebViewBasePresenterImpl impl = new SecureWebViewBasePresenterImpl(this);
        presenter = impl;

        // Restore the redirect URL from the saved state or the launching intent
        SecureWebViewActivity target = (SecureWebViewActivity) impl.view;
        // Saved state, when present, is used instead of the intent extras, and redirectOkUrl stays
        // null if the chosen bundle lacks bundle_redirect_ok.
        Bundle extras = savedInstanceState;
        if (extras == null) {
            extras = target.getIntent().getExtras();
        }
        if (extras != null) {
            target.redirectOkUrl = extras.getString("bundle_redirect_ok");
            extras.getString("bundle_html_cancel");
        }
        // Item tint read once here and reapplied to the icons below.
        target.itemColor = PiaTheme.getUiTheme(target).getWebViewNavigationBarItemsColor();

        // Bind the views and set up the WebView
        target.loaderLayout = (RelativeLayout) target.findViewById(R.id.custom_loader);
        LinearLayout viewContainer = (LinearLayout) target.findViewById(R.id.view_container_ll);
        target.bottomBar = (LinearLayout) target.findViewById(R.id.bottom_navigation_container_ll);
        target.webContainer = (FrameLayout) target.findViewById(R.id.three_d_wv_layout);
        target.webView = (WebView) target.findViewById(R.id.three_d_wv);
        target.progressBar = (ProgressBar) target.findViewById(R.id.progress_indicator_pb);
        target.backButton = (ImageView) target.findViewById(R.id.action_back);
        target.forwardButton = (ImageView) target.findViewById(R.id.action_forward);
        target.closeButton = (ImageView) target.findViewById(R.id.action_close);
        // container and tintColor are inherited from the base layout and are pointed at the web
        // container and the item tint.
        target.container = target.webContainer;
        target.tintColor = target.itemColor;

        WebView targetWebView = target.webView;
        SecureWebViewBasePresenterImpl targetPresenter = (SecureWebViewBasePresenterImpl) target.presenter;
        // The presenter must hold the WebView before the clients and buttons use it.
        targetPresenter.webView = targetWebView;
        targetPresenter.setCloseIcon(R.drawable.pia_ic_close);
        // JavaScript is needed for the script the clients inject on each page finish. Automatic
        // window opening and multiple windows route popups to
        // PresenterChromeClient.onCreateWindow.
        targetWebView.getSettings().setBuiltInZoomControls(true);
        targetWebView.getSettings().setDomStorageEnabled(true);
        targetWebView.getSettings().setJavaScriptEnabled(true);
        targetWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        targetWebView.getSettings().setSupportMultipleWindows(true);
        // Exposes the presenter's interceptor as window.HTMLInterceptor, the name the injected
        // script calls.
        targetWebView.addJavascriptInterface(targetPresenter.new HTMLInterceptor(), "HTMLInterceptor");
        targetWebView.setWebChromeClient(new PresenterChromeClient(targetPresenter));
        targetWebView.setWebViewClient(new PresenterWebViewClient(targetPresenter, targetWebView));

        target.backButton.setOnClickListener(target);
        target.forwardButton.setOnClickListener(target);
        target.closeButton.setOnClickListener(target);
        // mutate() gives each icon its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        target.backButton.getDrawable().mutate().setColorFilter(target.itemColor, PorterDuff.Mode.SRC_IN);
        target.forwardButton.getDrawable().mutate().setColorFilter(target.itemColor, PorterDuff.Mode.SRC_IN);
        // Clears cached pages, including the disk cache.
        target.webView.clearCache(true);

        // Both navigation buttons start disabled until the presenter updates them after page
        // loads.
        impl.setBackEnabled(false);
        impl.setForwardEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Theme colours are reapplied on every resume, including the close icon and the progress
        // spinner, which onCreate does not tint.
        bottomBar.setBackgroundColor(PiaTheme.getUiTheme(this).getWebViewNavigationBarColor());
        itemColor = PiaTheme.getUiTheme(this).getWebViewNavigationBarItemsColor();
        backButton.getDrawable().mutate().setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        forwardButton.getDrawable().mutate().setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        closeButton.getDrawable().mutate().setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        progressBar.getIndeterminateDrawable().setColorFilter(PiaTheme.getUiTheme(this).getWebViewLoaderColor(), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first; only without one does the activity handle back
        // normally.
        if (((SecureWebViewBasePresenterImpl)presenter).getPopupWebView() != null) {
            ((SecureWebViewBasePresenterImpl)presenter).closePopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The context is wrapped for a locale only when a language is configured.
        if (PiaInterfaceConfiguration.getInstance().getPiaLanguage() != null) {
            newBase = LocaleWrapper.wrap(newBase);
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Sets the presenter's sensitive flag before handing data to loadUrl.
     */
    public void loadPage(String data, boolean isSensitive){
        ((SecureWebViewBasePresenterImpl)presenter).setSensitive(isSensitive);
        webView.loadUrl(data);
    }

    /**
     * Shows or hides the overlay. While it is shown, the WebView swallows all touches; each call
     * replaces the previous touch listener.
     */
    public void setLoaderVisible(final boolean flag) {
        loaderLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back and forward act on the popup when one is open, otherwise on the main WebView, and
        // only if it can move in that direction.
        if (v.getId() == R.id.action_back) {
            SecureWebViewBasePresenterImpl bwp = (SecureWebViewBasePresenterImpl)presenter;
            if(bwp.getPopupWebView() != null) {
                if(bwp.getPopupWebView().canGoBack()) {
                    bwp.getPopupWebView().goBack();
                }
            } else {
                if(bwp.webView != null && bwp.webView.canGoBack()) {
                    bwp.webView.goBack();
                }
            }
        } else if (v.getId() == R.id.action_forward) {
            SecureWebViewBasePresenterImpl bwp = (SecureWebViewBasePresenterImpl) presenter;
            if (bwp.getPopupWebView() != null) {
                if(bwp.getPopupWebView().canGoForward()) {
                    bwp.getPopupWebView().goForward();
                }
            } else {
                if (bwp.webView != null && bwp.webView.canGoForward()) {
                    bwp.webView.goForward();
                }
            }
        } else if (v.getId() == R.id.action_close) {
            // Close hides the loader, then closes the popup if one is open or ends the flow with
            // onDone.
            if (shouldShowClose()) {
                setLoaderVisible(false);
            }

            if (((SecureWebViewBasePresenterImpl) presenter).getPopupWebView() != null) {
                ((SecureWebViewBasePresenterImpl)presenter).closePopup();
            } else {
                onDone();
            }
        }
    }

    @Override
    public BasePresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from its container and its clients are cleared before destroy;
        // presenter and webView are null afterwards, so nothing may use them.
        webContainer.removeAllViews();
        presenter = null;
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }
}
