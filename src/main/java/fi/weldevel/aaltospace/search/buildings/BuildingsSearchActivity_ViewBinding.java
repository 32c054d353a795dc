/*
 * Finds the toolbar, search view, result list and no-results text by id under the given root and
 * assigns them to the activity's fields. It fails if any view is missing or has another type. The
 * one-argument constructor searches the window's decor view, so the content view must already be
 * set. unbind clears the same fields and may be called only once.
 */
package fi.weldevel.aaltospace.search.buildings;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class BuildingsSearchActivity_ViewBinding implements Unbinder {
  private BuildingsSearchActivity target;

  public BuildingsSearchActivity_ViewBinding(BuildingsSearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BuildingsSearchActivity_ViewBinding(BuildingsSearchActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
    target.resultList = Utils.findRequiredViewAsType(source, R.id.result_list, "field 'resultList'", RecyclerView.class);
    target.noSearchResults = Utils.findRequiredViewAsType(source, R.id.no_search_results, "field 'noSearchResults'", TextView.class);
  }

  @Override
  public void unbind() {
    BuildingsSearchActivity target = this.target;
    // A second unbind throws instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.searchView = null;
    target.resultList = null;
    target.noSearchResults = null;
  }
}
