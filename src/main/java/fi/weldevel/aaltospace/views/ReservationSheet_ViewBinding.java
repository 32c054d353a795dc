/*
 * Assigns ReservationSheet's view fields from a source view's children by id, and clears them
 * again on unbind. The single-argument constructor uses the sheet itself as the source. Every
 * lookup is optional, so any of the sheet's layouts can be bound even when it lacks some of these
 * ids; those fields simply become null.
 */
package fi.weldevel.aaltospace.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class ReservationSheet_ViewBinding implements Unbinder {
  private ReservationSheet target;

  public ReservationSheet_ViewBinding(ReservationSheet target) {
    this(target, target);
  }

  public ReservationSheet_ViewBinding(ReservationSheet target, View source) {
    this.target = target;

    target.sheetFacilityId = Utils.findOptionalViewAsType(source, R.id.reserved_facility_id, "field 'sheetFacilityId'", TextView.class);
    target.cancelReservationButton = Utils.findOptionalViewAsType(source, R.id.cancel_reservation, "field 'cancelReservationButton'", Button.class);
    target.reservationDate = Utils.findOptionalViewAsType(source, R.id.reservation_date, "field 'reservationDate'", TextView.class);
    target.reservationTime = Utils.findOptionalViewAsType(source, R.id.reservation_time, "field 'reservationTime'", TextView.class);
    target.numberOfReservations = Utils.findOptionalViewAsType(source, R.id.number_of_reservations, "field 'numberOfReservations'", TextView.class);
  }

  @Override
  public void unbind() {
    ReservationSheet target = this.target;
    // A second unbind throws, because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sheetFacilityId = null;
    target.cancelReservationButton = null;
    target.reservationDate = null;
    target.reservationTime = null;
    target.numberOfReservations = null;
  }
}
