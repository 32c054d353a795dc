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
     * of each kind is read. String.replace then swaps every occurrence of the old layer text in the
     * whole string, and every buildingRef clause with the old value. Example: layerIndex 3 turns
     * "2.0" into "3.0".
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
            // The old building value runs up to the next quote after the clause prefix. The whole
            // clause is replaced, so an empty old value (no building yet) is replaced too.
            index = index.substring(0, index.indexOf("\""));
            filterStr = filterStr.replace(substrAtBuilding + index + "\"", substrAtBuilding + buildingRef + "\"");
        }

        return Expression.Converter.convert(filterStr);
    }

}
