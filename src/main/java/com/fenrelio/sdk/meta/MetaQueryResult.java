package com.fenrelio.sdk.meta;

import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Result of a {@link MetaQuery}.
 */
public final class MetaQueryResult {
    // -100 means no error
    private int error = -100;
    /**
     * Raw response, kept as given; it may be null.
     */
    private final JSONObject json;
    private String errorMessage;
    /**
     * Starts empty. setMetaFeatures replaces it by reference.
     */
    private List<MetaFeature> metaFeatures = new ArrayList<>();
    private MetaQuery query;

    /**
     * error starts at -100, so a new result reports success until setError is called.
     */
    public MetaQueryResult(JSONObject jsonObject) {
        this.json = jsonObject;
    }

    /**
     * Get the current error code.
     *
     * @return Returns {@code -100} when no error was set.
     */
    public int getError() {
        return error;
    }

    /**
     * Get an error message if getting the features failed.
     *
     * @return Returns a human readable error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the raw JSON data returned by query service.
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * Return list of meta features from the query response.
     *
     * @return Returns a copy of the list of meta features.
     */
    public ArrayList<MetaFeature> getMetaFeatures() {
        // Returns a new list on each call. Adding or removing items does not affect this result,
        // but the MetaFeature elements are shared.
        ArrayList<MetaFeature> results = new ArrayList<>();
        results.addAll(metaFeatures);
        return results;
    }

    /**
     * Get the original query. This is useful when a common callback is used.
     *
     * @return Returns the MetaQuery object used in the request.
     */
    public MetaQuery getMetaQuery() {
        return query;
    }

    /**
     * Use this method to check the result.
     *
     * @return Returns {@code true} if an error was encountered.
     */
    public boolean hasError() {
        // Any value other than -100, including 0, counts as an error.
        return (error != -100);
    }

    /**
     * Use this method to check the result.
     *
     * @return Returns {@code true} if no processing errors are reported.
     */
    public boolean isSuccess() {
        return !hasError();
    }

    void setError(int error) {
        this.error = error;
    }

    void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @SuppressWarnings("WeakerAccess")
    public void setMetaFeatures(List<MetaFeature> metaFeatures) {
        // Stores the caller's list without copying.
        this.metaFeatures = metaFeatures;
    }

    void setMetaQuery(MetaQuery query) {
        this.query = query;
    }

    @Override
    public String toString() {
        return Utils.toString(this, "size=" + metaFeatures.size());
    }
}
