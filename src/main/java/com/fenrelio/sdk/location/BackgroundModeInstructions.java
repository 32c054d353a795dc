/*
 * Shows a dialog telling the user how to keep the app running in the background, with text picked
 * for the current phone. showInstructions loads a JSON array from a raw resource. In that load's
 * callback, showDialogForDevice asks DeviceName for the device's marketing name; in that callback,
 * findInstructionsFor picks the entry and buildDialog inflates and shows it.
 * shouldShowInstructions reads a stored flag under showInstructionsKey, and the dialog's checkbox
 * writes the same flag. Entries hold string resource names rather than numeric ids, and
 * ResourceMapper resolves them.
 */
package com.fenrelio.sdk.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.FenrelioPreferenceManager;
import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.utils.ResourceMapper;
import com.fenrelio.sdk.utils.internal.Monitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BackgroundModeInstructions {

    /**
     * Preference key shared by shouldShowInstructions, markInstructionsShown and the dialog
     * checkbox, so all three read or write the same stored flag.
     */
    private static String showInstructionsKey = "show-background-mode-instructions";

    static boolean shouldShowInstructions() {
        // Defaults to true when nothing has been stored yet, so the dialog is offered until
        // something writes false.
        return FenrelioPreferenceManager.getInstance().getPreference(showInstructionsKey, true);
    }

    static void markInstructionsShown() {
        FenrelioPreferenceManager.getInstance().writePreference(showInstructionsKey, true);
    }

    /**
     * Runs only after the instruction array has loaded. DeviceName resolves the name
     * asynchronously, and if it returns no info nothing is shown, even when force is set.
     */
    private static void showDialogForDevice(Context context, JSONArray array, boolean force) {
        DeviceName.with(context).request((info, error) -> {
            if (info != null) {
                // Build.MANUFACTURER is matched against "manufacturer" entries, and the resolved
                // marketing name against "device" entries.
                JSONObject instructions = findInstructionsFor(Build.MANUFACTURER,
                        info.getName(), array);
                if (instructions != null) {
                    try {
                        // Both keys must be present in the entry: a missing one throws
                        // JSONException, which is logged, and no dialog appears. The values are
                        // resource names looked up later in buildDialog.
                        String title = instructions.getString("titleResId");
                        String body = instructions.getString("bodyResId");
                        if (body != null) {
                            buildDialog(context, title, body);
                        }
                    } catch (JSONException e) {
                        Monitor.e(e);
                    }
                } else {
                    // With no matching entry, the dialog appears only when force is set, and then
                    // uses the default resource names.
                    if (force) {
                        buildDialog(context, "sp_background_mode_subtitle_default",
                                "sp_background_mode_instructions_body_default");
                    }
                }

            }
        });
    }

    /**
     * Returns true as soon as loading has started, not once a dialog is shown; the dialog appears
     * later from the callbacks. A non-Activity context is refused because an AlertDialog needs an
     * activity window.
     */
    static boolean showInstructions(Context context, boolean force) {
        if (context instanceof Activity) {
            FileReader.asJSONArray(context, R.raw.background_mode_instructions,
                    new FileReader.Callback<JSONArray>() {
                        @Override
                        public void onResult(JSONArray array) {
                            showDialogForDevice(context, array, force);
                        }
                        @Override
                        public void onError(Exception e) {

                        }
                    });
            return true;
        } else {
            Monitor.e("Cannot show AlertDialog from Context: " + context);
            return false;
        }
    }

    /**
     * Matching is exact and case-sensitive (compareTo == 0). An entry whose manufacturer matches
     * counts only as a manufacturer match, even if it also has a device field, and a later match
     * of the same kind replaces an earlier one. A device match beats a manufacturer match: for
     * manufacturer "X", device "Y" and entries {manufacturer:"X"} and {device:"Y"}, the device
     * entry is returned. A null argument makes compareTo throw NullPointerException, which is
     * logged, and that entry is skipped.
     */
    private static JSONObject findInstructionsFor(String manufacturer, String device,
                                                 JSONArray instructions) {
        JSONObject forManufacturer = null;
        JSONObject forDevice = null;

        for (int i = 0; i < instructions.length(); i++) {
            try {
                JSONObject instruction = instructions.getJSONObject(i);
                if (instruction.has("manufacturer")
                        && instruction.getString("manufacturer").compareTo(manufacturer) == 0) {
                        forManufacturer = instruction;
                } else if (instruction.has("device")
                        && instruction.getString("device").compareTo(device) == 0) {
                    forDevice = instruction;
                }
            } catch (JSONException | NullPointerException e) {
                Monitor.e(e);
            }
        }

        if (forDevice != null) {
            return forDevice;
        }

        if (forManufacturer != null) {
            return forManufacturer;
        }
        return null;
    }

    /**
     * The entry's title resource becomes the dialog's message text, shown under the fixed title
     * string and above the inflated view; the body resource fills the instructions TextView.
     */
    private static void buildDialog(Context context, String title, String body) {
        // Inflated without a parent; AlertDialog.Builder.setView attaches it later.
        View dialogContent = LayoutInflater.from(context).inflate(R.layout.sp_dialog_background_mode_instructions, null, false);
        // set text
        TextView instructions = dialogContent.findViewById(R.id.instructions);
        instructions.setText(ResourceMapper.getString(context, body));
        // show/hide more details button + text
        View moreText = dialogContent.findViewById(R.id.more_text);
        TextView moreButton = dialogContent.findViewById(R.id.more_button);
        moreButton.setOnClickListener(view -> {
            // isShown is true only while this view and all its ancestors are visible, so it
            // reflects the expanded state that this listener flips each time.
            if (moreText.isShown()) {
                moreText.setVisibility(View.GONE);
                moreButton.setText(R.string.sp_show_more);
                moreText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            } else {
                moreText.setVisibility(View.VISIBLE);
                moreButton.setText(R.string.sp_show_less);
                moreText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            }
        });
        // setup device settings button
        final Button button = dialogContent.findViewById(R.id.settings_button);
        button.setOnClickListener(view -> {
            Intent settings = new Intent(Settings.ACTION_SETTINGS);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogContent.getContext().startActivity(settings);
        });
        // checkbox to prevent showing this dialog in the future
        CheckBox checkbox = dialogContent.findViewById(R.id.do_not_show_again);
        // Checking the box stores false, so shouldShowInstructions then returns false; unchecking
        // stores true again.
        checkbox.setOnCheckedChangeListener((compoundButton, checked) ->
                FenrelioPreferenceManager.getInstance().writePreference(
                        showInstructionsKey, !checked));
        // build and show dialog
        new AlertDialog.Builder(context)
                .setView(dialogContent)
                .setTitle(R.string.sp_background_mode_title)
                .setMessage(ResourceMapper.getString(context, title))
                .setCancelable(true)
                .create()
                .show();
    }
}
