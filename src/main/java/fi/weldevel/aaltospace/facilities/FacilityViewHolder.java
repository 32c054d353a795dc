/*
 * Fills one facility card. It loads the picture or a placeholder with Picasso, sets the
 * accessibility description and the name, and shows the reservation pill, rating, description and
 * chargeable icon. Several of these views are null-checked, so the holder also works with layouts
 * that leave some of them out. Clicks on the whole card report the adapter position to the
 * listener, and the SearchResult overload lets search lists reuse the holder by casting to
 * Facility.
 */
package fi.weldevel.aaltospace.facilities;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.floors.ViewHolderClickListener;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.FacilityAvailability;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.SearchResult;
import fi.weldevel.aaltospace.search.SearchResultViewHolder;
import fi.weldevel.aaltospace.views.Pill;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class FacilityViewHolder extends SearchResultViewHolder implements View.OnClickListener {
    @BindView(R.id.room_reserved_tag) Pill pill;
    @BindView(R.id.facility_card_root) View rootView;
    @BindView(R.id.room_chargeable) View chargeableIcon;
    @BindView(R.id.facility_image) ImageView imageView;
    @BindView(R.id.facility_name) TextView name;
    @BindView(R.id.facility_description) TextView description;
    @BindView(R.id.facility_rating) TextView rating;
    @BindView(R.id.facility_rating_bar) MaterialRatingBar ratingBar;
    @BindView(R.id.card_map_button) AppCompatButton mapButton;
    @BindView(R.id.card_make_reservation_button) AppCompatButton makeReservationButton;

    private final ViewHolderClickListener listener;
    private final Context context;
    private final Picasso picasso;

    public FacilityViewHolder(Context context, View itemView, ViewHolderClickListener listener, Picasso picasso) {
        super(itemView);
        this.context  = context;
        this.listener = listener;
        this.picasso  = picasso;
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    /**
     * An empty picture URL selects the bundled placeholder drawable; fit and centerCrop scale the
     * image to the ImageView's bounds.
     */
    public void bind(Facility facility) {
        (facility.getPictureUrl().isEmpty() ? picasso.load(R.drawable.room_image_placeholder) :
            picasso.load(facility.getPictureUrl()))
            .fit()
            .centerCrop()
            .into(this.imageView);

        this.rootView.setContentDescription(context.getString(R.string.content_description_for_facility_card,
                facility.getUsageType().toContentDescription(context), facility.getName()));

        this.name.setText(facility.getName());

        // Identity read from the application; when none is set, the pill and the chargeable icon
        // stay hidden.
        Identity identity = SpaceApplication.getIdentityIfSet(context);

        // The pill shows availability only if this identity may reserve the facility; otherwise it
        // is hidden so a recycled card does not keep a previous row's pill.
        if (pill != null && identity != null && facility.canReserve(identity)) {
            FacilityAvailability availability = facility.getAvailability();
            this.pill.update(availability);
            this.pill.setVisibility(View.VISIBLE);
        } else if (pill != null) {
            this.pill.setVisibility(View.GONE);
        }

        // The rating text combines the rating, converted to a string, with the number of ratings.
        if (rating != null)
            this.rating.setText(context.getString(R.string.rating_text, String.valueOf(facility.getRating()), facility.getRatingCount()));

        if (ratingBar != null)
            ratingBar.setRating(facility.getRating());

        // The description combines the space id, the capacity and the localized usage type name.
        if (description != null)
            description.setText(context.getString(R.string.facility_description, facility.getSpaceId(),
                facility.getCapacity(), context.getString(facility.getUsageType().toResId())));

        // Visibility is set in both branches because holders are reused across rows.
        if (chargeableIcon != null) {
            if (identity != null && facility.chargeable(identity))
                chargeableIcon.setVisibility(View.VISIBLE);
            else
                chargeableIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A card click always passes showReserve false; the adapter looks up the facility from
        // this position.
        this.listener.onPositionClicked(getAdapterPosition(), false);
    }

    @Override
    public void bind(SearchResult result) {
        // The cast throws ClassCastException if the result is not a Facility.
        bind((Facility) result);
    }
}
