package app.reference.app.attest.apdu.apdu;

import android.view.ViewGroup;
import android.widget.ImageView;

import app.base.BaseActivity;

/**
 * A web view screen's layout: the container that holds the web views, the navigation buttons
 * and the colour they are tinted with.
 */
public abstract class WebViewBaseLayout extends BaseActivity {
    public ViewGroup container;
    public ImageView backButton;
    public ImageView forwardButton;
    public ImageView closeButton;
    public int tintColor;
}
