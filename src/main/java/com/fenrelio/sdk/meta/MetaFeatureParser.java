package com.fenrelio.sdk.meta;

import org.json.JSONObject;

/**
 * Turns one GeoJSON feature into a {@link MetaFeature}, see {@link MetaFeatureFactory} for the
 * parsers the SDK provides and {@link MetaQuery.Builder#parser(MetaFeatureParser)}.
 */
public interface MetaFeatureParser {
    MetaFeature parseFeature(JSONObject featureJson);
}
