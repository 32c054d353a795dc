/*
 * Binds the fragment's RecyclerView with id facility_list into the list field and clears it on
 * unbind. The lookup throws if the view is missing or is not a RecyclerView. unbind may run only
 * once, since it nulls target before clearing the field.
 */
package fi.weldevel.aaltospace.floors;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class FloorsFragment_ViewBinding implements Unbinder {
  private FloorsFragment target;

  public FloorsFragment_ViewBinding(FloorsFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.facility_list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FloorsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}
