/*
 * Builds the bottom sheet shown during navigation and keeps it in step with navigation events. The
 * constructor inflates the layout, caches the step badge views, fills them from the initial
 * options, wires the cancel button and the step list adapter, sets the peek height, and turns off
 * the map view's settings button. Each later update casts the options, lets
 * updateCurrentStepInstructions refresh the badge or show the arrival state and make a spoken
 * announcement, and then refreshes the step list. Both cancel and back stop navigation and turn
 * the settings button back on.
 */
package com.fenrelio.sdk.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.directions.DirectionsResponse;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.directions.RouteTrackerProgress;
import com.fenrelio.sdk.maps.defaults.DirectionsAdapter;
import com.fenrelio.sdk.maps.defaults.DirectionsAssetHelper;

/**
 * Bottom sheet used during navigation that shows route steps and progress.
 */

public class NavigationBottomSheet extends BottomSheet {

    private final NavigationBottomSheetOptions opts;
    private final DirectionsAdapter adapter;

    /**
     * The whole inflated view group; it is used only as the view that speaks accessibility
     * announcements.
     */
    private final View accessibilityAnnouncementView;

    private final ImageView image;
    private final TextView distanceToNextStep;
    private final TextView stepInfoFirstPart;
    private final TextView stepInfoSecondPart;
    private final TextView totalDistanceEstimation;
    private final TextView totalTimeEstimation;

    public NavigationBottomSheet(Context context, BottomSheetOptions options) {
        super(context, options);
        this.opts = (NavigationBottomSheetOptions) options;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.sp_bottom_sheet_navigation, null, false);

        this.image = viewGroup.findViewById(R.id.step_badge_image);
        this.distanceToNextStep = viewGroup.findViewById(R.id.step_badge_distance_to_next_step);
        this.stepInfoFirstPart = viewGroup.findViewById(R.id.step_badge_directions_first_part);
        this.stepInfoSecondPart = viewGroup.findViewById(R.id.step_badge_directions_second_part);
        this.totalDistanceEstimation = viewGroup.findViewById(R.id.step_badge_total_distance_estimation);
        this.totalTimeEstimation = viewGroup.findViewById(R.id.step_badge_total_time_estimation);

        this.accessibilityAnnouncementView = viewGroup;

        // The badge icon and texts are filled at once from the initial options, before any update
        // arrives.
        updateTexts(context, opts);

        ImageButton buttonCancelDirections = viewGroup.findViewById(R.id.cancel_directions_button);
        buttonCancelDirections.setOnClickListener(v -> doBackPressed());

        this.adapter = new DirectionsAdapter(context);
        // Tapping a row in the list zooms the map held by these options to that step.
        adapter.setOnRouteStepSelectedListener(routeStep -> MapUtils.zoomToRouteStep(opts.getMap(), routeStep));
        RecyclerView directionsRecyclerView = viewGroup.findViewById(R.id.directions_recycler_view);

        directionsRecyclerView.setAdapter(adapter);
        directionsRecyclerView.setLayoutManager(new LinearLayoutManager(directionsRecyclerView.getContext()));

        // getSteps() must not be null here. The list is filled only when there are steps and a
        // current step; otherwise the adapter stays empty until the first update.
        if (!opts.getSteps().isEmpty() && opts.getCurrentStep() != null) {
            updateList(opts);
        }

        View viewBottomSheet = viewGroup.findViewById(R.id.sp_bottom_sheet_navigation_content);
        // The peek height comes from the inner content view, not from the outer group.
        measureViewAndSetPeek(viewBottomSheet);

        setView(viewGroup);

        // The settings button stays off while this sheet is shown; doBackPressed turns it back on.
        if (options.getMapView() != null) {
            options.getMapView().setSettingsButtonEnabled(false);
        }
    }

    /**
     * Makes a spoken announcement only when the composed distance text equals exactly "0 m", so
     * any other format the composer uses for a zero distance never triggers it. The announcement
     * holds only the next-action instructions, built with null progress.
     */
    private void announceForAccessibilityProgress(Context context, NavigationBottomSheetOptions opts) {
        DirectionsResponse directions = opts.getDirections();
        RouteStep step = opts.getCurrentStep();
        RouteTrackerProgress progress = opts.getProgress();

        StringBuilder sb = new StringBuilder();

        // This method is called for every progress update, but the announcement
        // is made only when the distance to the next step reaches 0 meters
        if (DirectionsAssetHelper.getComposer().getDistanceToNextStep(context, directions, step, progress).compareTo("0 m") == 0) {
            sb.append(DirectionsAssetHelper.getComposer().getNextActionInstructions(context, directions, step, null));

            accessibilityAnnouncementView.announceForAccessibility(sb.toString());
        }
    }

    /**
     * Does nothing when the options carry no map view.
     */
    private void doBackPressed() {
        if (opts.getMapView() != null) {
            opts.getMapView().stopNavigation();
            opts.getMapView().setSettingsButtonEnabled(true);
        }
    }

    /**
     * Speaks the current and next instructions joined by one space. Both are composed with null
     * progress, so the text does not depend on the user's position.
     */
    private void announceForAccessibilityRouteStep(Context context, NavigationBottomSheetOptions opts) {
        DirectionsResponse directions = opts.getDirections();
        RouteStep step = opts.getCurrentStep();
        String announcement = DirectionsAssetHelper.getComposer().getCurrentActionInstructions(context, directions, step, null) + " "
                + DirectionsAssetHelper.getComposer().getNextActionInstructions(context, directions, step, null);
        accessibilityAnnouncementView.announceForAccessibility(announcement);
    }

    /**
     * Shows the arrival state: the destination icon and message, with the other four text views
     * cleared.
     */
    private void onDestinationReached(Context context) {
        NavigationBottomSheet.setImage(image, DirectionsAssetHelper.getIconChooser().getDestinationReachedDrawableRes());
        stepInfoFirstPart.setText(DirectionsAssetHelper.getComposer().getDestinationReachedMessage(context));
        stepInfoSecondPart.setText("");
        distanceToNextStep.setText("");
        totalDistanceEstimation.setText("");
        totalTimeEstimation.setText("");
    }

    /**
     * Cross-fades between icons and uses the view tag to remember the last drawable id. When a
     * different id is already tagged (tag 10, new id 20), the image fades out over 300 ms, is
     * swapped when the fade ends, and fades back in over 300 ms. With no tag (the first call) or
     * the same id, the image is set directly. The tag is updated at once, so a call made during
     * the animation compares against the new id.
     */
    private static void setImage(final android.widget.ImageView image, final int drawableResId) {
        Integer currentTag = (Integer) image.getTag();
        if (currentTag != null && currentTag != drawableResId) {
            image.setAlpha(1.0f);
            image.setVisibility(View.VISIBLE);
            image.animate()
                    .alpha(0)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            image.setImageResource(drawableResId);
                            // The listener is cleared on the fade-in because animate() hands back
                            // the same animator, and otherwise its end would run this swap again.
                            image.animate()
                                    .alpha(1)
                                    .setDuration(300)
                                    .setListener(null);
                        }
                    });
        } else {
            image.setImageResource(drawableResId);
        }
        image.setTag(drawableResId);
    }

    private void updateCurrentStepInstructions(Context context, NavigationBottomSheetOptions opts) {
        // NEW_DIRECTIONS, REROUTE_STARTED, REROUTE_ENDED and unknown codes fall to the default
        // case and leave the badge as it is, although update still refreshes the list.
        switch (opts.getEvent()) {
            case NavigationBottomSheetOptions.STEP_ENTERED:
                updateTexts(context, opts);
                announceForAccessibilityRouteStep(context, opts);
                break;
            case NavigationBottomSheetOptions.PROGRESS:
                updateTexts(context, opts);
                announceForAccessibilityProgress(context, opts);
                break;
            case NavigationBottomSheetOptions.DESTINATION_REACHED:
                this.onDestinationReached(context);
                accessibilityAnnouncementView.announceForAccessibility(context.getString(R.string.sp_destination_reached));
                break;
            default:
                // do nothing
        }
    }

    private void updateList(NavigationBottomSheetOptions opts) {
        // indexOf compares with equals and gives -1 when the current step is not in the list. With
        // 5 steps: index 4 (the last step) gives subList(4, 5), which is just that step; index 1
        // gives subList(2, 5), the steps after the current one; index -1 gives subList(0, 5), the
        // whole list.
        int currentIndex = opts.getSteps().indexOf(opts.getCurrentStep());
        // select steps from current step to last step
        if (currentIndex >= 0 && currentIndex >= opts.getSteps().size() - 1) {
            adapter.setSteps(
                    opts.getSteps()
                            .subList(currentIndex, opts.getSteps().size()));
        } else {
            adapter.setSteps(
                    opts.getSteps()
                            .subList(currentIndex + 1, opts.getSteps().size()));
        }
        // The progress is handed to the adapter before notifyDataSetChanged, so the redrawn rows
        // use it.
        adapter.setProgress(opts.getProgress());
        adapter.notifyDataSetChanged();
    }

    private void updateTexts(Context context, NavigationBottomSheetOptions opts) {
        DirectionsResponse directions = opts.getDirections();
        RouteStep step = opts.getCurrentStep();
        RouteTrackerProgress progress = opts.getProgress();

        // The icon goes through setImage, so a change of step cross-fades it.
        setImage(image, DirectionsAssetHelper.getIconChooser().getDrawable(context, opts.getCurrentStep()));

        distanceToNextStep.setText(DirectionsAssetHelper.getComposer().getDistanceToNextStep(context, directions, step, progress));
        stepInfoFirstPart.setText(DirectionsAssetHelper.getComposer().getCurrentActionInstructions(context, directions, step, progress));
        stepInfoSecondPart.setText(DirectionsAssetHelper.getComposer().getNextActionInstructions(context, directions, step, progress));
        totalDistanceEstimation.setText(DirectionsAssetHelper.getComposer().getTotalDistanceEstimation(context, directions, step, progress));
        totalTimeEstimation.setText(DirectionsAssetHelper.getComposer().getTotalTravelTimeEstimation(context, directions, step, progress));
    }

    @Override
    public boolean onBackPressed() {
        doBackPressed();
        // Returns true to mark the back press as handled.
        return true;
    }

    @Override
    public void update(Context context, BottomSheetOptions options) {
        // The options must be NavigationBottomSheetOptions, or the cast throws. The badge is
        // handled before the list.
        NavigationBottomSheetOptions opts = (NavigationBottomSheetOptions) options;
        updateCurrentStepInstructions(context, opts);
        updateList(opts);
    }
}
