/*
 * Small view helpers: one sets a list's bottom padding from a dp height, the other builds a touch
 * delegate whose hit area is widened on all four sides.
 */
package fi.weldevel.aaltospace.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public class UIUtils {
    public static void toggleSpacer(Context context, View spacerListView, boolean visible) {
        float h;
        if(visible) {
            h = 56;
        } else {
            h = 0;
        }

        // Converts dp to pixels, and the cast truncates the result. For example, 56 dp at density
        // 1.5 gives 84 px, and hidden gives 0.
        h = h * context.getResources().getDisplayMetrics().density;
        int pxHeight = (int) h;

        spacerListView.setPadding(0, 0, 0, pxHeight);
    }


    public static TouchDelegate enlargeClickAreaFor(AppCompatImageButton button, int dp) {
        Rect parentRect = new Rect();

        // The margin is added as raw pixels without density scaling. The hit rect is in the
        // parent's coordinates, and it is empty until the button has been laid out.
        button.getHitRect(parentRect);
        parentRect.top -= dp;
        parentRect.left -= dp;
        parentRect.bottom += dp;
        parentRect.right += dp;

        return new TouchDelegate(parentRect, button);
    }
}
