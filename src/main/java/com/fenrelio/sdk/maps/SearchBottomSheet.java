/*
 * Drives a search bottom sheet whose content follows its state. Collapsed or half expanded, it
 * shows a grid of the first quick-search items; expanded, it lists every item or a query's results
 * in one column. Typing starts a debounced repository search, and tapping a suggestion runs a tag
 * query or a live-asset lookup; both report back through onResult, which shows the results and
 * expands the sheet if needed. Sheet state is tracked from the expand, collapse and slide
 * callbacks, and actions that need an expanded sheet wait in pendingAction until onExpanded runs
 * them. A one-shot suppressTextWatcher flag lets code change the search text without the watcher
 * reacting.
 */
package com.fenrelio.sdk.maps;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.live.LiveAsset;
import com.fenrelio.sdk.live.LiveAssetCallback;
import com.fenrelio.sdk.live.LiveServices;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class SearchBottomSheet extends BottomSheet implements QueryCallback<Item> {

    /**
     * Shared by the search debounce and the keyboard delay, so removeCallbacksAndMessages(null) on
     * it cancels both kinds of pending work.
     */
    private final Handler handler = new Handler();
    private final BottomSheetOptions.BottomSheetCallback sheetCallback;
    private final View rootView;
    private final SearchResultsAdapter resultsAdapter;
    private final GridLayoutManager gridLayoutManager;
    private final RecyclerView resultsList;
    private final View peekView;
    private final EditText searchEditText;
    private final ImageView closeButton;
    private final LinearLayout searchPanel;
    private final View emptyView;
    private final View spinningWheel;
    private final TextView errorView;
    /**
     * Read from resources. It serves as the grid span and as the number of items shown while the
     * sheet is not expanded.
     */
    private final int quickSearchItemCount;
    /**
     * Top of the visible display frame, captured once in the constructor and used as the top
     * margin when expanded.
     */
    private final int statusBarOffset;
    private final SearchBottomSheetOptions options;
    /**
     * Starts as the list held by the options and is reassigned only in refresh.
     */
    private List<Item> items;

    private int halfExpandedHeight;
    /**
     * Null until the first sheet callback arrives.
     */
    private SheetState state;
    /**
     * Set when the user taps the search field and by onExpanded. It makes onExpanded raise the
     * keyboard, and it makes collapse and half expand clear the empty and error views.
     */
    private boolean searchPending = false;
    /**
     * True while query results rather than the item list are shown; onBackPressed uses it to
     * return to the full list.
     */
    private boolean showingResults = false;
    private boolean keyboardVisible = false;
    /**
     * One-shot flag: the next onTextChanged call clears it and returns without searching.
     */
    private boolean suppressTextWatcher = false;
    /**
     * False while the options supplied no items. In that case the search field ignores taps and
     * any drag collapses the sheet.
     */
    private boolean hasItems = false;
    /**
     * Work deferred until the sheet finishes expanding; onExpanded runs it once and clears it.
     */
    private Runnable pendingAction;
    private final Context context;

    private enum SheetState {
        COLLAPSED, HALF_EXPANDED, EXPANDED, DRAGGING
    }

    public SearchBottomSheet(Context context, BottomSheetOptions options) {
        super(context, options);
        this.context = context;
        // The cast requires options to be a SearchBottomSheetOptions; any other subclass throws
        // ClassCastException here.
        this.options = (SearchBottomSheetOptions) options;

        rootView = View.inflate(context, R.layout.sp_bottomsheet_search, null);

        final Repository repository = this.options.getRepository();

        searchPanel = rootView.findViewById(R.id.search_panel);

        searchEditText = rootView.findViewById(R.id.sp_search_edittext);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(final CharSequence searchTerm, int i, int i1, int i2) {
                if (suppressTextWatcher) {
                    suppressTextWatcher = false;
                    return;
                }
                // Each non-empty change cancels the previous pending search and schedules a new
                // one 300 ms later. Typing "caf" quickly therefore issues a single query, for
                // "caf".
                if (!searchTerm.toString().equals("")) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {

                        // Uses the repository captured at construction, and results come back
                        // through onResult.
                        if (repository != null) {
                            com.fenrelio.sdk.search.SearchQuery query =
                                    new com.fenrelio.sdk.search.SearchQuery(searchTerm.toString())
                                            .setSortByDistance(SearchBottomSheet.this.options.getSdkConfig().isSortSearchResultsByDistance())
                                            .setNonSearchableCssClasses(SearchBottomSheet.this.options.getSuggestionIds());

                            String locale = SearchBottomSheet.this.options.getPreferences().getLanguage();
                            resultsAdapter.setLanguage(locale);
                            query.setLocale(locale);
                            repository.query(query, SearchBottomSheet.this);
                        } else {
                            Monitor.e("Search database not set!");
                        }
                    }, 300);
                } else {
                    // Clearing the field by typing returns to the full list instead of searching.
                    hideEmptyAndError();
                    if (closeButton.getVisibility() == View.VISIBLE) {
                        closeButton.setVisibility(View.GONE);
                    }
                    showAllItems();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The flag does not suppress this callback, so the close button appears for any
                // non-empty text and is hidden only by explicit code paths.
                if (!editable.toString().equals("")) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEditText.setOnClickListener(view -> {
            if (hasItems) {
                onSearchFieldClicked();
            }
        });

        // TYPE_NULL keeps the soft keyboard from opening on focus; showKeyboard switches to a text
        // input type when typing is wanted.
        searchEditText.setInputType(InputType.TYPE_NULL);
        searchEditText.requestFocus();

        closeButton = rootView.findViewById(R.id.sp_search_close);
        closeButton.setOnClickListener(view -> {
            // Suppressing the watcher stops the empty text from running showAllItems, so the list
            // chosen below matches the current sheet state.
            suppressTextWatcher = true;
            searchEditText.setText("");
            closeButton.setVisibility(View.GONE);
            hideEmptyAndError();

            if (state != SheetState.EXPANDED) {
                showInitialItems();
            } else {
                showAllItems();
            }
        });

        quickSearchItemCount = context.getResources().getInteger(R.integer.nro_of_quick_search_items);
        items = this.options.getItems();

        emptyView = rootView.findViewById(R.id.sp_empty_view);
        spinningWheel = rootView.findViewById(R.id.sp_search_items_spinning_wheel);
        errorView = rootView.findViewById(R.id.sp_search_items_error_view);
        resultsList = rootView.findViewById(R.id.sp_search_items_list);
        gridLayoutManager = new GridLayoutManager(context, quickSearchItemCount);
        resultsList.setLayoutManager(gridLayoutManager);
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting a drag on the list hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });

        resultsAdapter = new SearchResultsAdapter();
        resultsList.setAdapter(resultsAdapter);
        // Starts in quick-search grid form, matching a sheet that is not expanded.
        resultsAdapter.setItems(getInitialItems(), true);
        resultsAdapter.setItemClickListener(this::onItemSelected);
        resultsAdapter.setLanguage(this.options.getPreferences().getLanguage());

        peekView = rootView.findViewById(R.id.sp_search_bottomsheet_peek);
        measureViewAndSetPeek(peekView);

        setView(rootView);

        // With no items, the half-expanded height is the peek view alone. Otherwise the whole root
        // view is measured without constraints.
        if (items.size() == 0) {
            hasItems = false;
            halfExpandedHeight = peekView.getMeasuredHeight();
        } else {
            hasItems = true;
            rootView.measure(
                    View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED
            );

            halfExpandedHeight = rootView.getMeasuredHeight();
        }

        sheetCallback = this.options.getCallback();

        // Every state change goes through this callback, so construction fails without one, after
        // the views are already inflated.
        if (sheetCallback == null) {
            throw new IllegalStateException("View must not be null!");
        }

        // getVisibleTop casts the context to Activity, so the sheet must be built with an Activity
        // context.
        statusBarOffset = getVisibleTop();
    }

    @Override
    public boolean hasHalfExpandedState() {
        return true;
    }

    @Override
    public void restoreSavedState(Bundle savedInstanceState) {
    }

    @Override
    public int getHalfExpandedHeight() {
        return halfExpandedHeight;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while expanded: it first leaves search results for the full list,
        // and otherwise half-expands the sheet. In other states it returns false so the caller
        // handles it.
        if (state == SheetState.EXPANDED) {
            if (showingResults) {
                hideEmptyAndError();
                showAllItems();
            } else {
                sheetCallback.halfExpand();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCollapsed() {
        // Collapsing resets to the quick-search grid and drops any query text and spinner.
        state = SheetState.COLLAPSED;
        spinningWheel.setVisibility(View.GONE);
        if (searchPending) {
            hideEmptyAndError();
        }
        searchPending = false;
        showInitialItems();
        clearSearchText();
    }

    @Override
    public void onDragged() {
        state = SheetState.DRAGGING;
        // A sheet without items cannot be dragged open; it is collapsed again at once.
        if (!hasItems) {
            sheetCallback.collapse();
        }
    }

    @Override
    public void onExpanded() {
        // Guarded so that repeated expand callbacks do not rerun the pending action or reset the
        // list.
        if (state != SheetState.EXPANDED) {
            state = SheetState.EXPANDED;
            updateTopMargin();
            if (searchPending) {
                showKeyboard();
            }

            // searchPending stays true after expansion, so a later collapse or half expand clears
            // the empty and error views.
            searchPending = true;
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            } else {
                showAllItems();
            }
        }
    }

    @Override
    public void onHalfExpanded() {
        state = SheetState.HALF_EXPANDED;
        if (searchPending) {
            hideEmptyAndError();
        }
        searchPending = false;
        showInitialItems();
        clearSearchText();
        spinningWheel.setVisibility(View.GONE);
    }

    @Override
    public void onSlide(float v) {
        // Every slide counts as a drag, so the state stays DRAGGING until the next settle
        // callback.
        onDragged();
        updateTopMargin();
        if (keyboardVisible) {
            hideKeyboard();
        }
    }

    @Override
    public void prepareCollapse() {
        hideKeyboard();
    }

    @Override
    public void refresh() {
        // if item count was 0 at initialization, then we need to update the views
        if (!hasItems && items.size() != 0) {
            items = options.getItems();
            if (state == SheetState.COLLAPSED || state == SheetState.DRAGGING) {
                showInitialItems();
            } else {
                showAllItems();
            }
            // Heights can be measured only after the new items are laid out. They are recomputed
            // in a global layout listener that removes itself after its first run.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            hasItems = true;
                            measureViewAndSetPeek(peekView);
                            rootView.measure(
                                    View.MeasureSpec.UNSPECIFIED,
                                    View.MeasureSpec.UNSPECIFIED
                            );

                            halfExpandedHeight = rootView.getMeasuredHeight();
                            sheetCallback.updatePeek();
                            // If configuration asks for an initially half-expanded sheet and it is
                            // still collapsed, it is half-expanded now that it has items.
                            if (state == SheetState.COLLAPSED && SdkConfig.getDefault().getInitialSearchBottomSheetState().equals("halfExpanded")) {
                                sheetCallback.halfExpand();
                            }
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
            );
            rootView.requestLayout();
        }
    }

    @Override
    public void update(Context context, BottomSheetOptions options) {
    }

    @Override
    public void onResult(Specification specification, List<Item> list) {
        spinningWheel.setVisibility(View.GONE);
        // A text search with an empty word and no results restores the full item list and returns
        // without expanding the sheet.
        if (specification instanceof com.fenrelio.sdk.search.SearchQuery) {
            com.fenrelio.sdk.search.SearchQuery query = (com.fenrelio.sdk.search.SearchQuery) specification;
            if (list.isEmpty() && query.getSearchWord().isEmpty()) {
                hideEmptyAndError();
                resultsAdapter.setItems(options.getItems(), false);
                return;
            }

            if (list.isEmpty() && !query.getSearchWord().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                hideEmptyAndError();
            }
        } else {
            // For a tag action, the title is placed in the field with the watcher suppressed so no
            // text search starts. The tag's JSON and the results then go to the optional
            // suggestion callback.
            if (specification instanceof com.fenrelio.sdk.search.TagAction) {

                com.fenrelio.sdk.search.TagAction tagAction = (com.fenrelio.sdk.search.TagAction) specification;
                this.suppressTextWatcher = true;
                this.searchEditText.setText(tagAction.getTitle());

                if (this.options.getSuggestionCallback() != null) {
                    try {
                        this.options.getSuggestionCallback().onSelected(tagAction.getJson(), list);
                    } catch (JSONException e) {
                        Monitor.e(e);
                    }
                }
            }

            if (list.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            } else {
                hideEmptyAndError();
            }
        }

        // Every other case ends here, showing the list and expanding the sheet when needed.
        showResults(list);
    }

    /**
     * Example: with a quick count of 4, ten items yield the first four as a subList view, and
     * three items yield all three.
     */
    private List<Item> getInitialItems() {
        int count = items.size();
        int quickCount = quickSearchItemCount;
        if (count >= quickCount) {
            return items.subList(0, quickCount);
        } else {
            return items.isEmpty() ? new ArrayList<>() : items;
        }
    }

    /**
     * Returns the top edge, in pixels, of the window's visible display frame.
     */
    private int getVisibleTop() {
        Rect r = new Rect();
        ((Activity) this.context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    }

    private void loadFreeRooms(com.fenrelio.sdk.search.TagAction tag) {
        LiveServices.getLive().fetchLiveAssets(new LiveAssetCallback() {
            @Override
            public void onAssetsFetched(List<LiveAsset> list) {
                List<String> categoryIds = new ArrayList<>();
                for (LiveAsset asset : list) {
                    // Only assets whose occupancy equals "free" contribute their parent ref, and
                    // those refs become the tag's categories. The tag query then reports to
                    // onResult.
                    if (asset.getOccupancy().compareTo("free") == 0) {
                        categoryIds.add(asset.getParentRef());
                    }
                }
                tag.setCategories(categoryIds.toArray(new String[0]));
                options.getRepository().query(tag, SearchBottomSheet.this);
            }

            @Override
            public void onError(String s) {
                // On failure the spinner stops and the live service's message is shown.
                spinningWheel.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(s);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            keyboardVisible = false;
            // TYPE_NULL plus clearing and re-requesting focus keeps the field focused without the
            // keyboard reopening.
            searchEditText.setInputType(InputType.TYPE_NULL);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            searchEditText.clearFocus();
            searchEditText.requestFocus();
        }
    }

    private boolean isTranslucentStatusBar() {
        int flags = ((Activity) context).getWindow().getAttributes().flags;
        // Checks whether the FLAG_TRANSLUCENT_STATUS bit is set in the window flags.
        return ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private boolean isStatusBarTransparent() {
        int color = ((Activity) context).getWindow().getStatusBarColor();
        return color == Color.TRANSPARENT;
    }

    private void onSearchFieldClicked() {
        searchPending = true;
        hideEmptyAndError();
        // When the sheet is not expanded, expansion comes first, and onExpanded raises the
        // keyboard because searchPending is now true.
        if (state != SheetState.EXPANDED) {
            expandSheet();
        } else {
            showKeyboard();
        }
    }

    private void showInitialItems() {
        showingResults = false;
        gridLayoutManager.setSpanCount(quickSearchItemCount);
        resultsAdapter.setItems(getInitialItems(), true);
    }

    private void showAllItems() {
        clearSearchText();
        showingResults = false;
        // A span count of 1 turns the grid into a single-column list.
        gridLayoutManager.setSpanCount(1);
        resultsAdapter.setItems(items, false);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            keyboardVisible = true;
            searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            imm.showSoftInput(searchEditText, 0);
            // After 10 ms the text is set again. Empty text is set with the watcher suppressed;
            // otherwise the same text is set, which runs onTextChanged and schedules a search for
            // it. The cursor is then moved to the end.
            handler.postDelayed(() -> {
                // if the current search text is empty,
                // suppress the changed text listener
                if (searchEditText.getText().toString().equals("")) {
                    suppressTextWatcher = true;
                    searchEditText.setText("");
                } else {
                    searchEditText.setText(searchEditText.getText());
                }
                searchEditText.setSelection(searchEditText.getText().toString().length());
                searchEditText.setCursorVisible(true);
                searchEditText.setTextIsSelectable(true);
            }, 10);
        }
    }

    private void updateTopMargin() {
        final boolean isTranslucentStatusBar = isTranslucentStatusBar();
        final boolean isStatusBarTransparent = isStatusBarTransparent();
        // The margin is adjusted only when the window lets content draw under the status bar.
        if (isTranslucentStatusBar || isStatusBarTransparent) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchPanel.getLayoutParams();
            int topMargin;

            if (state == SheetState.EXPANDED) {
                // top margin = device status bar height
                topMargin = statusBarOffset;
            } else {
                // Outside the expanded state, a margin that is already 0 is left alone, avoiding a
                // needless layout pass.
                if (layoutParams.topMargin == 0) {
                    return;
                }

                topMargin = 0;
            }
            // Enabling CHANGING animates the margin change; this relies on the panel having a
            // LayoutTransition.
            searchPanel.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            layoutParams.topMargin = topMargin;
            searchPanel.setLayoutParams(layoutParams);
        }
    }

    private void expandSheet() {
        sheetCallback.expand();
    }

    private void hideEmptyAndError() {
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * The bundle names this sheet class and stores the selected item's local ref under the given
     * key before the sheet callback saves it.
     */
    private void saveItemState(Item itemSelected, String key) {
        Bundle bundle = new Bundle();
        bundle.putString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME", SearchBottomSheet.class.getName());
        bundle.putString(key, itemSelected.getLocalRef());
        sheetCallback.saveInstanceState(bundle);
    }

    private void queryByTags(com.fenrelio.sdk.search.TagAction tag) {
        String locale = options.getPreferences().getLanguage();
        resultsAdapter.setLanguage(locale);
        tag.setLocale(locale);
        // If the sheet is not expanded, the query waits in pendingAction until onExpanded, so its
        // results arrive for an expanded sheet.
        if (state != SheetState.EXPANDED) {
            pendingAction = () -> options.getRepository().query(tag, SearchBottomSheet.this);
            expandSheet();
        } else {
            options.getRepository().query(tag, SearchBottomSheet.this);
        }
    }

    private void clearSearchText() {
        // Does nothing when the field is already empty.
        if (!searchEditText.getText().toString().isEmpty()) {
            suppressTextWatcher = true;
            searchEditText.setText("");
            if (closeButton.getVisibility() == View.VISIBLE) {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    private void showResults(List<Item> list) {
        // showingResults lets back return from these results to the full list.
        showingResults = true;
        if (state != SheetState.EXPANDED) {
            expandSheet();
        }
        gridLayoutManager.setSpanCount(1);
        resultsAdapter.setItems(list, false);
    }

    private void onItemSelected(Item itemSelected) {
        hideKeyboard();
        // Cancels any debounced search so that a late query cannot replace what the selection
        // shows.
        handler.removeCallbacksAndMessages(null);
        // Items of type 4 are handled as TagAction suggestions and dispatched on their action
        // name; unknown actions are only logged.
        if (itemSelected.getItemType() == 4) {
            com.fenrelio.sdk.search.TagAction tag = (com.fenrelio.sdk.search.TagAction) itemSelected;
            saveItemState(tag, "com.fenrelio.sdk.SEARCH_BOTTOM_SHEET_SELECTED_SUGGESTION");
            switch (tag.getAction()) {
                case "show_free_live_rooms":
                    showFreeLiveRooms(tag);
                    break;
                case "show_pois_with_tags":
                    queryByTags(tag);
                    break;
                default:
                    Monitor.e("Unknown search item type: " + tag.getAction());
                    break;
            }
        } else {
            saveItemState(itemSelected, "com.fenrelio.sdk.SEARCH_BOTTOM_SHEET_SELECTED_ITEM");
            // For a regular item, the map and blue dot return to normal mode before the item
            // reaches the result callback.
            options.getMap().setMapMode(FenrelioMap.MapMode.NORMAL);
            options.getMap().setBlueDotMode(FenrelioMap.BlueDotMode.NORMAL);
            options.getResultCallback().onResult(itemSelected);
        }
    }

    private void showFreeLiveRooms(com.fenrelio.sdk.search.TagAction tag) {
        String locale = options.getPreferences().getLanguage();
        tag.setLocale(locale);
        // Clears the list right away. The spinner appears when the fetch starts, either now or
        // after expansion.
        resultsAdapter.setItems(new ArrayList<>(), false);
        if (state != SheetState.EXPANDED) {
            pendingAction = () -> {
                spinningWheel.setVisibility(View.VISIBLE);
                loadFreeRooms(tag);
            };
            expandSheet();
        } else {
            spinningWheel.setVisibility(View.VISIBLE);
            loadFreeRooms(tag);
        }
    }
}
