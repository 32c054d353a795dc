/*
 * Base class for result rows, so the adapter can bind any SearchResult without knowing the
 * concrete row type.
 */
package fi.weldevel.aaltospace.search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fi.weldevel.aaltospace.models.SearchResult;

abstract public class SearchResultViewHolder extends RecyclerView.ViewHolder {
    public SearchResultViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(SearchResult result);
}
