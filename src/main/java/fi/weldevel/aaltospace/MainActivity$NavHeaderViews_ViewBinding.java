/*
 * Connects a MainActivity.NavHeaderViews holder to the views found under a given root view. The
 * constructor looks up seven views by id and stores each in the matching field of the holder, and
 * unbind clears all seven fields again. The binding keeps a reference to the holder from
 * construction until unbind is called.
 */
package fi.weldevel.aaltospace;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity$NavHeaderViews_ViewBinding implements Unbinder {
  private MainActivity.NavHeaderViews target;

  @UiThread
  public MainActivity$NavHeaderViews_ViewBinding(MainActivity.NavHeaderViews target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an error naming the field when an id is missing under
    // source or the view there has another type, so the layout must contain all seven ids.
    target.phoneView = Utils.findRequiredViewAsType(source, R.id.nav_person_phone, "field 'phoneView'", TextView.class);
    target.groupView = Utils.findRequiredViewAsType(source, R.id.nav_person_group, "field 'groupView'", TextView.class);
    target.companyView = Utils.findRequiredViewAsType(source, R.id.nav_person_company, "field 'companyView'", TextView.class);
    target.bookingsView = Utils.findRequiredViewAsType(source, R.id.nav_person_bookings, "field 'bookingsView'", TextView.class);
    target.bookingDateView = Utils.findRequiredViewAsType(source, R.id.nav_person_last_booking_date, "field 'bookingDateView'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.nav_aalto_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.versionView = Utils.findRequiredViewAsType(source, R.id.nav_aalto_version, "field 'versionView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity.NavHeaderViews target = this.target;
    // Clearing target first makes a second unbind call throw instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneView = null;
    target.groupView = null;
    target.companyView = null;
    target.bookingsView = null;
    target.bookingDateView = null;
    target.recyclerView = null;
    target.versionView = null;
  }
}
