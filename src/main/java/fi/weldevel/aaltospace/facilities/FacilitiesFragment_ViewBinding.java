/*
 * Binds the fragment's list and noRoomsMessage fields to views in the inflated layout and clears
 * them on unbind. findRequiredViewAsType throws if an id is missing or the view has the wrong
 * type.
 */
package fi.weldevel.aaltospace.facilities;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class FacilitiesFragment_ViewBinding implements Unbinder {
  private FacilitiesFragment target;

  public FacilitiesFragment_ViewBinding(FacilitiesFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.facilities_list, "field 'list'", RecyclerView.class);
    target.noRoomsMessage = Utils.findRequiredViewAsType(source, R.id.no_rooms_message, "field 'noRoomsMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    FacilitiesFragment target = this.target;
    // A second unbind throws, because the first call drops the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.noRoomsMessage = null;
  }
}
