package fi.weldevel.aaltospace.room.reservation_list;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

/**
 * Binds the seven row views by id. Each must exist with the expected type in the row layout or
 * construction throws. The cancel button's id comes from the Fenrelio SDK's R class, so the
 * layout must use that id.
 */
public class ReservationsAdapter$ReservationViewHolder_ViewBinding implements Unbinder {
  private ReservationsAdapter.ReservationViewHolder target;

  public ReservationsAdapter$ReservationViewHolder_ViewBinding(
      ReservationsAdapter.ReservationViewHolder target, View source) {
    this.target = target;

    target.wrapper = Utils.findRequiredView(source, R.id.reservation_item_wrapper, "field 'wrapper'");
    target.imageView = Utils.findRequiredViewAsType(source, R.id.reservation_item_facility_image, "field 'imageView'", ImageView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.reservation_item_time, "field 'time'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.reservation_item_date, "field 'date'", TextView.class);
    target.facility = Utils.findRequiredViewAsType(source, R.id.reservation_item_facility, "field 'facility'", TextView.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, com.fenrelio.sdk.R.id.cancel_button, "field 'cancelButton'", Button.class);
    target.addToCalendarButton = Utils.findRequiredViewAsType(source, R.id.addToCalendar_button, "field 'addToCalendarButton'", Button.class);
  }

  @Override
  public void unbind() {
    ReservationsAdapter.ReservationViewHolder target = this.target;
    // May run only once; a second call throws IllegalStateException. Clearing the fields drops the
    // row's view references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wrapper = null;
    target.imageView = null;
    target.time = null;
    target.date = null;
    target.facility = null;
    target.cancelButton = null;
    target.addToCalendarButton = null;
  }
}
