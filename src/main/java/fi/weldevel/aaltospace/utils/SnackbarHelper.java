/*
 * Builds Material Snackbars from string resource ids. make shows white text on the darker primary
 * background. makeTall starts from make and lets the message wrap to five lines. makeAdjusting
 * keeps the default colors, uses white action text and sits above the bottom bar.
 */
package fi.weldevel.aaltospace.utils;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;

public class SnackbarHelper {

    public static Snackbar make(View layout, int text, int duration) {
        Snackbar snackbar = Snackbar.make(layout, layout.getContext().getString(text), duration);
        // The Snackbar's own message TextView is looked up by id so its color can be changed after
        // creation.
        TextView snackText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackText.setTextColor(ContextCompat.getColor(layout.getContext(), R.color.White));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(layout.getContext(), R.color.colorPrimaryDarker));
        return snackbar;
    }

    public static Snackbar makeTall(View layout, int text, int duration) {
        Snackbar snackbar = make(layout, text, duration);
        TextView snackText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackText.setMaxLines(5);
        return snackbar;
    }

    public static Snackbar makeAdjusting(View layout, int text, int duration) {
        // Text is resolved through the application context, not the layout's, and the anchor
        // places the snackbar above the view with id bottom_bar instead of at the screen bottom.
        final Snackbar snackbar = Snackbar.make(layout, SpaceApplication.getContext().getString(text), duration);
        snackbar.setAnchorView(R.id.bottom_bar);
        snackbar.setActionTextColor(Color.WHITE);
        return snackbar;
    }
}
