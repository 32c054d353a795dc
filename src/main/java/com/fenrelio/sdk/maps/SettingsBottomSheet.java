/*
 * Builds the settings bottom sheet: two switches backed by stored preferences, attribution links,
 * and optional extra links from the SDK configuration. Switch changes are written straight to the
 * preference store; turning diagnostics on starts the telemetry service after five seconds, while
 * turning it off cancels that start and stops the service. The sheet disables the map view's
 * settings button while open, and the close buttons and back press re-enable it and detach the
 * sheet through the options' callback. Its peek height comes either from measuring the whole view
 * or, when settings are shown, from the laid-out height of the peek view.
 */
package com.fenrelio.sdk.maps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SdkNotStartedException;
import com.fenrelio.sdk.common.FenrelioPreferenceManager;
import com.fenrelio.sdk.telemetry.TelemetryConfig;
import com.fenrelio.sdk.telemetry.TelemetryService;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SettingsBottomSheet extends BottomSheet implements SettingsItemView.OnSwitchValueChangedListener, View.OnClickListener {
    private final Context context;
    private final SettingsBottomSheetOptions options;
    private Handler telemetryHandler;

    public SettingsBottomSheet(Context context, BottomSheetOptions options) {
        super(context, options);

        this.context = context;
        // The cast requires the options passed in to be SettingsBottomSheetOptions.
        this.options = (SettingsBottomSheetOptions) options;

        View sheetView = View.inflate(context, R.layout.sp_bottomsheet_settings, null);
        setOnDetachCallback(this.options.getOnDetachCallback());
        ImageView close = sheetView.findViewById(R.id.close_button);
        close.setOnClickListener(view -> {

            if (this.options.getMapView() != null) {
                this.options.getMapView().setSettingsButtonEnabled(true);
            }

            this.options.getCallback().detach();
        });

        SettingsItemView accessibleNavigation = sheetView.findViewById(R.id.accessible_navigation);
        SettingsItemView diagnosticsTransmission = sheetView.findViewById(R.id.diagnostics);

        // Accessibility defaults to off and diagnostics to on when no value is stored yet.
        accessibleNavigation.setCheckedState(FenrelioPreferenceManager.getInstance().getPreference("sp_preferences_accessibility", false));
        diagnosticsTransmission.setCheckedState(FenrelioPreferenceManager.getInstance().getPreference("sp_preferences_diagnostics", true));

        accessibleNavigation.setOnSwitchValueChangedListener(this);
        diagnosticsTransmission.setOnSwitchValueChangedListener(this);

        // A callback is required: without one the constructor throws IllegalStateException after
        // the close button is wired.
        if (this.options.getCallback() != null) {
            TextView fenrelio = sheetView.findViewById(R.id.attr_fenrelio);
            TextView openStreetMap = sheetView.findViewById(R.id.attr_openstreet_map);
            TextView licenses = sheetView.findViewById(R.id.attr_open_source_licenses);
            fenrelio.setOnClickListener(this);
            openStreetMap.setOnClickListener(this);
            licenses.setOnClickListener(this);

            HashMap<String, List<String>> links = SdkConfig.getDefault().getExternalLinks();
            // The extra links section is shown only when the SDK config lists at least one link.
            if (links.size() != 0) {
                addExternalLinks(sheetView, links);
            }

            final View peekView = sheetView.findViewById(R.id.settings_peek);

            // If either the options or the SDK config turns settings off, the peek view is hidden
            // and a separate close button is shown for the attributions.
            if (!this.options.isSettingsEnabled() || !SdkConfig.getDefault().isSettingsEnabled()) {
                peekView.setVisibility(View.GONE);
                ImageView closeAttributions = sheetView.findViewById(R.id.close_attributions);
                closeAttributions.setVisibility(View.VISIBLE);
                closeAttributions.setOnClickListener(view -> {

                    if (this.options.getMapView() != null) {
                        this.options.getMapView().setSettingsButtonEnabled(true);
                    }

                    this.options.getCallback().detach();
                });

                measureViewAndSetPeek(sheetView);
            } else {
                // The peek height is known only after layout, so it is read in a global layout
                // callback that removes itself and therefore runs once.
                peekView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Peek height follows the laid-out height of the peek view
                        int height = peekView.getHeight();

                        setPeek(height);
                        SettingsBottomSheet.this.options.getCallback().updatePeek();

                        peekView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        } else
            throw new IllegalStateException("View must not be null!");

        // The button stays disabled until a close button or a back press turns it back on.
        if (this.options.getMapView() != null)
            this.options.getMapView().setSettingsButtonEnabled(false);

        setView(sheetView);
    }

    private void startTelemetryDelayed() {
        // One handler is kept so that switching diagnostics off can cancel a start that is still
        // waiting.
        if (telemetryHandler == null)
            telemetryHandler = new Handler();
        telemetryHandler.postDelayed(
                () -> {
                    try {
                        // If the SDK has not been started, the failure is logged and telemetry
                        // stays off.
                        TelemetryService.getInstance().start(context.getApplicationContext(), TelemetryConfig.from(context, SdkConfig.getDefault()));
                    } catch (SdkNotStartedException e) {
                        Monitor.e(e);
                    }
                },
                5000
        );
    }

    @Override
    public boolean onBackPressed() {
        if (this.options.getMapView() != null)
            this.options.getMapView().setSettingsButtonEnabled(true);

        // Back always collapses and detaches the sheet and reports the press as handled.
        SettingsBottomSheet.this.options.getCallback().collapse();
        SettingsBottomSheet.this.options.getCallback().detach();

        return true;
    }

    @Override
    public void onClick(View view) {
        // Type 1 opens each attribution address with ACTION_VIEW.
        if (view.getId() == R.id.attr_fenrelio)
            openLink("https://vendor.example/", 1);
        else if (view.getId() == R.id.attr_openstreet_map)
            openLink("http://www.openstreetmap.org/copyright", 1);
        else if (view.getId() == R.id.attr_open_source_licenses)
            openLink("https://licenses.example/android/license/index.html", 1);
    }

    @Override
    public void onValueChanged(SettingsItemView view, boolean newValue) {
        if (view.getId() == R.id.accessible_navigation)
            FenrelioPreferenceManager.getInstance().writePreference("sp_preferences_accessibility", newValue);
        else if (view.getId() == R.id.diagnostics) {
            FenrelioPreferenceManager.getInstance().writePreference("sp_preferences_diagnostics", newValue);
            if (newValue)
                startTelemetryDelayed();
            else {
                if (telemetryHandler != null)
                    telemetryHandler.removeCallbacksAndMessages(null);
                TelemetryService.getInstance().stop();
            }
        }
    }

    private void addExternalLinks(View sheetView, HashMap<String, List<String>> otherLinks) {
        View cardViewOther = sheetView.findViewById(R.id.cardview_other);
        cardViewOther.setVisibility(View.VISIBLE);
        LinearLayout layout = cardViewOther.findViewById(R.id.layout_other);
        sheetView.findViewById(R.id.other_links_title).setVisibility(View.VISIBLE);

        // Each entry maps a title to a list whose first item is the address and second the link
        // type; HashMap iteration decides the order the links are shown in.
        for (Map.Entry<String, List<String>> entry : otherLinks.entrySet()) {
            String title = entry.getKey();
            List<String> value = entry.getValue();
            String externalLink = value.get(0);
            String linkType = value.get(1);

            TextView link;

            // The four-argument TextView constructor that applies a style resource exists only
            // from API 21, so older devices get an unstyled view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                link = new TextView(context, null, 0, R.style.Fenrelio_Style_AttributionLink_Text);
            else
                link = new TextView(context);

            link.setText(title);
            link.setClickable(true);
            link.setFocusable(true);
            layout.addView(link);

            link.setOnClickListener(v -> {
                int type;
                // web maps to 1, email to 2 and anything else to 0; only 2 changes how the link
                // opens.
                if (linkType.equals("web")) {
                    type = 1;
                } else if (linkType.equals("email")) {
                    type = 2;
                }
                else {
                    type = 0;
                }
                openLink(externalLink, type);
            });
        }
    }

    private void openLink(String url, int type) {
        try {
            Intent intent;
            // For type 2 the address is prefixed with mailto: and sent with ACTION_SENDTO so an
            // email app handles it; every other type opens with ACTION_VIEW.
            if (type == 2) {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + url));
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            // When no app can handle the intent, a long toast is shown instead.
            Toast.makeText(context, R.string.sp_error_no_browser, Toast.LENGTH_LONG).show();
        }
    }
}
