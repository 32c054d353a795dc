// Stand-in for the payment SDK's theme (the SDK is not in the tree): the web view's colours.
package eu.quamera.pia.ui.themes;

import android.content.Context;
import android.graphics.Color;

public class PiaTheme {

    private static final PiaTheme theme = new PiaTheme();

    public static PiaTheme getUiTheme(Context context) {
        return theme;
    }

    public int getWebViewNavigationBarColor() {
        return Color.WHITE;
    }

    public int getWebViewNavigationBarItemsColor() {
        return Color.DKGRAY;
    }

    public int getWebViewLoaderColor() {
        return Color.BLUE;
    }
}
