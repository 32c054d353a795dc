package com.fenrelio.sdk.maps;

import com.mapbox.mapboxsdk.style.expressions.Expression;

final class BuildingFilterExpressions {

    /**
     * Template filter. Both the layerIndex and buildingRef values are overwritten by
     * applyFilterValues before use.
     */
    private final static String FILTER_STRING = "[\"all\", [\"filter-==\", \"layerIndex\", 2.0], [\"filter-==\", \"buildingRef\", \"431\"]]";

    static Expression createBuildingFilter(String buildingRef, int layerIndex) {
        return applyFilterValues(FILTER_STRING, buildingRef, layerIndex);
    }

    /**
     * Rewrites the layerIndex and buildingRef values in a filter JSON string. Only the last clause
     * of each kind is read. String.replace then swaps every occurrence of that old text in the
     * whole string. Example: layerIndex 3 turns "2.0" into "3.0".
     */
    static Expression applyFilterValues(String filterStr, String buildingRef, int layerIndex) {
        if (filterStr.contains("\"filter-==\", \"layerIndex\", ")) {
            final String substrAtLayer = "\"filter-==\", \"layerIndex\", ";
            String index = filterStr.substring(filterStr.lastIndexOf(substrAtLayer) + substrAtLayer.length());
            index = index.substring(0, index.indexOf("]"));
            filterStr = filterStr.replace(index, layerIndex + ".0");
        }

        if (filterStr.contains("\"filter-==\", \"buildingRef\", \"")) {
            final String substrAtBuilding = "\"filter-==\", \"buildingRef\", \"";
            String index = filterStr.substring(filterStr.lastIndexOf(substrAtBuilding) + substrAtBuilding.length());
            // The old building value runs up to the next quote after the clause prefix.
            index = index.substring(0, index.indexOf("\""));
            filterStr = filterStr.replace(index, buildingRef);
        }

        return Expression.Converter.convert(filterStr);
    }

}
