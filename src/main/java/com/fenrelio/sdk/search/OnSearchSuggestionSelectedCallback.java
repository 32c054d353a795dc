package com.fenrelio.sdk.search;

import com.fenrelio.sdk.domain.entities.Item;

import java.util.List;

import org.json.JSONObject;

/**
 * Callback for a selected search suggestion and its items.
 *
 */
public interface OnSearchSuggestionSelectedCallback
{
    /**
     * Receives the selected suggestion's action JSON and the items it resolved to.
     */
    void onSelected(JSONObject suggestionAction, List<Item> items);
}
