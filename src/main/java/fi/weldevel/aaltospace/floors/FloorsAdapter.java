/*
 * Shows a list of floors as cards in a RecyclerView, each with a name, a picture, an ordinal
 * suffix and a map button. Each ViewHolder reports clicks to the adapter through
 * ViewHolderClickListener, giving its adapter position and whether the map button was pressed. The
 * adapter then looks up the floor and hands it to the FloorAdapterHandler supplied by the
 * fragment. The floor list is shared with the caller: setFloors replaces its contents in place,
 * and getFloors returns the same list object.
 */
package fi.weldevel.aaltospace.floors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.models.Floor;

import java.util.List;

class FloorsAdapter extends RecyclerView.Adapter<FloorsAdapter.ViewHolder> implements ViewHolderClickListener {

    private final Context context;
    /**
     * setFloors changes this list in place, so the list passed to the constructor must be
     * modifiable; FloorsFragment passes a new ArrayList.
     */
    private final List<Floor> floors;
    private final Picasso picasso;
    private final FloorsFragment.FloorAdapterHandler handler;

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.floor_card)              View rootView;
        @BindView(R.id.floor_name)              TextView floorName;
        @BindView(R.id.floor_image)             ImageView floorImage;
        @BindView(R.id.floor_legend)            TextView floorLegend;
        @BindView(R.id.floor_quantity_text)     TextView floorQuantity;
        @BindView(R.id.open_map_button)         ImageButton openMapButton;

        private final ViewHolderClickListener listener;

        ViewHolder(View view, final ViewHolderClickListener listener) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(this);
            // The map button has its own listener, so pressing it reports true; a tap anywhere
            // else on the card goes through onClick and reports false.
            openMapButton.setOnClickListener(v -> listener.onPositionClicked(getAdapterPosition(), true));
            this.listener = listener;
        }
        @Override
        public void onClick(View v) { listener.onPositionClicked(getAdapterPosition(), false); }
    }

    FloorsAdapter(Context context, List<Floor> floors, Picasso picasso, FloorsFragment.FloorAdapterHandler handler) {
        this.context = context;
        this.floors = floors;
        this.picasso = picasso;
        this.handler = handler;
    }

    /**
     * This does not tell the RecyclerView that the data changed, so callers must follow it with a
     * notify call, as FloorsFragment.setData does.
     */
    public void setFloors(final List<Floor> floors) {
        this.floors.clear();
        this.floors.addAll(floors);
    }

    public List<Floor> getFloors() {
        return floors;
    }

    @Override
    @NonNull
    public FloorsAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.floor_view, parent, false);

        return new ViewHolder(view, this/*listener*/);
    }

    /**
     * Picks the ordinal suffix shown next to the floor number. For "2" it returns the nd string,
     * and for "12" the th string, since only 1, 2 and 3 have their own cases. For "0" or a name
     * that does not parse as an integer, such as "B", it returns an empty string.
     */
    private String getQuantityText(String floorName) {
        int position;
        try {
            position = Integer.parseInt(floorName);
        } catch (NumberFormatException e) {
            return "";
        }

        switch (position) {
            case 1:
                return context.getString(R.string.st);
            case 2:
                return context.getString(R.string.nd);
            case 3:
                return context.getString(R.string.rd);
            case 0:
                return "";
            default:
                return context.getString(R.string.th);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Floor floor = floors.get(position);
        String quantityText = getQuantityText(floor.getName());
        holder.rootView.setContentDescription(context.getString(R.string.content_description_for_floor_card, floor.getName()));
        holder.openMapButton.setContentDescription(context.getString(R.string.content_description_for_navigate_button,
                context.getString(R.string.floor_name, floor.getName())));
        holder.floorQuantity.setText(quantityText);
        // An empty suffix hides the view entirely rather than leaving blank space next to the
        // name.
        holder.floorQuantity.setVisibility(quantityText.isEmpty() ? View.GONE : View.VISIBLE);
        holder.floorName.setText(floor.getName());
        picasso.load(floor.getPictureUrl()).fit().centerCrop().into(holder.floorImage);
    }

    @Override
    public int getItemCount() {
        return floors.size();
    }

    @Override
    public void onPositionClicked(int position, boolean mapButtonClicked) {
        // getAdapterPosition yields NO_POSITION (-1) when the holder has no current item, and
        // floors.get(-1) would throw.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final Floor floor = floors.get(position);

        if (!mapButtonClicked) {
            handler.onFloorClicked(floor);
        } else {
            openFloorMapOrNot(floor);
        }
    }

    private void openFloorMapOrNot(final Floor floor) {
        handler.onMapButtonClicked(floor);
    }
}
