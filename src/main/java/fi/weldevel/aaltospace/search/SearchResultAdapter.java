/*
 * Shows search results in a RecyclerView, choosing a facility row or a feature row from each
 * item's type. A row click is forwarded to the listener as the SearchResult at that position. The
 * list is held by reference and swapped by setSearchResults, which does not notify the
 * RecyclerView, so callers must notify it after swapping.
 */
package fi.weldevel.aaltospace.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.facilities.FacilityViewHolder;
import fi.weldevel.aaltospace.floors.ViewHolderClickListener;
import fi.weldevel.aaltospace.models.SearchResult;
import fi.weldevel.aaltospace.utils.FeatureProvider;

import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultViewHolder>
        implements ViewHolderClickListener {
    private static final String TAG = SearchResultAdapter.class.getCanonicalName();
    /**
     * Binding and clicks both read this list directly, so it has to match what the RecyclerView
     * was last notified of.
     */
    private List<SearchResult> items;
    private final OnResultSelectedListener listener;
    private final Context context;
    /**
     * Given to every feature row so it can resolve building and floor names.
     */
    private final FeatureProvider.BuildingFinder buildingFinder;
    private final Picasso picasso;

    public SearchResultAdapter(Context context, List<SearchResult> items, Picasso picasso, OnResultSelectedListener listener, FeatureProvider.BuildingFinder finder) {
        this.context = context;
        this.items = items;
        this.picasso = picasso;
        this.listener = listener;
        this.buildingFinder = finder;
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        items = searchResults;
    }

    @Override
    public int getItemViewType(int position) {
        // This value picks the layout in onCreateViewHolder.
        return items.get(position).getType();
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1 = facility result, 2 = feature result
        switch (viewType) {
            case 1:
                View facilityView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.facility_view, parent, false);
                // Facility rows get Picasso and feature rows get the building finder instead; both
                // report clicks back through this adapter.
                return new FacilityViewHolder(context, facilityView, this, picasso);
            case 2:
                View featureView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feature_view, parent, false);
                return new FeatureViewHolder(context, featureView, this, buildingFinder);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onPositionClicked(int position, boolean isLongClick) {
        // A click on a row that is being removed or not yet laid out reports NO_POSITION (-1),
        // which would otherwise index outside the list.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        SearchResult searchResult = items.get(position);
        // isLongClick is ignored, so long and short clicks both select the result.
        listener.onSearchResultSelected(searchResult);
    }

    interface OnResultSelectedListener {
        void onSearchResultSelected(SearchResult searchResult);
    }
}
