/*
 * Binds the views of a facility card layout to the fields of a FacilityViewHolder and clears them
 * again on unbind. The constructor looks up each view by id under the given source view. Call
 * unbind at most once after construction: a second call finds target already null and throws.
 */
package fi.weldevel.aaltospace.facilities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.views.Pill;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class FacilityViewHolder_ViewBinding implements Unbinder {
  private FacilityViewHolder target;

  public FacilityViewHolder_ViewBinding(FacilityViewHolder target, View source) {
    this.target = target;

    // Required lookups throw if the id is missing from the layout, so every card layout must
    // contain the root, name and image views.
    target.rootView = Utils.findRequiredView(source, R.id.facility_card_root, "field 'rootView'");
    target.name = Utils.findRequiredViewAsType(source, R.id.facility_name, "field 'name'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.facility_image, "field 'imageView'", ImageView.class);
    // Plain findViewById gives null when the layout has no such view, and so do the optional
    // lookups below, so callers must null-check these fields.
    target.chargeableIcon = source.findViewById(R.id.room_chargeable);
    target.rating = Utils.findOptionalViewAsType(source, R.id.facility_rating, "field 'rating'", TextView.class);
    target.ratingBar = Utils.findOptionalViewAsType(source, R.id.facility_rating_bar, "field 'ratingBar'", MaterialRatingBar.class);
    target.description = Utils.findOptionalViewAsType(source, R.id.facility_description, "field 'description'", TextView.class);
    target.pill = Utils.findOptionalViewAsType(source, R.id.room_reserved_tag, "field 'pill'", Pill.class);
    target.makeReservationButton = Utils.findOptionalViewAsType(source, R.id.card_make_reservation_button, "field 'makeReservationButton'", AppCompatButton.class);
    target.mapButton = Utils.findOptionalViewAsType(source, R.id.card_map_button, "field 'mapButton'", AppCompatButton.class);
  }

  @Override
  public void unbind() {
    FacilityViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes any later unbind call fail fast instead of touching the holder
    // again.
    this.target = null;

    target.rootView = null;
    target.name = null;
    target.imageView = null;
    target.chargeableIcon = null;
    target.rating = null;
    target.ratingBar = null;
    target.description = null;
    target.pill = null;
    target.makeReservationButton = null;
    target.mapButton = null;
  }
}
