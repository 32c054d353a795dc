/*
 * Keeps map layer filters in step with the selected building floor. loadLayers scans a style JSON
 * and records each layer whose filter compares both buildingRef and layerIndex. applyFloorFilters
 * then rewrites the live filters of those layers, and of layers registered through addLayer, with
 * a local ref and floor index, and it remembers its arguments. Layers whose id starts with
 * highlight_ keep their own JSON filter instead: updateHighlightRefs extends it with ref
 * conditions and resetHighlightFilters empties it. Both replay the last floor selection through
 * reapplyFilters, which does nothing until applyFloorFilters has run with a non-null ref.
 */
package com.fenrelio.sdk.maps;

import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapFilterController {

    /**
     * Each apply looks layers up by id in this map's current style, so a style has to be set
     * before applyFloorFilters runs.
     */
    private final FenrelioMap map;
    /**
     * Filled by loadLayers in style order; this class only appends to it and never clears it.
     */
    private List<LayerFilter> layerFilters = new ArrayList<>();
    /**
     * Runtime layers added through addLayer; applyLayerFilters rewrites their filters after the
     * tracked style layers on every floor change.
     */
    private List<Layer> layers = new ArrayList<>();
    /**
     * Arguments of the last applyFloorFilters call, kept so reapplyFilters can replay it; localRef
     * stays null until that first call.
     */
    private int floorIndex;
    private String localRef = null;
    private boolean filterEnabled;

    MapFilterController(FenrelioMap map) {
        this.map = map;
    }

    /**
     * A layer qualifies only when it has a type and containsRef finds both a buildingRef and a
     * layerIndex equality, at top level or nested in all/any groups. A JSONException, such as a
     * missing id or a non-array child inside all/any, is logged and ends the scan at that layer,
     * keeping the layers already added. A second call appends again.
     */
    void loadLayers(JSONObject style) {
        JSONArray layersJson;
        try {
            layersJson = style.getJSONArray("layers");
            for (int i = 0; i < layersJson.length(); i++) {
                JSONObject jsonLayer = layersJson.getJSONObject(i);
                JSONArray filterJson = jsonLayer.optJSONArray("filter");

                if(filterJson != null && containsRef(filterJson, "buildingRef") && containsRef(filterJson, "layerIndex")) {
                    if (jsonLayer.has("type")) {
                        LayerFilter layerFilter = new LayerFilter(jsonLayer.getString("id"), jsonLayer.getString("type"), filterJson);

                        // Highlight layers skip the index lookup, so their two indexes stay -1;
                        // updateHighlightRefs rewrites their stored filter instead.
                        if(!layerFilter.layerId.startsWith("highlight_")) {
                            // For the filter ["all", ["==","buildingRef","b1"],
                            // ["==","layerIndex",0]] the building index is 1 and the floor index
                            // is 2.
                            layerFilter.buildingIndex = findBuildingRefIndex(layerFilter.filter);
                            layerFilter.floorIndex = findLayerRefIndex(layerFilter.filter);
                        }

                        layerFilters.add(layerFilter);
                    }
                }
            }
        } catch (JSONException e) {
            Monitor.e(e);
        }
    }

    /**
     * Stores the arguments so reapplyFilters can replay them. For each layer, the current filter of
     * the live style layer, or the stored filter of a highlight layer, is rewritten with localRef
     * and floorIndex. A layer
     * missing from the style is logged and the rest still run.
     */
    void applyFloorFilters(String localRef, int floorIndex, boolean filterEnabled) {
        if (layerFilters == null) return;

        // State is stored before the loop, so a later reapplyFilters replays exactly these
        // arguments even if some layers fail below.
        this.localRef = localRef;
        this.floorIndex = floorIndex;
        this.filterEnabled = filterEnabled;

        // Each tracked layer is fetched from the current style by id and cast to the class for its
        // recorded type; a missing layer is logged and skipped, and any other type string only
        // reaches the default branch.
        for (LayerFilter layerFilter :
                layerFilters) {

            {
                switch (layerFilter.layerType) {
                    case "symbol": {
                        SymbolLayer symbolLayer = (SymbolLayer) map.getMapboxMap().getStyle().getLayerAs(layerFilter.layerId);
                        if(symbolLayer != null) {
                            symbolLayer.setFilter(BuildingFilterExpressions.applyFilterValues(filterSource(layerFilter, symbolLayer.getFilter()), this.localRef, this.floorIndex));
                        } else {
                            Monitor.e("failed to set map filter: " + layerFilter.layerId);
                        }
                        break;
                    }
                    case "fill": {
                        FillLayer fillLayer = (FillLayer) map.getMapboxMap().getStyle().getLayerAs(layerFilter.layerId);
                        if (fillLayer != null) {
                            fillLayer.setFilter(
                                BuildingFilterExpressions.applyFilterValues(filterSource(layerFilter, fillLayer.getFilter()), this.localRef, this.floorIndex));
                        } else {
                            Monitor.e("failed to set map filter: " + layerFilter.layerId);
                        }
                        break;
                    }
                    case "line": {
                        LineLayer lineLayer = (LineLayer) map.getMapboxMap().getStyle().getLayerAs(layerFilter.layerId);
                        if (lineLayer != null) {
                            lineLayer.setFilter(
                                BuildingFilterExpressions.applyFilterValues(filterSource(layerFilter, lineLayer.getFilter()), this.localRef, this.floorIndex));
                        } else {
                            Monitor.e("failed to set map filter: " + layerFilter.layerId);
                        }
                        break;
                    }
                    case "fill-extrusion": {
                        FillExtrusionLayer layer = (FillExtrusionLayer) map.getMapboxMap().getStyle().getLayerAs(layerFilter.layerId);
                        if (layer != null) {
                            layer.setFilter(
                                BuildingFilterExpressions.applyFilterValues(filterSource(layerFilter, layer.getFilter()), this.localRef, this.floorIndex));
                        } else {
                            Monitor.e("failed to set map filter: " + layerFilter.layerId);
                        }
                        break;
                    }
                    case "circle": {
                        CircleLayer layer = (CircleLayer) map.getMapboxMap().getStyle().getLayerAs(layerFilter.layerId);
                        if (layer != null) {
                            layer.setFilter(
                                BuildingFilterExpressions.applyFilterValues(filterSource(layerFilter, layer.getFilter()), this.localRef, this.floorIndex));
                        } else {
                            Monitor.e("failed to set map filter: " + layerFilter.layerId);
                        }
                        break;
                    }
                    default:
                        Monitor.e("unsupported layer type: " + layerFilter.layerType);
                }
            }
        }
        // Runtime layers are rewritten last, using the ref and floor just stored.
        applyLayerFilters();
    }

    /**
     * Highlight layers start from their stored JSON. All other layers start from the filter
     * currently on the style layer, so each call rewrites the previous call's result rather than
     * the style's original filter.
     */
    private static String filterSource(LayerFilter layerFilter, Object liveFilter) {
        return layerFilter.layerId.startsWith("highlight_") ? layerFilter.filter.toString() : liveFilter.toString();
    }

    /**
     * Lets highlight changes reach the map at once. Before the first applyFloorFilters call,
     * localRef is null and nothing happens, so the stored change waits for the next floor change.
     */
    private void reapplyFilters() {
        if(localRef != null) {
            applyFloorFilters(localRef, floorIndex, filterEnabled);
        }
    }

    /**
     * Returns the top-level position of the first sub-array that holds the string buildingRef as a
     * direct element, or -1; deeper nesting is not searched. An element that cannot be read is
     * logged and the scan moves on.
     */
    private static int findBuildingRefIndex(JSONArray filterJson) {
        for (int i = 0; i < filterJson.length(); i++) {
            try {
                Object jsonObject = filterJson.get(i);
                if (jsonObject instanceof JSONArray) {
                    JSONArray subArray = (JSONArray) jsonObject;

                    for (int j = 0; j < subArray.length(); j++) {
                        Object item = subArray.get(j);
                        if(item instanceof String) {
                            String itemString = (String) item;
                            if(itemString.equals("buildingRef")) {
                                return i;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Monitor.e(e);
            }
        }
        return -1;
    }

    /**
     * Same scan as findBuildingRefIndex, but for layerIndex; for the example filter in loadLayers
     * it returns 2.
     */
    private static int findLayerRefIndex(JSONArray filterJson) {
        for (int i = 0; i < filterJson.length(); i++) {
            try {
                Object jsonObject = filterJson.get(i);
                if (jsonObject instanceof JSONArray) {
                    JSONArray subArray = (JSONArray) jsonObject;
                    for (int j = 0; j < subArray.length(); j++) {
                        Object item = subArray.get(j);
                        if(item instanceof String) {
                            String itemString = (String) item;
                            if(itemString.equals("layerIndex")) {
                                return i;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Monitor.e(e);
            }
        }
        return -1;
    }

    /**
     * Only SymbolLayer and FillLayer are rewritten, and other types are only warned about. A layer
     * without a filter is logged and left as it is.
     */
    private void applyLayerFilters() {
        for (Layer layer : layers) {
            if (layer instanceof SymbolLayer) {
                SymbolLayer symbolLayer = (SymbolLayer) layer;
                if(symbolLayer.getFilter() != null) {
                    symbolLayer.setFilter(BuildingFilterExpressions.applyFilterValues(symbolLayer.getFilter().toString(), localRef, floorIndex));
                } else {
                    Monitor.e("failed to set map filter: " + "id=" + symbolLayer.getId() + ", source=" + symbolLayer.getSourceId());
                }
            } else if (layer instanceof FillLayer) {
                FillLayer fillLayer = (FillLayer) layer;
                if(fillLayer.getFilter() != null) {
                    fillLayer.setFilter(BuildingFilterExpressions.applyFilterValues(fillLayer.getFilter().toString(), localRef, floorIndex));
                } else {
                    Monitor.e("failed to set map filter: " + "id=" + fillLayer.getId() + ", source=" + fillLayer.getSourceId());
                }
            } else {
                Monitor.w("Unsupported Layer type: " + layer);
            }
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry and ignores a layer that was never
     * added.
     */
    void removeLayer(Layer layer) {
        layers.remove(layer);
    }

    /**
     * Narrows every highlight filter to the given refs, then replays the last floor selection. A
     * filter that cannot be read is logged and left as it was, while the others still change.
     */
    void updateHighlightRefs(String localRef, String buildingRef) {
        for (LayerFilter layer : layerFilters) {
            if(layer.layerId.startsWith("highlight_")) {
                try {
                    layer.filter = applyRefFilter(layer.filter, localRef, buildingRef);
                } catch (JSONException e) {
                    Monitor.e("failed to update Filter: " + e);
                }
            }
        }
        reapplyFilters();
    }

    /**
     * Only three-element filters change, with element 2 treated as a boolean group; other filters
     * come back untouched. The group's conditions from index 1 on are kept, and each must be an
     * array. The new ref condition is appended, and a fresh any group is written back into the
     * same array, which is also returned. Example: ["all", X, ["any"]] with localRef L and no
     * buildingRef becomes ["all", X, ["any", ["==","localRef",L]]]. A second call with M adds a
     * further condition, so refs build up until resetHighlightFilters.
     */
    private static JSONArray applyRefFilter(JSONArray filter, String localRef, String buildingRef) throws JSONException {
        if(filter.length() == 3) {
            JSONArray any = new JSONArray();
            any.put("any");
            JSONArray originalAny = filter.getJSONArray(2);

            if(originalAny.length() > 0) {
                for (int i = 1; i < originalAny.length(); i++) {
                    any.put(originalAny.getJSONArray(i));
                }
            }

            // With a building ref, the new condition requires both refs to match; without one,
            // only localRef is compared.
            if(buildingRef != null) {
                JSONArray all = new JSONArray();
                all.put("all");

                JSONArray buildingRefFilter = new JSONArray();
                buildingRefFilter.put("==");
                buildingRefFilter.put("buildingRef");
                buildingRefFilter.put(buildingRef);
                all.put(buildingRefFilter);

                JSONArray localRefFilter = new JSONArray();
                localRefFilter.put("==");
                localRefFilter.put("localRef");
                localRefFilter.put(localRef);
                all.put(localRefFilter);
                any.put(all);

                filter.put(2, any);
            } else {
                JSONArray localRefFilter = new JSONArray();
                localRefFilter.put("==");
                localRefFilter.put("localRef");
                localRefFilter.put(localRef);
                any.put(localRefFilter);

                filter.put(2, any);
            }
        }
        return filter;
    }


    /**
     * Removes the ref conditions built up by updateHighlightRefs from every highlight filter, then
     * replays the last floor selection.
     */
    void resetHighlightFilters() {
        for (LayerFilter layer : layerFilters) {
            if(layer.layerId.startsWith("highlight_")) {
                try {
                    layer.filter = ensureAnyFilter(layer.filter);
                } catch (JSONException e) {
                    Monitor.e("failed to update Filter: " + layer.filter);
                    Monitor.e(e);
                }
            }
        }
        reapplyFilters();
    }

    /**
     * Replaces element 2 of a three-element filter with an empty any group; filters of other
     * shapes pass through unchanged.
     */
    private static JSONArray ensureAnyFilter(JSONArray filter) throws JSONException {
        if (filter.length() == 3) {
            JSONArray any = new JSONArray();
            any.put("any");
            filter.put(2, any);
        }
        return filter;
    }

    /**
     * Works recursively. An all or any group matches if any of its children matches, while a leaf
     * matches only as an == whose field name is targetRef. Arrays shorter than two never match.
     * Children of all/any are read with getJSONArray, so a non-array child throws to the caller.
     */
    private boolean containsRef(JSONArray array, String targetRef) throws JSONException {
        if (array == null) {
            return false;
        }

        if (array.length() < 2) {
            return false;
        }

        if (array.getString(0).equals("all") || array.getString(0).equals("any")) {
            for (int i = 1; i < array.length(); i++) {
                if (containsRef(array.getJSONArray(i), targetRef)) {
                    return true;
                }
            }
        } else if (array.getString(0).equals("==") && array.getString(1).equals(targetRef)) {
            return true;
        }

        return false;
    }

    /**
     * Duplicates are not checked, so a layer added twice is rewritten twice on each floor change.
     */
    void addLayer(Layer addedLayer) {
        layers.add(addedLayer);
    }

    /**
     * One tracked style layer: its id, type string and filter JSON, plus the top-level positions
     * of its buildingRef and layerIndex conditions, which are -1 when not looked up or not found.
     */
    private static class LayerFilter {
        private String layerId;
        private String layerType;
        private JSONArray filter;
        private int buildingIndex = -1;
        private int floorIndex = -1;

        public LayerFilter(String layerId, String layerType, JSONArray filter) {
            this.layerId = layerId;
            this.layerType = layerType;
            this.filter = filter;
        }

        @Override
        public String toString() {
            return Utils.toString(this, "id=" + layerId, "type=" + layerType, "buildingJson=" + buildingIndex, "floorJson=" + floorIndex, "json=" + filter.toString());
        }
    }

}
