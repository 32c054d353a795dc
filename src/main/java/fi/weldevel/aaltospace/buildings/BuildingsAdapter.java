/*
 * Shows buildings in a RecyclerView list, one row each with name, address, a Picasso-loaded
 * picture and opening hours for today and tomorrow. A row tap travels from the ViewHolder to the
 * adapter as a position and a flag. The adapter turns the position into its building and calls
 * either the open or the map callback on BuildingsClickListener.
 */
package fi.weldevel.aaltospace.buildings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.floors.ViewHolderClickListener;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Range;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BuildingsAdapter extends RecyclerView.Adapter<BuildingsAdapter.ViewHolder> implements ViewHolderClickListener {
    
    private static final String TAG = BuildingsAdapter.class.getName();
    
    private final Context context;
    private final Picasso picasso;
    /**
     * Fixed once when the adapter is built, so rows label hours against the day of construction,
     * not the day of binding.
     */
    private final Date todayDateString, tomorrowDateString;
    private final BuildingsClickListener listener;
    private List<Building> buildings;
    
    
    public BuildingsAdapter(Context context, List<Building> buildings, Picasso picasso, BuildingsClickListener listener) {
        this.context = context;
        this.buildings = buildings;
        this.picasso = picasso;
        this.listener = listener;
    
        Calendar cal = Calendar.getInstance();
        todayDateString = cal.getTime();
        // Calendar.add carries into month and year, so the last day of a month rolls to the first
        // of the next.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        tomorrowDateString = cal.getTime();
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.building_list_item_view, parent, false);
        // The adapter itself is the click listener handed to every holder, so every row tap comes
        // back to onPositionClicked.
        return new ViewHolder(itemView, this);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Building building = buildings.get(position);
        
        holder.name.setText(building.getName());
        
        holder.address.setText(building.getAddress());
        
        // fit waits until the ImageView has its size. Then centerCrop scales the picture to fill
        // it and trims the overflow.
        picasso.load(building.getPictureUrl())
                .fit()
                .centerCrop()
                .into(holder.imageView);
        
        // A null Range means no hours for that day, and the row shows the closed message below
        // instead.
        final Range todayRange = building.getOpeningHoursForDate(todayDateString);
        final Range tomorrowRange = building.getOpeningHoursForDate(tomorrowDateString);
        
        String todayMessage = todayRange != null
                ? context.getString(R.string.today_hours, todayRange.fromAsString(), todayRange.toAsString())
                : context.getString(R.string.today_closed);
        
        String tomorrowMessage = tomorrowRange != null
                ? context.getString(R.string.tomorrow_hours, tomorrowRange.fromAsString(), tomorrowRange.toAsString())
                : context.getString(R.string.tomorrow_closed);
        
        holder.todayHours.setText(todayMessage);
        
        holder.tomorrowHours.setText(tomorrowMessage);
    }
    
    @Override
    public int getItemCount() {
        return buildings.size();
    }
    
    /**
     * Only swaps the list reference. Rows already shown change once the RecyclerView is told
     * through one of its notify calls.
     */
    public void setBuildings(List<Building> buildings) {
        this.buildings = buildings;
    }
    
    /**
     * infoButton is true only for the row's image button, which goes to the map callback. A tap
     * anywhere else on the row opens the building. The position must be NO_POSITION, which is
     * ignored, or a valid index into buildings.
     */
    @Override
    public void onPositionClicked(int position, boolean infoButton) {
        // getAdapterPosition gives NO_POSITION when the holder was removed or its data changed
        // before the next layout, so there is no building to pass.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final Building b = buildings.get(position);
        if(!infoButton) {
            listener.onBuildingClicked(b);
        }
        else {
            listener.onMapButtonClicked(b);
        }
    }
    
    
    /**
     * Row holder whose annotated views are filled by ButterKnife.bind. The fields stay
     * package-private because the binding class assigns them directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        
        @BindView(R.id.name) TextView name;
        @BindView(R.id.address) TextView address;
        @BindView(R.id.list_item_image) ImageView imageView;
        @BindView(R.id.info_btn) ImageButton button;
        @BindView(R.id.today_hours) TextView todayHours;
        @BindView(R.id.tomorrow_hours) TextView tomorrowHours;
        
        private final ViewHolderClickListener listener;
        
        public ViewHolder(View itemView, final ViewHolderClickListener listener) {
            super(itemView);
            
            this.listener = listener;
            // Must run before the button listener below, since button is null until this bind
            // fills it.
            ButterKnife.bind(this, itemView);
    
            itemView.setOnClickListener(this);
            
            // A click on the image button is handled by this listener alone and does not also
            // reach the row's onClick.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPositionClicked(getAdapterPosition(), true);
                }
            });
        }
        
        
        
        @Override
        public void onClick(View v) {
            listener.onPositionClicked(getAdapterPosition(), false);
        }
    }
}
