/*
 * Builds the standalone views shown over the map while it loads or fails. Every method inflates
 * the same loading-screen layout and then reveals only the parts it needs: the progress bar, the
 * message text with a tinted icon above it, or the action button wired to the caller's listener.
 * Each method sets the pieces it uses to VISIBLE itself and leaves the rest as the layout inflates
 * them, so adding a screen means showing its own parts explicitly. Every call returns a new view
 * that the caller must attach.
 */
package com.fenrelio.sdk.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.SdkLoadException;
import com.fenrelio.sdk.utils.internal.DrawableUtils;

final class LoadingScreenFactory {

    static View startFailureView(Context context, SdkLoadException e) {
        // Inflated with a null root and attachToRoot false, so no parent layout params apply and
        // the caller's host attaches the result; each builder below does the same and suppresses
        // the matching lint warning.
        @SuppressLint("InflateParams") ViewGroup loadingScreenView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);

        TextView textView = loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_text);
        // The format resource gets three arguments in this order: error code, reason code, then
        // the exception message. For codes 3 and 7 with message "timeout", those values fill the
        // placeholders left to right. String.format uses the default locale here.
        String msg = String.format(context.getString(R.string.sp_sdk_start_failed_format),
                e.getErrorCode(),
                e.getReasonCode(),
                e.getMessage());
        textView.setText(msg);
        textView.setVisibility(View.VISIBLE);
        // The error drawable is tinted with the error colour before use; the error screens below
        // build their icon the same way.
        Drawable icon = DrawableUtils.withContext(context)
                .withColor(R.color.error_button)
                .withDrawable(R.drawable.ic_error)
                .tint()
                .get();
        // Passing the icon as the top compound drawable places it above the message text with its
        // intrinsic size.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        return loadingScreenView;
    }

    static View progressView(Context context) {
        @SuppressLint("InflateParams") ViewGroup loadingScreenView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        // Only the spinner is revealed; the text and button keep their inflated state, so this
        // screen carries no message.
        loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_progressbar).setVisibility(View.VISIBLE);
        return loadingScreenView;
    }

    static View notStartedView(Context context) {
        @SuppressLint("InflateParams") ViewGroup loadingScreenView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);

        TextView textView = loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_text);
        textView.setText(R.string.sp_sdk_not_started);
        textView.setVisibility(View.VISIBLE);
        Drawable icon = DrawableUtils.withContext(context)
                .withColor(R.color.error_button)
                .withDrawable(R.drawable.ic_error)
                .tint()
                .get();
        textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        return loadingScreenView;
    }

    static View bluetoothFatalView(Context context, View.OnClickListener callback) {
        @SuppressLint("InflateParams") ViewGroup loadingScreenView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);

        TextView textView = loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_text);
        textView.setText(R.string.sp_bluetooth_fatal_error);
        textView.setVisibility(View.VISIBLE);
        // Unlike the other error screens, this one uses the very-dissatisfied drawable as its
        // icon.
        Drawable icon = DrawableUtils.withContext(context)
                .withColor(R.color.error_button)
                .withDrawable(R.drawable.ic_sp_sentiment_very_dissatisfied)
                .tint()
                .get();
        textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        // The button is shown unconditionally here, labelled "got it" and wired to the given
        // callback; only styleFailedView makes the button depend on the callback.
        Button btn = loadingScreenView.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.sp_got_it);
        btn.setOnClickListener(callback);
        return loadingScreenView;
    }

    static View internetRequiredView(Context context, View.OnClickListener callback) {
        @SuppressLint("InflateParams") ViewGroup loadingScreenView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);

        TextView textView = loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_text);
        textView.setText(R.string.sp_internet_required_body);
        textView.setVisibility(View.VISIBLE);
        // Same icon as the other error screens; only the message and button label distinguish it
        // from bluetoothProblemView.
        Drawable icon = DrawableUtils.withContext(context)
                .withColor(R.color.error_button)
                .withDrawable(R.drawable.ic_error)
                .tint()
                .get();
        textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        Button btn = loadingScreenView.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.sp_got_it);
        btn.setOnClickListener(callback);
        return loadingScreenView;
    }

    static View initProgressView(Context context) {
        @SuppressLint("InflateParams") ViewGroup loadingScreenView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);

        TextView textView = loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_text);
        textView.setText(R.string.sp_mapview_init_in_progress);
        textView.setVisibility(View.VISIBLE);
        // The only builder that shows both a message and the spinner; it sets no icon and no
        // button.
        loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_progressbar).setVisibility(View.VISIBLE);
        return loadingScreenView;
    }

    static View bluetoothProblemView(Context context, View.OnClickListener callback) {
        @SuppressLint("InflateParams") ViewGroup loadingScreenView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);

        TextView textView = loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_text);
        textView.setText(R.string.sp_bluetooth_problem);
        textView.setVisibility(View.VISIBLE);
        Drawable icon = DrawableUtils.withContext(context)
                .withColor(R.color.error_button)
                .withDrawable(R.drawable.ic_error)
                .tint()
                .get();
        textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        Button btn = loadingScreenView.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        btn.setVisibility(View.VISIBLE);
        // Same structure as internetRequiredView, but the button is labelled to restart Bluetooth
        // instead of "got it".
        btn.setText(R.string.sp_restart_bluetooth);
        btn.setOnClickListener(callback);
        return loadingScreenView;
    }

    static View styleFailedView(Context context, String fileName, View.OnClickListener callback) {
        @SuppressLint("InflateParams") ViewGroup loadingScreenView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);

        TextView textView = loadingScreenView.findViewById(R.id.fenrelio_map_loading_screen_text);
        // The given file name fills the style-failure format string, so the message names the
        // style that failed.
        textView.setText(String.format(context.getString(R.string.sp_failed_to_load_map_style), fileName));
        textView.setVisibility(View.VISIBLE);
        Drawable icon = DrawableUtils.withContext(context)
                .withColor(R.color.error_button)
                .withDrawable(R.drawable.ic_error)
                .tint()
                .get();
        textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        Button btn = loadingScreenView.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        // Without a callback the button is set to GONE, so it takes no space in the layout; with
        // one it becomes visible and forwards clicks.
        if (callback != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(callback);
        } else {
            btn.setVisibility(View.GONE);
        }
        // The retry label is applied in both branches, including when the button is gone.
        btn.setText(R.string.sp_retry);
        return loadingScreenView;
    }
}
