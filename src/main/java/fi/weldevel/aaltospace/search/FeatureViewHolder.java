/*
 * Shows one feature search result as a row with the feature's title and a second line combining
 * its floor name and, when known, its building's address in parentheses. The public bind casts the
 * generic result and hands the feature to the private bind, which asks the injected finder for the
 * building and the floor name. Taps anywhere on the row are reported to the click listener with
 * the row's adapter position.
 */
package fi.weldevel.aaltospace.search;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenrelio.sdk.meta.MetaFeature;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.floors.ViewHolderClickListener;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.FeatureResult;
import fi.weldevel.aaltospace.models.SearchResult;
import fi.weldevel.aaltospace.utils.FeatureProvider;

public class FeatureViewHolder extends SearchResultViewHolder
        implements View.OnClickListener {

    private static final String TAG = FeatureViewHolder.class.getCanonicalName();

    @BindView(R.id.feature_name)
    TextView name;

    @BindView(R.id.feature_floor_and_address)
    TextView info;

    private final Context context;
    private final ViewHolderClickListener listener;
    private final FeatureProvider.BuildingFinder finder;

    public FeatureViewHolder(
            Context context,
            View itemView,
            ViewHolderClickListener listener,
            FeatureProvider.BuildingFinder finder) {

        super(itemView);
        this.context = context;
        this.listener = listener;
        this.finder = finder;
        // Fills name and info from itemView, so both exist before any bind call; the holder then
        // takes clicks for the whole row.
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    private void bind(MetaFeature feature) {
        name.setText(feature.getTitle());
        Building building = finder.findBuilding(feature.getBuildingRef());
        String floorName = finder.findFloorName(feature);
        // With no matching building, buildingText stays empty and the info line holds only the
        // floor name formatted into the resource string.
        String buildingText = "";
        if(building != null){
            buildingText = "(" + building.getAddress() + ")";
        }
        info.setText(context.getString(R.string.feature_result_info, floorName, buildingText));
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row's item was removed
        // before the click was handled.
        listener.onPositionClicked(getAdapterPosition(), false);
    }

    @Override
    public void bind(SearchResult result) {
        // The cast throws ClassCastException for any other SearchResult type, so the adapter must
        // send only FeatureResult items to this holder.
        bind(((FeatureResult) result).feature);
    }
}
