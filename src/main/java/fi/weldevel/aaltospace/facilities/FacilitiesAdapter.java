/*
 * Feeds a sorted list of Facility items into a RecyclerView. Each row is inflated from a layout
 * resource, wrapped in a FacilityViewHolder and filled by its bind method. Row clicks come back
 * through onPositionClicked, which looks up the facility at that position and hands it to the
 * listener the fragment supplied. The list is sorted in place at construction and again whenever
 * it is replaced, using Facility's natural ordering.
 */
package fi.weldevel.aaltospace.facilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.floors.ViewHolderClickListener;
import fi.weldevel.aaltospace.models.Facility;

import java.util.Collections;
import java.util.List;

public class FacilitiesAdapter extends RecyclerView.Adapter<FacilityViewHolder> implements ViewHolderClickListener {
    private static final String TAG = FacilitiesAdapter.class.getCanonicalName();
    private final FacilitiesFragment.FacilityClickListener listener;
    Context context;
    List<Facility> facilities;

    /**
     * Layout inflated for every row; the four-argument constructor passes the facility_view
     * layout.
     */
    private final int resid;
    private final Picasso picasso;

    public FacilitiesAdapter(Context context, List<Facility> facilities, Picasso picasso, FacilitiesFragment.FacilityClickListener listener) {
        this(context, facilities, picasso, listener, R.layout.facility_view);
    }

    public FacilitiesAdapter(Context context, List<Facility> facilities, Picasso picasso,
                             FacilitiesFragment.FacilityClickListener listener, int resid) {
        this.context = context;
        this.facilities = facilities;
        this.listener = listener;
        this.picasso  = picasso;
        this.resid = resid;
        // Sorting reorders the caller's own list, so the list passed in must be modifiable.
        Collections.sort(facilities);

    }

    @Override public FacilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resid, parent, false);
        return new FacilityViewHolder(parent.getContext(), v, this, picasso);
    }

    /**
     * Replaces the backing list after sorting it but does not notify observers, so the caller must
     * call notifyDataSetChanged afterwards, as the fragment does.
     */
    public void setFacilities(List<Facility> facilities) {
        Collections.sort(facilities);
        this.facilities = facilities;
    }

    @Override public void onBindViewHolder(FacilityViewHolder holder, int position) {
        holder.bind(facilities.get(position));
    }

    @Override public int getItemCount() {
        return this.facilities.size();
    }

    @Override
    public void onPositionClicked(int position, boolean showReserve) {
        // NO_POSITION arrives when a row was removed or not yet laid out; indexing the list with
        // it would throw.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Facility f = facilities.get(position);
        if (listener != null) {
            listener.onFacilityClicked(f);
        }
    }



    /**
     * Holder that only forwards item-view clicks to the listener as adapter positions, always with
     * showReserve false.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ViewHolderClickListener listener;

        public ViewHolder(View itemView, ViewHolderClickListener listener) {
            super(itemView);

            this.listener = listener;

            // handle the clicks
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            this.listener.onPositionClicked(getAdapterPosition(), false);
        }
    }

}
