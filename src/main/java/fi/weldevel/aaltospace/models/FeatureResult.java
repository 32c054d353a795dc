/*
 * Search hit pairing a MetaFeature with the name of its floor; getType always returns FEATURE, so
 * callers can tell it apart from facility results.
 */
package fi.weldevel.aaltospace.models;

import com.fenrelio.sdk.meta.MetaFeature;

public class FeatureResult implements SearchResult {

    public MetaFeature feature;
    public String floorName;

    public FeatureResult(MetaFeature feat, String name) {
        feature = feat;
        floorName = name;
    }

    /**
     * @return either {@link SearchResult#FACILITY} or {@link SearchResult#FEATURE}
     */
    @Override
    public int getType() {
        return FEATURE;
    }
}
