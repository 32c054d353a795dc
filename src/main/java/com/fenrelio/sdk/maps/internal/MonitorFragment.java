/*
 * Shows the SDK log in a non-modal dialog pinned to the top of the screen, refreshing it once a
 * second and keeping it scrolled to the end. One self-reposting Runnable is built in onCreateView.
 * It reads the log tail through Monitor.getTail into a shared builder, sets the text, scrolls down
 * and posts itself again on the text view. onStart starts that loop when auto-scrolling is on and
 * onStop removes it, and the pause button toggles it in between. The other buttons close the
 * dialog, share every log file through a chooser, or confirm deletion of old log and location
 * sample files.
 */
package com.fenrelio.sdk.maps.internal;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Monitor that displays SDK log output.
 */
public final class MonitorFragment extends DialogFragment {

    /**
     * True while the one-second refresh loop should run. The pause button flips it, and onStart
     * reads it to decide whether to restart polling.
     */
    private boolean isAutoScrolling = true;
    private TextView textView;
    /**
     * Assigned at the end of onCreateView. onStart, onStop and the pause button all use it and
     * textView, so they rely on the view having been created first.
     */
    private Runnable updateRunnable;
    /**
     * The same builder is handed to Monitor.getTail on every refresh instead of a new one each
     * time.
     */
    private StringBuilder builder = new StringBuilder();

    public static MonitorFragment newInstance() {
        return new MonitorFragment();
    }

    private void shareFile() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        // The subject carries the current log file's path in the short form from
        // Utils.toShortPath.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share Fenrelio SDK Log(s) - " + Utils.toShortPath(Monitor.getCurrentSdkLogFile()));
        intent.putExtra(Intent.EXTRA_TEXT, "(Issue description here)");
        // Switching to ACTION_SEND_MULTIPLE lets the intent carry the list of stream URIs added
        // below; the type and extras set above are kept.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        // All SDK log files are attached; the stream extra has to be an ArrayList.
        ArrayList files = new ArrayList();
        File[] openFiles = Monitor.getAllSdkLogFiles(getActivity());
        for (File f : openFiles) {
            // Each file is exposed as a content URI under the authority read from resources.
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths.
            Uri uri = FileProvider.getUriForFile(getActivity(), getString(R.string.sp_fileprovider_authority), f);
            files.add(uri);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(intent, "Fenrelio SDK Log Sharing"));
    }

    private void showDeleteSdkLogFilesDialog() {
        // Only old files are listed, and only by name. The message opens with a note that current
        // files are kept.
        File[] files = Monitor.getOldSdkLogFiles(getActivity());
        File[] samples = Monitor.getOldLocationSamplesFiles(getActivity());
        StringBuffer buffer = new StringBuffer();
        buffer.append("Current file(s) won't be deleted.\n\n");
        for (File f : files) {
            buffer.append(f.getName());
            buffer.append("\n");
        }
        // The sample-file array may be null, and then only log file names are shown.
        if (samples != null) {
            for (File f : samples) {
                buffer.append(f.getName());
                buffer.append("\n");
            }
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Delete old SDK log and location sample files?")
                .setMessage(buffer.toString())
                .setCancelable(true)
                .setPositiveButton("Delete", (dialog, id) -> {
                    // The dialog closes first, and then the old log files and old sample files are
                    // deleted in that order, on the UI thread.
                    dialog.cancel();
                    Monitor.deleteOldSdkLogFiles(getActivity());
                    Monitor.deleteOldLocationSamplesFiles(getActivity());
                })
                .setNegativeButton(R.string.cancelText, (dialog, id) -> {
                    dialog.cancel();
                })
                .show();
    }

    private void updateText() {
        // The whole TextView content is replaced with the tail text each time rather than appended
        // to.
        String text = Monitor.getTail(builder);
        textView.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Steepath_Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base implementation's return value is discarded; the inflated layout is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_monitor, container, false);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.monitor_scrollview);
        textView = (TextView) view.findViewById(R.id.monitor_text);

        // Filled once right away so the text isn't empty during the first second before the loop
        // runs.
        updateText();
        // Posted so the scroll runs after the TextView has been laid out with the new text;
        // scrolling now would use the old content height.
        textView.post(() -> {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        });

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setImageResource(R.drawable.ic_close);
        closeButton.setOnClickListener(v -> getDialog().dismiss());

        ImageButton shareButton = (ImageButton) view.findViewById(R.id.share_button);
        shareButton.setImageResource(R.drawable.ic_share);
        shareButton.setOnClickListener(v -> shareFile());

        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
        deleteButton.setImageResource(R.drawable.ic_delete);
        deleteButton.setOnClickListener(v -> showDeleteSdkLogFilesDialog());

        ImageButton shareRefreshButton = (ImageButton) view.findViewById(R.id.refresh_button);
        // Starts with the pause icon because isAutoScrolling starts as true. The refresh icon
        // means polling is stopped.
        shareRefreshButton.setImageResource(R.drawable.ic_sp_pause);
        shareRefreshButton.setOnClickListener(v -> {
            if (isAutoScrolling) {
                textView.removeCallbacks(updateRunnable);
                shareRefreshButton.setImageResource(R.drawable.ic_refresh);
            } else {
                // Pending runs are removed first so that resuming never leaves two loops posted.
                // The next refresh comes 1000 ms later.
                textView.removeCallbacks(updateRunnable);
                textView.postDelayed(updateRunnable, 1000);
                shareRefreshButton.setImageResource(R.drawable.ic_sp_pause);
            }
            isAutoScrolling = !isAutoScrolling;
        });

        // The lambda reaches itself through the field, so each run schedules the next one. Only
        // removeCallbacks ends the loop.
        updateRunnable = () -> {
            updateText();
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            textView.postDelayed(updateRunnable, 1000);
        };
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is pinned to the top, full width, as tall as its content, with a transparent
        // background.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.TOP);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().setCancelable(true);
        // Back can cancel the dialog, but a touch outside it cannot.
        getDialog().setCanceledOnTouchOutside(false);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it, and
        // clearing FLAG_DIM_BEHIND leaves them undimmed, so the app stays usable while the log is
        // shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Started on every start unless paused, and removed in onStop, so the log is only polled
        // while the dialog is visible.
        if (isAutoScrolling) {
            textView.postDelayed(updateRunnable, 1000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops whenever the dialog is no longer visible, whether paused or not.
        textView.removeCallbacks(updateRunnable);
    }


}
