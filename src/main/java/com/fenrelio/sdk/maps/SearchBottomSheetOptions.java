/*
 * Holds the settings a search bottom sheet reads: the result and suggestion callbacks, item list,
 * repository, non-searchable ids, SDK config and preferences. Only the result callback has a
 * public setter; the other setters are package-private. Every setter returns this so calls can be
 * chained.
 */
package com.fenrelio.sdk.maps;

import com.fenrelio.sdk.common.Preferences;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.search.OnSearchSuggestionSelectedCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Options builder for {@link SearchBottomSheet}
 * <br><br>
 * Options are passed as an argument to the public constructors of the {@link BottomSheet} class.
 *
 * @see BottomSheet
 */
public final class SearchBottomSheetOptions extends BottomSheetOptions<SearchBottomSheetOptions> {

    private BottomSheet.OnResultCallback<Item> resultCallback = null;
    /**
     * Null until set; getItems replaces null with an empty list.
     */
    private List<Item> items = null;
    private Repository repository;
    /**
     * Passed to search queries as CSS classes that are not searchable.
     */
    private String[] suggestionIds = null;
    private SdkConfig sdkConfig = null;
    private Preferences preferences = null;
    private OnSearchSuggestionSelectedCallback suggestionCallback = null;

    /**
     * @param callback If the user selects a search item in the {@link BottomSheet}, the selection is
     *                 returned through a {@link com.fenrelio.sdk.maps.BottomSheet.OnResultCallback}.
     * @return these options
     */
    public SearchBottomSheetOptions setResultCallback(BottomSheet.OnResultCallback<Item> callback) {
        this.resultCallback = callback;

        return this;
    }

    BottomSheet.OnResultCallback<Item> getResultCallback() {
        return this.resultCallback;
    }

    OnSearchSuggestionSelectedCallback getSuggestionCallback() {
        return suggestionCallback;
    }

    Preferences getPreferences() {
        return preferences;
    }

    Repository getRepository() {
        return repository;
    }

    /**
     * Never returns null. A missing list is replaced by an empty ArrayList that is stored, so
     * later calls return that same list.
     */
    List<Item> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }

        return items;
    }

    SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    @Override
    protected SearchBottomSheetOptions getThis() {
        return this;
    }

    SearchBottomSheetOptions setRepository(Repository repository) {
        this.repository = repository;
        return this;
    }

    SearchBottomSheetOptions setItems(List<Item> items) {
        this.items = items;
        return this;
    }

    SearchBottomSheetOptions setSuggestionIds(String[] suggestionIds) {
        this.suggestionIds = suggestionIds;
        return this;
    }

    SearchBottomSheetOptions setSdkConfig(SdkConfig config) {
        this.sdkConfig = config;
        return this;
    }

    SearchBottomSheetOptions setPreferences(Preferences preferences) {
        this.preferences = preferences;
        return this;
    }

    String[] getSuggestionIds() {
        return suggestionIds;
    }
}
