/*
 * Keeps map annotations in two lists: floor annotations, filtered to the current floor and focused
 * building, and global annotations, which stay visible. addAnnotation registers style layers,
 * adding their images, source and layer to the Mapbox style when absent, and updateFloor runs when
 * the building or floor changes to rebuild floor markers and reapply layer filters. Filters are
 * Mapbox expressions on the layerIndex and buildingRef feature properties, built from the shared
 * floor field and the map's focused building.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.fenrelio.sdk.utils.internal.DrawableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import static com.mapbox.mapboxsdk.style.expressions.Expression.all;
import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;

@Deprecated
final class LayerAnnotationManager {
    private final FenrelioMap map;
    private final Vector<FenrelioAnnotation> floorAnnotations = new Vector<>();   // Annotations for all floors and buildings.
    private final Vector<FenrelioAnnotation> globalAnnotations = new Vector<>(); // Annotations that are always visible.

    /**
     * Current floor index; Integer.MAX_VALUE marks the state with no building selected and is then
     * what layer filters compare layerIndex with.
     */
    private int floor = Integer.MAX_VALUE;

    LayerAnnotationManager(FenrelioMap map) {
        this.map = map;
    }

    private void addSourceIfMissing(FenrelioLayerOptions options) {
        if (options.getSource() != null) {
            // Skipped when a source with the same id is already in the style, and also while the
            // style is not loaded.
            if (!MapUtils.containsSource(this.map, options.getSource().getId())) {
                Style style = this.map.getMapboxMap().getStyle();
                if (style != null)
                    style.addSource(options.getSource());
            }
        }
    }

    private FenrelioAnnotation findExistingAnnotation(FenrelioLayerOptions options) {
        FenrelioAnnotation layerAnnotation = null;
        if (options.getLayer() != null) {
            // An existing annotation is returned only when the style already holds the layer and
            // one of the two lists has an annotation for that layer id.
            if (MapUtils.containsLayer(map, options.getLayer().getId())) {
                layerAnnotation = findLayerAnnotation(options.getLayer().getId());
            }
        }

        return layerAnnotation;
    }

    /**
     * Note: adding a FenrelioLayer/FenrelioLayerOptions will be ignored if a layer with the same options.getLayer().getId() has already been added.
     */
    FenrelioAnnotation addAnnotation(Context context, FenrelioAnnotationOptions options) {
        FenrelioAnnotation annotation = null;
        // Null options yield null without error.
        if (options != null) {
            Object options2 = options.getMapboxOptions();
            boolean isLayer = options2 instanceof FenrelioLayerOptions;

            // Only layer options produce an annotation; for any other mapbox options annotation
            // stays null and the call ends in UnsupportedOperationException.
            if (isLayer) {
                annotation = findExistingAnnotation((FenrelioLayerOptions) options2);
                // Returning the existing annotation keeps the same layer id from being registered
                // twice.
                if (annotation != null) {
                    return annotation;
                } else {
                    annotation = new FenrelioLayer(options);
                }
            }

            if (annotation != null) {
                if (options.isGlobal()) {
                    globalAnnotations.add(annotation);  // Note: no need to apply filter
                    showAnnotation(context, annotation); // Note: will add layer if missing.
                } else {
                    floorAnnotations.add(annotation);

                    // Layers are always added and then filtered to the current floor and building,
                    // so a layer for another floor is in the style but shows only matching
                    // features.
                    if (isLayer) {
                        showAnnotation(context, annotation);  // Note: will add layer if missing.

                        applyFloorFilter((FenrelioLayerOptions) options2); // will filter on building and floor.
                    } else if (floor == options.getFloor()) {
                        showAnnotation(context, annotation);  // Note: will add marker
                    }
                }
            } else {
                throw new UnsupportedOperationException("Not supported: " + options);
            }
        }

        return annotation;
    }

    void applyFloorFilter(FenrelioLayerOptions options) {
        // Use floor and buildingRef as filter in map if all properties exists.
        if (map != null) {
            // Without a focused building, base filters are ignored and only layerIndex plus any
            // custom filter is used.
            if (map.getFocusedBuilding() != null) {
                String focusedBuildingRef = map.getFocusedBuilding().getId();
                List<Expression> filterList = new ArrayList<>();

                // With base filters layerIndex and buildingRef, floor 2 and focused building B1,
                // the filter becomes all(layerIndex == 2, buildingRef == B1); other base filter
                // names add nothing.
                for (String property : options.getBaseFilters()) {
                    if (property.equals("layerIndex")) {
                        filterList.add(eq(get("layerIndex"), floor));
                    } else if (property.equals("buildingRef")) {
                        filterList.add(eq(get("buildingRef"), focusedBuildingRef));
                    }
                }

                // Append any additional custom filters
                if (options.getFilterStatement() != null)
                    filterList.add(options.getFilterStatement());

                setLayerFilter(options.getLayer(),
                        all(filterList.toArray(new Expression[0])));
            } else if (options.getFilterStatement() != null)
                setLayerFilter(options.getLayer(),
                        all(eq(get("layerIndex"), floor), // no building refs to check on
                                options.getFilterStatement()));
            else {
                // no buildings
                setLayerFilter(options.getLayer(),
                        all(eq(get("layerIndex"), floor)));
            }
        }
    }

    private void clearFloorAnnotations() {
        for (FenrelioAnnotation annotation : floorAnnotations) {
            long id = annotation.getId();
            // Annotations with id -1 are not removed from the map, but every one is reset.
            if (id != -1L)
                map.getMapboxMap().removeAnnotation(id);
            annotation.reset();
        }
    }

    private void showAnnotation(Context context, FenrelioAnnotation annotation) {
        Object options2 = annotation.getOptions().getMapboxOptions();

        if (options2 instanceof BaseMarkerOptions) {
            com.mapbox.mapboxsdk.annotations.Marker marker = map.getMapboxMap().addMarker((BaseMarkerOptions) options2);
            annotation.setConcreteView(marker);
        } else if (options2 instanceof FenrelioLayerOptions) {
            FenrelioLayerOptions mapboxOptions = (FenrelioLayerOptions) options2;
            // Images and the source are added before the layer because a style layer refers to
            // both by name.
            addStyleImages(context, mapboxOptions);
            addSourceIfMissing(mapboxOptions);
            addLayerIfMissing(mapboxOptions);
        }
    }

    private void addStyleImages(Context context, FenrelioLayerOptions mapboxOptions) {
        if (mapboxOptions.getImages() != null) {
            HashMap<String, Integer> images = mapboxOptions.getImages();
            for (String imageKey : images.keySet()) {
                Style style = map.getMapboxMap().getStyle();
                // An image already in the style is left untouched, so a key keeps the first bitmap
                // registered under it.
                if (style != null && style.getImage(imageKey) == null) {
                    int imageResourceId = images.get(imageKey);

                    style.addImage(imageKey, DrawableUtils.toBitmap(context.getResources(), imageResourceId));
                }
            }
        }
    }

    private void addLayerIfMissing(FenrelioLayerOptions options) {
        if (options.getLayer() != null)
            if (!MapUtils.containsLayer(map, options.getLayer().getId())) {
                Style style = map.getMapboxMap().getStyle();
                // Like the source step, this does nothing while the style is not loaded.
                if (style != null)
                    style.addLayer(options.getLayer());
            }
    }

    void addAnnotations(List<FenrelioAnnotation> annotations) {
        for (FenrelioAnnotation annotation : annotations)
            addAnnotationItem(annotation);
    }

    void addAnnotationItem(FenrelioAnnotation annotation) {
        // Removes the matching annotation from the floor list, or else from the global list
        if (!removeMatching(floorAnnotations, annotation)) {
            removeMatching(globalAnnotations, annotation);
        }
    }

    private boolean removeMatching(Vector<FenrelioAnnotation> list, FenrelioAnnotation annotation) {
        boolean foundSame = false;
        for (FenrelioAnnotation item : list) {
            if (item.equals(annotation)) {
                foundSame = true;

                // Layer annotations take their layer and source out of the style; marker
                // annotations are removed from the map by id.
                if (item.getOptions().getMapboxOptions() instanceof FenrelioLayerOptions) {
                    Style style = map.getMapboxMap().getStyle();
                    FenrelioLayerOptions options = (FenrelioLayerOptions) item.getOptions().getMapboxOptions();
                    if (options.getLayer() != null && style != null)
                        style.removeLayer(options.getLayer());

                    if (options.getSource() != null && style != null)
                        style.removeSource(options.getSource());

                    list.remove(item);
                } else {
                    list.remove(item);
                    map.getMapboxMap().removeAnnotation(item.getId());
                }

                // Leaving the loop right after list.remove avoids a
                // ConcurrentModificationException from the iterator and removes only the first
                // match.
                break;
            }
        }

        return foundSame;
    }

    /**
     * Selecting a building will update markers for all floors and filter marker search to one floor.
     *
     * @param buildingRef a fenrelio reference to a selected building
     * @param floor       floor level selected
     */
    void updateFloor(String buildingRef, int floor) {
        // Without a building, floor returns to the sentinel, markers are cleared and every layer
        // annotation is filtered on layerIndex equal to Integer.MAX_VALUE.
        if (buildingRef == null || buildingRef.equals("no-building")) {
            this.floor = Integer.MAX_VALUE;
            clearFloorAnnotations();

            // Set filter on layers
            for (FenrelioAnnotation annotation : floorAnnotations) {
                if (annotation.getOptions().getMapboxOptions() instanceof FenrelioLayerOptions)
                    setLayerFilter(((FenrelioLayerOptions) annotation.getOptions().getMapboxOptions()).getLayer(),
                            all(eq(get("layerIndex"), this.floor)));
            }
        } else {
            // Markers are rebuilt only when the floor number changes; a new building on the same
            // floor keeps its markers, but the loop below still reapplies layer filters with the
            // new focused building.
            if (this.floor != floor) {
                this.floor = floor;   // Set current floor
                clearFloorAnnotations();
                addFloorMarkers(floorAnnotations, floor);
            }

            // Set filter on layers
            for (FenrelioAnnotation annotation : floorAnnotations) {
                if (annotation.getOptions().getMapboxOptions() instanceof FenrelioLayerOptions)
                    applyFloorFilter((FenrelioLayerOptions) annotation.getOptions().getMapboxOptions());
            }
        }
    }

    /**
     * Adds in one batch the markers whose floor equals the given floor, then refreshes layer
     * filters; layer annotations are filtered whatever their own floor value.
     */
    private void addFloorMarkers(Vector<FenrelioAnnotation> annotations, int floor) {
        if (!annotations.isEmpty()) {
            List<FenrelioAnnotation> markerAnnotations = new ArrayList<>();
            List<BaseMarkerOptions> markerOptions = new ArrayList<>();
            List<FenrelioLayerOptions> layerOptions = new ArrayList<>();

            for (FenrelioAnnotation annotation : annotations) {
                FenrelioAnnotationOptions sp = annotation.getOptions();
                Object options2 = sp.getMapboxOptions();

                if (options2 instanceof FenrelioLayerOptions) {
                    layerOptions.add((FenrelioLayerOptions) options2);
                } else if (sp.getFloor() == floor) {
                    if (options2 instanceof BaseMarkerOptions) {
                        markerAnnotations.add(annotation);
                        markerOptions.add((BaseMarkerOptions) options2);
                    }
                }
            }

            // Each marker is paired with its annotation by index, which relies on addMarkers
            // returning markers in the order of markerOptions.
            List<com.mapbox.mapboxsdk.annotations.Marker> markers = this.map.getMapboxMap().addMarkers(markerOptions);
            for (int i = 0; i < markers.size(); i++)
                markerAnnotations.get(i).setConcreteView(markers.get(i));

            // Filter layers
            for (FenrelioLayerOptions options : layerOptions)
                applyFloorFilter(options);
        }
    }

    FenrelioAnnotation findAnnotationById(long id) {
        // The floor list is searched first, so if both lists hold the id the floor annotation
        // wins.
        FenrelioAnnotation result = findInListById(id, floorAnnotations);
        if (result == null)
            result = findInListById(id, globalAnnotations);
        return result;
    }

    private FenrelioAnnotation findInListById(long id, Vector<FenrelioAnnotation> list) {
        for (FenrelioAnnotation annotation : list) {
            if (annotation.getId() == id)
                return annotation;
        }

        return null;
    }

    private static void setLayerFilter(Layer layer, Expression filter) {
        // Only circle, fill, line, symbol and fill-extrusion layers get the filter; any other
        // layer type is left unchanged without notice.
        if (layer instanceof CircleLayer)
            ((CircleLayer) layer).setFilter(filter);
        else if (layer instanceof FillLayer)
            ((FillLayer) layer).setFilter(filter);
        else if (layer instanceof LineLayer)
            ((LineLayer) layer).setFilter(filter);
        else if (layer instanceof SymbolLayer)
            ((SymbolLayer) layer).setFilter(filter);
        else if (layer instanceof FillExtrusionLayer)
            ((FillExtrusionLayer) layer).setFilter(filter);
    }

    List<FenrelioAnnotation> getAllAnnotations() {
        // Returns a new list with floor annotations first, then global ones; changing it does not
        // alter the manager's lists.
        List<FenrelioAnnotation> all = new ArrayList<>();
        all.addAll(floorAnnotations);
        all.addAll(globalAnnotations);
        return all;
    }

    private FenrelioAnnotation findLayerAnnotation(String id) {
        FenrelioAnnotation result = findByLayerId(this.floorAnnotations, id);
        if (result != null)
            return result;

        return findByLayerId(this.globalAnnotations, id);
    }

    private static FenrelioAnnotation findByLayerId(List<FenrelioAnnotation> floorAnnotations, String id) {
        for (FenrelioAnnotation annotation : floorAnnotations) {
            if (annotation.getOptions().getMapboxOptions() instanceof FenrelioLayerOptions) {
                // Layer ids are compared exactly, and each layer annotation reached here needs a
                // non-null layer.
                if (((FenrelioLayerOptions) annotation.getOptions().getMapboxOptions()).getLayer().getId().compareTo(id) == 0)
                    return annotation;
            }
        }
        return null;
    }
}
