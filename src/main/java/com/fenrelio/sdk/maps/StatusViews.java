/*
 * Keeps a container of status icons in step with operation status strings. setStatus adds one icon
 * per known status and tags each icon with its drawable id; hasStatusView and removeStatusView use
 * that tag to find the icon again. The normal status, and clearStatusViews, empty and hide the
 * container. removeStatusView hides it once no icons remain.
 */
package com.fenrelio.sdk.maps;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenrelio.sdk.R;

class StatusViews {

    /**
     * A status whose icon is already present changes nothing. An unrecognised status makes the
     * container visible without adding an icon, since hasStatusView returns false for it.
     */
    static void setStatus(final ViewGroup statusContainer, final String status) {

        if (status == "com.fenrelio.sdk.OPERATION_STATUS_NORMAL") {
            statusContainer.setVisibility(View.GONE);
            statusContainer.removeAllViews();
        } else if (!hasStatusView(statusContainer, status)) {

            statusContainer.setVisibility(View.VISIBLE);

            if (status == "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION") {
                // The tag stores the drawable id, which is the only key the lookup methods use to
                // recognise this icon. They cast every child to ImageView and its tag to int, so
                // each child must be an ImageView with an Integer tag.
                @SuppressLint("InflateParams") ImageView newRouteView = (ImageView) View.inflate(statusContainer.getContext(), R.layout.sp_operation_status, null);
                newRouteView.setImageResource(R.drawable.ic_sp_satellite);
                newRouteView.setTag(R.drawable.ic_sp_satellite);
                statusContainer.addView(newRouteView);
            } else if (status == "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION") {
                @SuppressLint("InflateParams") ImageView newRouteView = (ImageView) View.inflate(statusContainer.getContext(), R.layout.sp_operation_status, null);
                newRouteView.setImageResource(R.drawable.ic_bluetooth_off);
                newRouteView.setTag(R.drawable.ic_bluetooth_off);
                statusContainer.addView(newRouteView);
            } else if (status == "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING") {
                @SuppressLint("InflateParams") ImageView newRouteView = (ImageView) View.inflate(statusContainer.getContext(), R.layout.sp_operation_status, null);
                newRouteView.setImageResource(R.drawable.ic_sp_download);
                newRouteView.setTag(R.drawable.ic_sp_download);
                statusContainer.addView(newRouteView);
            }
        }
    }

    /**
     * Scans every child and pairs each of the three statuses with exactly one drawable id; any
     * other status never matches.
     */
    private static boolean hasStatusView(final ViewGroup statusContainer, final String status) {

        for (int i = 0; i < statusContainer.getChildCount(); i++) {
            ImageView v = (ImageView) statusContainer.getChildAt(i);

            int drawable = (int) v.getTag();

            if (status == "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION" && drawable == R.drawable.ic_sp_satellite) {
                return true;
            }

            if (status == "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING" && drawable == R.drawable.ic_sp_download) {
                return true;
            }

            if (status == "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION" && drawable == R.drawable.ic_bluetooth_off) {
                return true;
            }
        }

        return false;
    }

    static void removeStatusView(final ViewGroup statusContainer, final String status) {

        // Removes at most the first matching icon, stopping right after removeView so the shifted
        // child indexes are not walked further.
        for (int i = 0; i < statusContainer.getChildCount(); i++) {
            ImageView v = (ImageView) statusContainer.getChildAt(i);

            int drawable = (int) v.getTag();

            if (status == "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION" && drawable == R.drawable.ic_sp_satellite) {
                statusContainer.removeView(v);
                break;
            }

            if (status == "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING" && drawable == R.drawable.ic_sp_download) {
                statusContainer.removeView(v);
                break;
            }

            if (status == "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION" && drawable == R.drawable.ic_bluetooth_off) {
                statusContainer.removeView(v);
                break;
            }
        }

        // Runs even when nothing was removed, so an already empty container is hidden as well.
        if (statusContainer.getChildCount() == 0) {
            statusContainer.setVisibility(View.GONE);
        }
    }

    static void clearStatusViews(ViewGroup statusContainer) {
        // Removes the icons before hiding, leaving an empty hidden container, the same end state
        // as setStatus with the normal status.
        statusContainer.removeAllViews();
        statusContainer.setVisibility(View.GONE);
    }
}
