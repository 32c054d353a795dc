/*
 * Callbacks the presenter makes on the search screen: results with the filter behind them, loading
 * state, and a result intent.
 */
package fi.weldevel.aaltospace.search;

import android.content.Intent;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import fi.weldevel.aaltospace.models.SearchResult;

import java.util.List;

public interface SearchActivityView extends MvpView {

    void onSearchResults(List<SearchResult> searchResults, SearchFilter filter);
    void setLoading(boolean loading);
    void onResultIntent(Intent intent);
}
