/*
 * Binds the fragment's four view fields to views looked up by id in the inflated layout, throwing
 * if any view is missing or has the wrong type, and clears them again on unbind. ButterKnife.bind
 * in onViewCreated creates it.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class ReservationListFragment_ViewBinding implements Unbinder {
  private ReservationListFragment target;

  public ReservationListFragment_ViewBinding(ReservationListFragment target, View source) {
    this.target = target;

    target.wrapper = Utils.findRequiredView(source, R.id.nav_wrapper, "field 'wrapper'");
    target.list = Utils.findRequiredViewAsType(source, R.id.reservation_list, "field 'list'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.reservation_empty_view, "field 'emptyView'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.nav_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ReservationListFragment target = this.target;
    // Unbinding works once; a second call throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wrapper = null;
    target.list = null;
    target.emptyView = null;
    target.toolbar = null;
  }
}
