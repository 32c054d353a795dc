/*
 * Adapts a list of Item objects to a RecyclerView with two layouts: suggestion rows for item type
 * 4, in a quick or full style chosen by quickMode, and result rows for every other type.
 * getItemViewType maps items to view types, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills text, icon and accessibility descriptions. Titles and descriptions prefer
 * the localized text for the set language and fall back to the default text. Both holders send
 * clicks on a valid position to the single ItemClickListener.
 */
package com.fenrelio.sdk.maps;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.domain.entities.Item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class SearchResultsAdapter extends RecyclerView.Adapter {
    private ItemClickListener itemClickListener;
    /**
     * Starts as a CopyOnWriteArrayList, but setItems stores the caller's list reference instead.
     */
    private List<Item> items = new CopyOnWriteArrayList<>();
    /**
     * Decides whether type-4 items use the quick (100) or full (200) suggestion layout; true until
     * setItems says otherwise.
     */
    private boolean quickMode = true;
    private String language = null;

    /**
     * Holds the views of a result row; clicks are ignored when no listener is set or the position
     * is out of range.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView buildingView;
        private final TextView floorView;

        ResultViewHolder(final View itemView) {
            super(itemView);

            rootView = itemView;

            iconView = itemView.findViewById(R.id.sp_search_result_image);
            titleView = itemView.findViewById(R.id.sp_search_result_title_text);
            subtitleView = itemView.findViewById(R.id.sp_search_result_subtitle_text);
            buildingView = itemView.findViewById(R.id.sp_search_result_building_text);
            floorView = itemView.findViewById(R.id.sp_search_result_floor_text);

            itemView.setOnClickListener(view -> {
                // getAdapterPosition can return -1 while the holder is being laid out;
                // isValidIndex rejects it.
                final int position = getAdapterPosition();
                if (itemClickListener != null && isValidIndex(items, position)) {
                    itemClickListener.onItemClick(items.get(position));
                }
            });
        }
    }

    public class SuggestionViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final ImageView iconView;
        private final TextView textView;

        SuggestionViewHolder(final View itemView) {
            super(itemView);

            rootView = itemView;
            iconView = itemView.findViewById(R.id.search_suggestion_image);
            textView = itemView.findViewById(R.id.search_suggestion_text);

            // Same click handling as ResultViewHolder, with an extra listener check before the
            // position is read.
            itemView.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    final int position = getAdapterPosition();
                    if (itemClickListener != null && isValidIndex(items, position)) {
                        itemClickListener.onItemClick(items.get(position));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Type 4 becomes 100 or 200; every other item type is used directly as the view type, and
        // onCreateViewHolder sends any value besides 100 and 200 to the result layout.
        final int type = items.get(position).getItemType();

        // Quick search or suggestions (item type 4)
        if(type == 4) {
            return quickMode ? 100 : 200;
        }

        return items.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A null item leaves the recycled holder's previous contents as they were.
        final Item item = items.get(position);

        if (item != null) {
            if (item.getItemType() == 4) {
                final SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder)holder;

                // The holder's view type, not quickMode, chooses the text: 200 shows the full
                // title, 100 the short title.
                if(holder.getItemViewType() == 200) {
                    // Update UI for full view mode
                    suggestionViewHolder.textView.setText(resolveTitle(item));
                } else {
                    // Update UI for quick search mode
                    suggestionViewHolder.textView.setText(resolveShortTitle(item));
                }

                suggestionViewHolder.iconView.setImageResource(item.getIconResId());
                String template = suggestionViewHolder.rootView.getResources().getString(R.string.sp_accessibility_search_suggestion_format);
                // The accessibility text is built from the text just set, so it follows the same
                // full/short choice.
                suggestionViewHolder.rootView.setContentDescription(String.format(template, suggestionViewHolder.textView.getText()));

            } else {
                final ResultViewHolder resultViewHolder = (ResultViewHolder)holder;

                resultViewHolder.iconView.setImageResource(item.getIconResId());

                // Both values go through the language fallback; an empty title with a description,
                // e.g. "" and "Gate 3", shows "Gate 3" as the title and clears the subtitle text.
                final String title = resolveTitle(item);
                final String description = resolveDescription(item);

                if (title.isEmpty() && !description.isEmpty()) {
                    // Show the description as title when there is no title
                    resultViewHolder.titleView.setText(description);
                    resultViewHolder.subtitleView.setText("");
                } else {
                    resultViewHolder.titleView.setText(title);

                    // A description identical to the title is not repeated as a subtitle.
                    if(!title.equals(description)) {
                        resultViewHolder.subtitleView.setText(description);
                    } else {
                        resultViewHolder.subtitleView.setText("");
                    }
                }

                // When subtitle does not exist do not reserve empty space
                if(description.isEmpty()) {
                    resultViewHolder.subtitleView.setVisibility(View.GONE);
                } else {
                    resultViewHolder.subtitleView.setVisibility(View.VISIBLE);
                }

                // Building and floor are hidden for items of type 0
                if(item.getItemType() != 0) {
                    // The accessibility template receives title, building and floor, in that
                    // order.
                    resultViewHolder.buildingView.setText(item.getBuildingTitle());
                    resultViewHolder.floorView.setText(item.getFloorTitle());

                    String template = resultViewHolder.rootView.getResources().getString(R.string.sp_accessibility_search_result_poi_format);
                    resultViewHolder.rootView.setContentDescription(String.format(template, resultViewHolder.titleView.getText(), resultViewHolder.buildingView.getText(), resultViewHolder.floorView.getText()));
                } else {
                    resultViewHolder.buildingView.setVisibility(View.GONE);
                    resultViewHolder.floorView.setVisibility(View.GONE);
                    resultViewHolder.rootView.setContentDescription(resultViewHolder.titleView.getText());
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // View types 100 and 200 both use SuggestionViewHolder with different layouts; every other
        // type gets a ResultViewHolder.
        switch(viewType) {
            case 100:
                final View quickItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_search_quick_item, parent, false);
                return new SuggestionViewHolder(quickItemView);
            case 200:
                final View suggestionItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_search_suggestion_item, parent, false);
                return new SuggestionViewHolder(suggestionItemView);
            default:
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_search_results_item, parent, false);
                return new ResultViewHolder(view);
        }
    }

    /**
     * True only for 0 through size minus 1.
     */
    private static boolean isValidIndex(final List data, final int index) {
        return (index >= 0 && index < data.size());
    }

    void setItemClickListener(final ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Rebinds every row; the list reference is kept, so later changes to it by the caller show up
     * on the next bind.
     */
    void setItems(final List<Item> items, boolean isQuickMode) {
        this.items = items;
        this.quickMode = isQuickMode;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter; the new language applies to rows bound afterwards.
     */
    void setLanguage(final String language) {
        this.language = language;
    }

    interface ItemClickListener {
        void onItemClick(final Item item);
    }

    /**
     * A null language, or an empty or null localized value, falls back to the default title; e.g.
     * language "de" with no German title returns getTitle().
     */
    private String resolveTitle(final Item item) {
        if (language != null) {
            final String value = item.getLocalizedTitle(language);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }

        return item.getTitle();
    }

    private String resolveDescription(final Item item) {
        if (language != null) {
            final String value = item.getLocalizedDescription(language);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }

        return item.getDescription();
    }

    private String resolveShortTitle(final Item item) {
        if (language != null) {
            final String value = item.getLocalizedShortTitle(language);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }

        return item.getShortTitle();
    }
}
