/*
 * Looks up the feature holder's two text views by id inside the given row view and stores them in
 * its fields; unbind clears them and can run only once.
 */
package fi.weldevel.aaltospace.search;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class FeatureViewHolder_ViewBinding implements Unbinder {
  private FeatureViewHolder target;

  public FeatureViewHolder_ViewBinding(FeatureViewHolder target, View source) {
    this.target = target;

    // Throws if the id is absent from the row or names a view that is not a TextView.
    target.name = Utils.findRequiredViewAsType(source, R.id.feature_name, "field 'name'", TextView.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.feature_floor_and_address, "field 'info'", TextView.class);
  }

  @Override
  public void unbind() {
    FeatureViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.info = null;
  }
}
