/*
 * Deprecated fluent holder for a Mapbox style layer and what it needs: a source, base filter
 * property names, a filter expression, image resources keyed by id and a feature collection. Each
 * with* setter overwrites one field and returns the same instance, so calls can be chained.
 * Nothing is validated. Every getter may return null, and only the base filter list starts out
 * non-null.
 */
package com.fenrelio.sdk.maps;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.HashMap;

@Deprecated
public final class FenrelioLayerOptions {

    public static final String DEFAULT_SOURCE = "blueprint";
    /**
     * These two names make up the default base filter list set in the constructor.
     */
    public static final String BUILDING_REF = "buildingRef";
    public static final String LAYER_INDEX = "layerIndex";

    private Source source;
    private String[] baseFilters;
    /**
     * Every layer setter writes this one field, so the last call wins whichever layer type it
     * names.
     */
    private Layer layer;
    private Expression expression;
    private HashMap<String, Integer> images;
    private FeatureCollection featureCollection;

    public FenrelioLayerOptions() {
        source = null;
        // The default list is buildingRef then layerIndex; withBaseFilters replaces the whole
        // array rather than appending to it.
        baseFilters = new String[] {BUILDING_REF, LAYER_INDEX};
        layer = null;
        expression = null;
        images = null;
        featureCollection = null;
    }

    private FenrelioLayerOptions withCircleLayer(CircleLayer layer) {
        this.layer = layer;
        return this;
    }

    public String[] getBaseFilters() {
        return baseFilters;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }

    public Expression getFilterStatement() {
        return expression;
    }

    public HashMap<String, Integer> getImages() {
        return images;
    }

    public Layer getLayer() {
        return layer;
    }

    public Source getSource() {
        return source;
    }

    private FenrelioLayerOptions withFillLayer(FillLayer layer) {
        this.layer = layer;
        return this;
    }

    @Override
    public String toString() {
        // Only the ids of the source and layer are printed, or null when unset, so filters, images
        // and features do not show.
        return Utils.toString(this, new String[] {
                "source=" + (source != null ? source.getId() : null),
                "layer=" + (layer != null ? layer.getId() : null)
        });
    }

    /**
     * When an array is passed directly, the varargs parameter is that same array; with no
     * arguments the list becomes empty.
     */
    public FenrelioLayerOptions withBaseFilters(String... baseFilters) {
        this.baseFilters = baseFilters;
        return this;
    }

    public FenrelioLayerOptions withFeatureCollection(FeatureCollection featureCollection) {
        this.featureCollection = featureCollection;
        return this;
    }

    public FenrelioLayerOptions withFillExtrusionLayer(FillExtrusionLayer layer) {
        this.layer = layer;
        return this;
    }

    public FenrelioLayerOptions withFilterStatement(Expression expression) {
        this.expression = expression;
        return this;
    }

    /**
     * The map is created on the first image; a repeated imageId overwrites the earlier resource
     * id, so withImage("a", 1).withImage("a", 2) leaves a mapped to 2.
     */
    public FenrelioLayerOptions withImage(String imageId, int vectorDrawableResId) {
        if (images == null) {
            images = new HashMap<>();
        }

        images.put(imageId, vectorDrawableResId);

        return this;
    }

    public FenrelioLayerOptions withLineLayer(LineLayer layer) {
        this.layer = layer;
        return this;
    }

    public FenrelioLayerOptions withSource(Source source) {
        this.source = source;
        return this;
    }

    public FenrelioLayerOptions withSymbolLayer(SymbolLayer layer) {
        this.layer = layer;
        return this;
    }
}
