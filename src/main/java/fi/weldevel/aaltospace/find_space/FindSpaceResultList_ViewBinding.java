package fi.weldevel.aaltospace.find_space;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class FindSpaceResultList_ViewBinding implements Unbinder {
  private FindSpaceResultList target;

  @UiThread
  public FindSpaceResultList_ViewBinding(FindSpaceResultList target) {
    this(target, target);
  }

  @UiThread
  public FindSpaceResultList_ViewBinding(FindSpaceResultList target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FindSpaceResultList target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.name = null;
  }
}
