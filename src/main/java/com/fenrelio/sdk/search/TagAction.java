package com.fenrelio.sdk.search;

import android.content.Context;

import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.utils.ResourceMapper;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * TagAction is an {@link Item} and a search {@link Specification} that matches items by their tags.
 *
 * TagAction consists of title, description, shortTitle, icon resource, action type,
 * tags with their match mode and the serialized json it was parsed from.
 *
 * @see QueryBuilder
 */
@Parcel
public class TagAction extends QueryBuilder<TagAction> implements Item, Specification {

    private String title;
    private String shortTitle;
    private String description;
    private int iconResId;
    private String action;
    private String[] tags;
    private int matchMode;
    /**
     * This is kept as text and reparsed by getJson.
     */
    private String json;

    TagAction() {}

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getShortTitle() {
        return shortTitle;
    }

    @Override
    public String[] getTags() {
        return tags;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getMatchMode() {
        return matchMode;
    }

    public String getAction() {
        return action;
    }

    /**
     * Source definition as JSONObject
     *
     * @return  Definition
     * @throws JSONException
     */
    public JSONObject getJson() throws JSONException {
        // Each call returns a new JSONObject, so changes to it do not reach this action.
        return new JSONObject(json);
    }

    @Override
    protected TagAction self() {
        return this;
    }

    @Override
    public int getItemType() {
        return 4;
    }

    /**
     * Common toString()
     */
    @Override
    public String toString() {
        return Utils.toString(
                this,
                "title=" + title,
                "shortTitle=" + shortTitle,
                "action=" + action,
                "match=" + matchMode,
                "tags=" + Arrays.toString(tags),
                "freebusy=" + hasCategories(),
                "language=" + getLocale());
    }

    /**
     * Parses a tag action from its JSON definition.
     * Match mode is 0 for "allTags" and 1 for "anyTags".
     */
    static TagAction parse(Context context, JSONObject root) throws JSONException {

        // A missing title, shortTitle, description, iconName, action or type throws JSONException.
        // With neither allTags nor anyTags, tags stay null and matchMode stays 0, so
        // containsAllTags never matches this action.
        int resourceId;
        TagAction fb = new TagAction();
        fb.json = root.toString();
        fb.title = ResourceMapper.getString(context, root.getString("title"));
        fb.shortTitle = ResourceMapper.getString(context, root.getString("shortTitle"));
        fb.description = ResourceMapper.getString(context, root.getString("description"));
        resourceId = ResourceMapper.getIconRes(context, root.getString("iconName"));
        fb.iconResId = resourceId;
        // Parse action object
        JSONObject action = root.getJSONObject("action");
        fb.action = action.getString("type");
        // allTags takes precedence when both keys are present.
        if (action.has("allTags")) {
            fb.tags = parseStringArray(action.getJSONArray("allTags"));
            fb.matchMode = 0;
        } else if (action.has("anyTags")) {
            fb.tags = parseStringArray(action.getJSONArray("anyTags"));
            fb.matchMode = 1;
        }
        return fb;
    }

    private static String[] parseStringArray(JSONArray array) throws JSONException {
        String[] res = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            res[i] = array.getString(i);
        }
        return res;
    }
}
