/*
 * Drives a single bottom-sheet container through a behavior object: show() builds a sheet from
 * options (or updates an active navigation sheet in place), attachSheet() sets peek/anchor
 * heights, picks a starting state and inflates the content, and the behavior callback set in
 * initialize() fans state changes out to the sheet and to registered listeners. Every detach
 * schedules a delayed restore check on the shared Handler, which either shows pendingOptions or
 * broadcasts an attach event with type 0. initialize() must run before any other call, since
 * container, overlayView and behavior are only set there. State notifications that the behavior
 * would not fire are posted with a 100 ms delay, and only the latest one survives.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.maps.defaults.BottomSheetBehavior;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

final class BottomSheetController {

    private Context context;
    private ViewGroup container;
    private View overlayView;
    private BottomSheetBehavior behavior;
    private BottomSheet sheet;
    private int sheetType = 0;
    private int lastState;
    private boolean visible = false;

    /**
     * State listeners attached to this controller
     */
    private HashSet<BottomSheetStateListener> listeners = new HashSet<>();

    /**
     * Saved sheet states, at most one per class name (see saveState); restoreState reads them but
     * never removes them, so they last until clearSavedStates().
     */
    private List<Bundle> savedStates = new ArrayList<>();

    // Whether the peek height has been reset after the first drag of a search sheet
    private boolean peekUpdated = false;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so the controller must be
     * constructed on a thread that has one, normally the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Set when an InfoBottomSheet replaces a sheet that was last expanded; the content-height
     * switch is then deferred until the behavior reports the collapsed state.
     */
    private boolean pendingExpand = false;

    // Options shown when no sheet has been attached after a detach
    private BottomSheetOptions pendingOptions = null;

    // Current delayed notification
    private Runnable pendingRunnable = null;

    // Current delayed restore check
    private Runnable restoreRunnable = null;

    /**
     * Checks run in order and the first match wins; any other options class yields 7. The result
     * goes into sheetType, which canUpdateInPlace compares with 2 and broadcastEvent sends as
     * BOTTOMSHEET_TYPE.
     */
    private static int typeOf(BottomSheetOptions opts) {
        if (opts instanceof NavigationPreviewBottomSheetOptions) {
            return 1;
        } else if (opts instanceof NavigationBottomSheetOptions) {
            return 2;
        } else if (opts instanceof SearchBottomSheetOptions) {
            return 4;
        } else if (opts instanceof InfoBottomSheetOptions) {
            return 5;
        } else if (opts instanceof SettingsBottomSheetOptions) {
            return 6;
        }

        return 7;
    }

    /**
     * Showing only changes visibility; hiding also collapses first and, when a sheet is attached,
     * posts a delayed onHidden to listeners.
     */
    void setVisible(boolean visible) {
        if (visible) {

            container.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            this.visible = true;

        } else {
            // Cleared before collapsing so that a synchronous collapsed callback skips the
            // listener loop, which runs only while visible is true.
            this.visible = false;

            // Collapse before hiding
            collapseSheet();

            container.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);


            // The lambda reads listeners when it runs, 100 ms later, and any other
            // postNotification in that window replaces it.
            if (sheet != null) {
                postNotification(() -> {
                    for (BottomSheetStateListener listener : listeners) {
                        listener.onHidden();
                    }
                });
            }
        }
    }

    // Clean up the old BottomSheet instance, put the new one
    private void attachSheet(BottomSheet bottomSheet) {
        // A null sheet only logs; the container, heights and the sheet field are left untouched.
        if (bottomSheet != null) {

            container.removeAllViews();

            // Read on each attach, but only consulted for SearchBottomSheet instances; any value
            // other than "collapsed" or "expanded" means half expanded.
            String defaultState = SdkConfig.getDefault().getInitialSearchBottomSheetState();

            // 3 = expanded
            if (bottomSheet instanceof InfoBottomSheet && lastState == 3) {
                // lastState keeps the last state recorded while a sheet was attached, so this
                // looks at the previous sheet's state.
                pendingExpand = true;
            }

            sheet = bottomSheet;

            // Half-expandable sheets use the half-expanded height as peek, except a search sheet
            // configured to start collapsed, which uses its own peek; the anchor is always the
            // half-expanded height.
            if (sheet.hasHalfExpandedState()) {
                if (bottomSheet instanceof SearchBottomSheet && defaultState.equals("collapsed")) {
                    behavior.setPeekHeight(sheet.getPeek());
                } else {
                    behavior.setPeekHeight(sheet.getHalfExpandedHeight());
                }

                behavior.setAnchorHeight(sheet.getHalfExpandedHeight());
            } else {
                behavior.setPeekHeight(sheet.getPeek());
            }

            // While pendingExpand is set, the height mode stays as it was until the collapsed
            // callback runs updateContentHeight.
            if (!pendingExpand) {
                updateContentHeight();
            }

            // Only SearchBottomSheet gets an explicit starting state among half-expandable sheets;
            // other half-expandable sheets keep whatever state the behavior is in, while all other
            // sheets are collapsed.
            if (sheet.hasHalfExpandedState()) {

                if (bottomSheet instanceof SearchBottomSheet) {
                    if (defaultState.equals("collapsed")) {
                        collapseSheet();
                    } else if (defaultState.equals("expanded")) {
                        expandSheet();
                        postExpandedNotification();
                    } else {
                        halfExpandSheet();
                        postHalfExpandedNotification();
                    }
                }
            } else {
                collapseSheet();
            }

            // Content is added after the state change; setContent makes the container visible
            // again if it was hidden, or hides it when the view is null.
            setContent(bottomSheet.getView());
            // Runs after the view is in place, handing the sheet its matching saved Bundle if one
            // exists.
            restoreState(sheet);

            for (BottomSheetStateListener listener : listeners) {
                listener.onAttach(sheet);
            }

            // Sent with the type stored before this call, so show() and attach() both set
            // sheetType first.
            broadcastEvent(sheetType, "com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED", sheet.getPayload());

        } else {
            Monitor.e("Invalid BottomSheet!");
        }
    }

    void show(BottomSheetOptions options) {
        // Re-arms the one-time peek reset that the first drag of a search sheet performs.
        peekUpdated = false;

        // Options without a callback get one that routes the sheet's requests back into this
        // controller.
        if (options.getCallback() == null) {
            options.withCallback(createCallback());
        }

        // Normally true: the current sheet is dismissed with its state collapsed and a new one is
        // built; the false case updates the existing navigation sheet without rebuilding.
        if (canUpdateInPlace(options)) {
            // Detaching here schedules the restore check, but attachSheet sets the sheet field
            // before it runs, so the check sees a sheet and does nothing.
            dismiss(true);

            sheetType = typeOf(options);
            BottomSheet b = BottomSheetProvider.build(context, options);

            attachSheet(b);
        } else {
            // Updating in place needs a live sheet; without one the options are only logged.
            if (sheet != null) {
                sheet.update(context, options);
            } else {
                Monitor.e("Cannot update invalid BottomSheet: " + options);
            }
        }
    }

    /**
     * Must be called once before any other method; the controller takes the parent's context and
     * wraps the parent in the behavior.
     */
    void initialize(ViewGroup parent, final View overlay) {
        context = parent.getContext();
        container = parent;
        overlayView = overlay;

        behavior = BottomSheetBehavior.from(parent);

        // Behavior state changes reach the sheet first and listeners second; lastState is only
        // recorded while a sheet is attached.
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // 4 = collapsed, 3 = expanded, 6 = half expanded, 1 = dragging
                if (newState == 4) {
                    // Collapsed is the one state whose listener loop depends on visible, so
                    // collapsing during hide does not reach listeners synchronously.
                    if (sheet != null) {
                        sheet.onCollapsed();

                        // Completes the deferred height switch from attachSheet: e.g. last state
                        // 3, an InfoBottomSheet attaches, and only after this collapse does the
                        // container switch to wrap-content.
                        if (pendingExpand) {
                            updateContentHeight();
                            pendingExpand = false;
                        }

                        if (visible) {
                            for (BottomSheetStateListener listener : listeners) {
                                listener.onCollapsed(sheet);
                            }
                        }

                        lastState = newState;
                    }
                } else if (newState == 3) {
                    if (sheet != null) {
                        sheet.onExpanded();
                        for (BottomSheetStateListener listener : listeners) {
                            listener.onExpanded(sheet);
                        }
                        lastState = newState;
                    }
                } else if (newState == 6) {
                    if (sheet != null) {
                        sheet.onHalfExpanded();
                        for (BottomSheetStateListener listener : listeners) {
                            listener.onHalfExpanded(sheet);
                        }
                        lastState = newState;
                    }
                } else if (newState == 1) {
                    // Drag events are forwarded only to search sheets.
                    if (sheet instanceof SearchBottomSheet) {
                        sheet.onDragged();
                        // attachSheet may have set the peek to the half-expanded height; the first
                        // drag puts it back to the sheet's own peek, and peekUpdated keeps this to
                        // once per show().
                        if (!peekUpdated) {

                            // Reset the peek height once on the first drag
                            behavior.setPeekHeight(sheet.getPeek());
                            peekUpdated = true;
                        }
                    }
                }

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The sheet gets the offset first; listeners then receive the current sheet
                // reference, which is null when nothing is attached.
                dispatchSlide(slideOffset);

                for (BottomSheetStateListener listener : listeners) {
                    listener.onSlide(sheet, slideOffset);
                }
            }
        });

        // Start hidden
        setVisible(false);
    }

    /**
     * When the behavior is already collapsed, the sheet is told directly and listeners are
     * notified through the delayed post rather than synchronously.
     */
    void collapseSheet() {
        if (behavior.getState() != 4) {
            behavior.setState(4);
        } else {
            // Behavior doesn't fire events if target state is same; notify manually
            if (sheet != null) {
                sheet.onCollapsed();
                postCollapsedNotification();
            }
        }
    }

    /**
     * Same pattern as collapseSheet for the expanded state.
     */
    private void expandSheet() {
        if (behavior.getState() != 3) {
            behavior.setState(3);
        } else {
            if (sheet != null) {
                sheet.onExpanded();
                postExpandedNotification();
            }
        }
    }

    /**
     * Same pattern as collapseSheet for the half-expanded state.
     */
    private void halfExpandSheet() {
        if (behavior.getState() != 6) {
            behavior.setState(6);
        } else {
            if (sheet != null) {
                sheet.onHalfExpanded();
                postHalfExpandedNotification();
            }
        }
    }

    /**
     * Reached through the callback's updatePeek(); only search sheets also refresh the anchor
     * height.
     */
    private void updatePeekHeight() {
        if (sheet != null) {
            behavior.setPeekHeight(sheet.getPeek());
            if (sheet instanceof SearchBottomSheet) {
                behavior.setAnchorHeight(sheet.getHalfExpandedHeight());
            }
        }
    }

    // Forwards collapse preparation to the current sheet
    void prepareCollapse() {
        if (sheet != null) {
            sheet.prepareCollapse();
        }
    }

    /**
     * No-op when no sheet is attached.
     */
    void refreshSheet() {
        if (sheet != null) {
            sheet.refresh();
        }
    }

    /**
     * Reports only the half-expanded height (state 6, half-expandable sheet) or the peek (state
     * 4); e.g. expanded, dragging, or state 6 on a sheet without a half state all return 0.
     */
    int getVisibleHeight() {

        int currentState = behavior.getState();

        if (sheet != null && sheet.hasHalfExpandedState() && currentState == 6) {
            return sheet.getHalfExpandedHeight();
        } else if (currentState == 4 && sheet != null) {
            return sheet.getPeek();
        }

        return 0;
    }

    // An adapter that forwards sheet requests to this controller
    BottomSheetOptions.BottomSheetCallback createCallback() {
        // Each method only delegates; detach() is dismiss(true), so a sheet asking to detach is
        // collapsed, hidden and then triggers the restore check.
        return new BottomSheetOptions.BottomSheetCallback() {
            @Override
            public void collapse() {
                collapseSheet();
            }

            @Override
            public void updatePeek() {
                updatePeekHeight();
            }

            @Override
            public void halfExpand() {
                halfExpandSheet();
            }

            @Override
            public void expand() {
                expandSheet();
            }

            @Override
            public void saveInstanceState(Bundle instanceState) {
                saveState(instanceState);
            }

            @Override
            public void slide(float slideOffset) {
                dispatchSlide(slideOffset);
            }

            @Override
            public void detach() {
                dismiss(true);
            }
        };

    }

    // Returns false when an active navigation sheet should be updated instead of replaced
    private boolean canUpdateInPlace(BottomSheetOptions options) {
        // Only navigation options arriving while a type-2 sheet is active keep the current sheet;
        // all other combinations rebuild.
        if (options instanceof NavigationBottomSheetOptions && sheetType == 2) {
            return false;
        }

        return true;
    }

    private void restoreState(BottomSheet newSheet) {
        // Matches on the new sheet's runtime class name; the first matching Bundle wins.
        for (Bundle options : savedStates) {
            String className = options.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");

            if (className != null && className.equals(newSheet.getClass().getName())) {

                // The state is kept for later restoration
                newSheet.restoreSavedState(options);
                break;
            }
        }
    }

    void clearSavedStates() {
        savedStates.clear();
    }

    void removeListener(BottomSheetStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null view empties the container and hides everything instead of adding a child.
     */
    private void setContent(View sheetView) {
        if (sheetView == null) {
            container.removeAllViews();
            setVisible(false);
        } else {
            if (!visible) {
                setVisible(true);
            }
            container.addView(sheetView);
        }
    }

    /**
     * Unlike show(), the caller supplies the sheet and its type; the sheet field is set before
     * attachSheet so the restore check scheduled by detachSheet finds it non-null.
     */
    void attach(BottomSheet bottomSheet, int type) {
        if (bottomSheet != null) {
            detachSheet();

            sheetType = type;
            sheet = bottomSheet;

            attachSheet(bottomSheet);
        }
    }

    private void dispatchSlide(float slideOffset) {
        if (sheet != null) {
            sheet.onSlide(slideOffset);
        }
    }

    // Stores the sheet's saved state, replacing an earlier one of the same class
    private void saveState(Bundle state) {
        // At most one Bundle per class name is kept, e.g. saving twice for the same class leaves
        // one entry, the latest.
        String className = state.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");

        // Removing inside the for-each is followed at once by break, so the iteration never
        // continues over the modified list.
        if (className != null) {
            for (Bundle savedState : savedStates) {
                String savedClassName = savedState.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");

                if (savedClassName != null && savedClassName.equals(className)) {
                    // Remove existing state for same instance
                    savedStates.remove(savedState);
                    break;
                }
            }
        } else {
            Monitor.e("BottomSheet saved state Bundle should have BottomSheet.BUNDLE_CLASS_NAME property: " + state);
        }

        // Appended even without a class name; such bundles never match in restoreState or here.
        savedStates.add(state);
    }

    /**
     * The field is cleared before the old sheet's detach hooks run, so code they trigger sees no
     * current sheet.
     */
    private void detachSheet() {
        BottomSheet old = sheet;
        sheet = null;

        if (old != null) {
            old.onDetach();

            if (old.getOnDetachCallback() != null) {
                old.getOnDetachCallback().onDetached();
            }
        }

        // Scheduled on every detach, even when there was no sheet to remove.
        scheduleRestore();
    }

    /**
     * Search sheets fill the parent and do not fit to contents; every other sheet wraps its
     * content.
     */
    private void updateContentHeight() {
        if (sheet instanceof SearchBottomSheet) {
            useMatchParentHeight();
        } else {
            useWrapContentHeight();
        }
    }

    /**
     * Mutates the container's existing LayoutParams in place and asks for a new layout pass.
     */
    private void useMatchParentHeight() {
        behavior.setFitToContents(false);
        container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        container.requestLayout();
    }

    private void useWrapContentHeight() {
        behavior.setFitToContents(true);
        container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.requestLayout();
    }

    /**
     * removeState only decides whether the sheet is collapsed first; hiding and detaching always
     * happen.
     */
    void dismiss(boolean removeState) {
        BottomSheet old = sheet;

        // For a search sheet the peek becomes the half-expanded height before the collapse that
        // follows.
        if (old instanceof SearchBottomSheet) {
            behavior.setPeekHeight(old.getHalfExpandedHeight());
        }

        if (removeState) {
            collapseSheet();
        }

        // Hiding collapses again and posts onHidden while the sheet is still attached; detachSheet
        // then clears it.
        setVisible(false);
        detachSheet();
    }

    /**
     * The sheet type is always sent; the payload extra is added only when non-null.
     */
    private void broadcastEvent(int bottomSheetType, String widgetEvent, Parcelable params) {

        Intent intent = new Intent(widgetEvent);
        intent.putExtra("com.fenrelio.sdk.BOTTOMSHEET_TYPE", bottomSheetType);

        if (params != null) {
            intent.putExtra("com.fenrelio.sdk.BOTTOMSHEET_PAYLOAD", params);
        }

        // LocalBroadcastManager delivers only to receivers registered in the same process.
        LocalBroadcastManager.getInstance(container.getContext()).sendBroadcast(intent);
    }

    // After a detach, shows the pending options or reports that no sheet is attached
    private void scheduleRestore() {
        // Drops an earlier pending restore check.
        if (restoreRunnable != null) {
            handler.removeCallbacks(restoreRunnable);
        }

        // The check runs 100 ms later and acts only if no sheet was attached in the meantime.
        restoreRunnable = () -> {

            // If instance is still null, nothing was shown
            if (sheet == null) {

                if (pendingOptions != null) {
                    show(pendingOptions);
                } else {
                    broadcastEvent(0, "com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED", null);
                }
            }
        };
        // A later detach within 100 ms cancels this check and posts a fresh one, so only the last
        // detach's check runs.
        handler.postDelayed(restoreRunnable, 100);
    }

    /**
     * Kept after use; every later detach that leaves no sheet shows these options again until they
     * are replaced.
     */
    void setPendingOptions(BottomSheetOptions options) {
        pendingOptions = options;
    }

    void addListener(BottomSheetStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Used only when the behavior is already in the target state and so fires no callback.
     */
    private void postCollapsedNotification() {
        if (sheet != null) {
            postNotification(() -> {
                for (BottomSheetStateListener listener : listeners) {
                    listener.onCollapsed(sheet);
                }
            });
        }
    }

    private void postExpandedNotification() {
        if (sheet != null) {
            postNotification(() -> {
                for (BottomSheetStateListener listener : listeners) {
                    listener.onExpanded(sheet);
                }
            });
        }
    }

    private void postHalfExpandedNotification() {
        if (sheet != null) {
            postNotification(() -> {
                for (BottomSheetStateListener listener : listeners) {
                    listener.onHalfExpanded(sheet);
                }
            });
        }
    }

    /**
     * Post delayed notification, cancelling the previous one
     *
     * @param runnable notification to run
     */
    private void postNotification(Runnable runnable) {
        // Cancel earlier
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        // The field holds the latest runnable so the next call can cancel it; e.g. posting
        // onHidden and then a collapsed notification 50 ms later leaves only the collapsed one to
        // run.
        pendingRunnable = runnable;

        // Only one notification is pending at a time. A newer one drops the older one.
        handler.postDelayed(pendingRunnable, 100);
    }

    // Lets the current sheet handle the back press
    boolean handleBackPressed() {
        // The sheet decides whether it consumed the press; without a sheet the press is not
        // consumed.
        if (sheet != null) {
            return sheet.onBackPressed();
        }

        return false;
    }
}
