/*
 * Turns computed routes into map annotation options: route lines plus origin, destination,
 * waypoint and floor-change markers. createRouteAnnotations first splits a route's steps into
 * FloorSegments in groupStepsByFloor and gives each segment a RouteOptionsFactory. It then wraps
 * the segments into FloorGroups according to the factory's route line mode, and emits line
 * annotations followed by floor-up, floor-down, origin, destination and waypoint markers. Each
 * marker is either a symbol layer over a one-point GeoJSON source or a MarkerOptions, chosen by
 * the factory's marker render mode. createAllRouteAnnotations runs this for every route and then
 * collapses the result into one merged route-line layer.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.maps.FenrelioAnnotationOptions;
import com.fenrelio.sdk.maps.FenrelioLayerOptions;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static helpers; all working state lives in the FloorSegment and FloorGroup objects
 * built during each call.
 */
public final class RouteAnnotations {

    /**
     * Builds the annotation list for one route, which must have at least one step because the
     * destination is read as the last step. The factory argument decides grouping, line render
     * mode and marker fallbacks, while each segment's own factory styles that segment's line and
     * markers. Output order is lines, floor-up markers, floor-down markers, origin markers, the
     * destination, then waypoints.
     */
    public static List<FenrelioAnnotationOptions> createRouteAnnotations(final Context context, final Route route,
                                                                          final RoutePlanState planState,
                                                                          final HashMap<Waypoint, RouteOptionsFactory> factoryPerWaypoint,
                                                                          final RouteOptionsFactory factory) {
        Monitor.add("[  MAP  ]", "create route line: " + planState);
        // Every returned segment has a non-null factory and at least one step, both of which the
        // passes below depend on.
        final List<FloorSegment> floorSegments = groupStepsByFloor(planState, route.getSteps(), factoryPerWaypoint, factory);
        final List<FloorGroup> floorGroups = new ArrayList<>();
        for (final FloorSegment floorSegment : floorSegments) {
            final FloorGroup floorGroup = new FloorGroup(floorSegment.floor);
            // Route line mode 1 puts every segment into every group. With segments on floors 0 and
            // 1, each of the two groups holds both segments, so four lines are drawn below. Mode 2
            // does the same only for multi-building plans.
            if (factory.getRouteLineMode() == 1) {
                // Add all segments to the same group
                floorGroup.segments.addAll(floorSegments);
            } else if (factory.getRouteLineMode() == 2) {
                // If it's a multi-building route, add all route segments to the same group
                if (planState.isMultiBuilding()) {
                    floorGroup.segments.addAll(floorSegments);
                } else {
                    floorGroup.segments.add(floorSegment);
                }
            } else {
                // Otherwise add only this segment to its group
                floorGroup.segments.add(floorSegment);
            }
            floorGroups.add(floorGroup);
        }
        final List<FenrelioAnnotationOptions> routeAnnotations = new ArrayList<>();
        // Groups and their segment lists are reversed so later segments are emitted first. Each
        // group has its own list, so reversing it leaves floorSegments in route order, which the
        // indexOf and next-floor lookups below rely on.
        Collections.reverse(floorGroups);
        for (final FloorGroup floorGroup : floorGroups) {
            final List<FloorSegment> floorSegmentsInGroup = floorGroup.segments;
            Collections.reverse(floorSegmentsInGroup);
            for (final FloorSegment floorSegment : floorSegmentsInGroup) {
                // Line render mode 1 yields a GeoJSON line layer; any other value takes the
                // deprecated PolylineOptions path. Both use the segment's factory rather than the
                // shared one.
                if (factory.getLineRenderMode() == 1) {
                    final FenrelioAnnotationOptions routeLine = createSegmentLineAnnotation(context, floorGroup, floorSegment, planState,
                            floorSegment.factory);
                    routeAnnotations.add(routeLine);
                } else {
                    final FenrelioAnnotationOptions routeLine = createPolylineAnnotation(context, floorGroup, floorSegment, planState,
                            floorSegment.factory);
                    routeAnnotations.add(routeLine);
                }
            }
        }
        final List<RouteStep> routesteps = route.getSteps();
        // get(size - 1) throws for a route with no steps.
        final RouteStep destinationRouteStep = routesteps.get(routesteps.size() - 1);
        // Floor-change markers sit on the last step of a segment whose floor differs from the
        // floor that follows it.
        final List<RouteStep> floorUpSteps = getFloorUpSteps(floorSegments, destinationRouteStep);
        for (final RouteStep floorUpStep : floorUpSteps) {
            final FenrelioAnnotationOptions floorUpRouteAnnotationOption =
                    createFloorUpAnnotation(context, floorUpStep, planState, findSegmentForStep(floorSegments, floorUpStep).factory);
            routeAnnotations.add(floorUpRouteAnnotationOption);
        }
        final List<RouteStep> floorDownSteps = getFloorDownSteps(floorSegments, destinationRouteStep);
        for (final RouteStep floorDownStep : floorDownSteps) {
            final FenrelioAnnotationOptions floorDownRouteAnnotationOption =
                    createFloorDownAnnotation(context, floorDownStep, planState, findSegmentForStep(floorSegments, floorDownStep).factory);
            routeAnnotations.add(floorDownRouteAnnotationOption);
        }
        for (final FloorSegment floorSegment : floorSegments) {
            // A segment is only created together with the step that opens it, so get(0) always
            // finds a step.
            final RouteStep originRouteStep = floorSegment.steps.get(0);
            // indexOf compares by identity because FloorSegment does not override equals.
            final boolean isFirstSegment = floorSegments.indexOf(floorSegment) == 0;
            final boolean shouldBeGlobal = ShouldBeGlobal(planState, floorSegment.factory);
            // When the segment's factory makes annotations global, only the first segment gets an
            // origin marker; otherwise every segment gets one at its first coordinate.
            if (!shouldBeGlobal || (shouldBeGlobal && isFirstSegment)) {
                final FenrelioAnnotationOptions originRouteAnnotationOption =
                        createOriginAnnotation(context, originRouteStep, planState, floorSegment.factory);
                routeAnnotations.add(originRouteAnnotationOption);
            }
        }
        final FenrelioAnnotationOptions destinationRouteAnnotationOption =
                createDestinationAnnotation(context, destinationRouteStep, planState, findSegmentForStep(floorSegments, destinationRouteStep).factory);
        routeAnnotations.add(destinationRouteAnnotationOption);
        // The destination step is excluded by reference, so a route ending at a waypoint step gets
        // a destination marker but no second waypoint marker there.
        final List<RouteStep> waypointSteps = getWaypointStepsExcept(floorSegments, destinationRouteStep);
        for (final RouteStep waypointRouteStep : waypointSteps) {
            final FenrelioAnnotationOptions waypointRouteAnnotationOption =
                    createWaypointAnnotation(context, waypointRouteStep, planState, findSegmentForStep(floorSegments, waypointRouteStep).factory);
            routeAnnotations.add(waypointRouteAnnotationOption);
        }
        return routeAnnotations;
    }

    /**
     * Collects the features of every layer-based annotation whose layer is a LineLayer, or a
     * SymbolLayer with a feature collection, and builds one route-line annotation from them. The
     * returned list always holds exactly that one annotation. Inputs built from PolylineOptions or
     * MarkerOptions are not FenrelioLayerOptions and add no features.
     */
    private static List<FenrelioAnnotationOptions> mergeRouteLines(final Context context,
                                                                    final List<FenrelioAnnotationOptions> annotations,
                                                                    final RouteOptionsFactory factory) {
        final List<Feature> featuresToMerge = new ArrayList<>();
        for (final FenrelioAnnotationOptions annotation : annotations) {
            if (annotation.getMapboxOptions() instanceof FenrelioLayerOptions) {
                final FenrelioLayerOptions fenrelioMapLayerOptions = (FenrelioLayerOptions) annotation.getMapboxOptions();
                if (fenrelioMapLayerOptions.getLayer() instanceof LineLayer) {
                    if (fenrelioMapLayerOptions.getFeatureCollection() != null) {
                        featuresToMerge.addAll(fenrelioMapLayerOptions.getFeatureCollection().features());
                    }
                } else if (fenrelioMapLayerOptions.getLayer() instanceof SymbolLayer && fenrelioMapLayerOptions.getFeatureCollection() != null) {
                    featuresToMerge.addAll(fenrelioMapLayerOptions.getFeatureCollection().features());
                }
            }
        }
        final List<FenrelioAnnotationOptions> result = new ArrayList<>();
        final FenrelioAnnotationOptions mergedRouteLine = createRouteLineAnnotation(context, featuresToMerge, factory);
        result.add(mergedRouteLine);
        return result;
    }

    /**
     * Builds the line from factory-made PolylineOptions, tagged with the group's floor, and then
     * appends every coordinate of the segment's steps in route order.
     */
    @Deprecated
    private static FenrelioAnnotationOptions createPolylineAnnotation(final Context context, final FloorGroup floorGroup,
                                                                       final FloorSegment floorSegment,
                                                                       final RoutePlanState planState,
                                                                       final RouteOptionsFactory factory) {
        final PolylineOptions polylineOptions = factory.createRouteLineOptions(context, floorGroup.floor, floorSegment.floor);
        final FenrelioAnnotationOptions result = new FenrelioAnnotationOptions.Builder()
                .withOptions(polylineOptions)
                .floor(floorGroup.floor)
                .global(ShouldBeGlobal(planState, factory))
                .build();
        for (final RouteStep step : floorSegment.steps) {
            final List<LatLng> polylinePoints = step.getCoordinates();
            polylineOptions.addAll(polylinePoints);
        }
        return result;
    }

    /**
     * Places the floor-up marker at the last coordinate of the step, where the route leaves the
     * segment for a higher floor. In the layer form, the single point feature carries the floor as
     * layerIndex together with the localized floor-up text.
     */
    private static FenrelioAnnotationOptions createFloorUpAnnotation(final Context context, final RouteStep routeStep,
                                                                      final RoutePlanState planState,
                                                                      final RouteOptionsFactory factory) {
        final LatLng point = routeStep.getCoordinates().get(routeStep.getCoordinates().size() - 1);
        final Object markerOptions;
        // Marker render mode 2 selects the symbol-layer form; any other value selects a
        // factory-made MarkerOptions positioned at the point.
        if (factory.getMarkerRenderMode() == 2) {
            final String imageName = "route-floor-up-image";
            // NOTE: "layerIndex" is used to control the image visibility,
            // whereas "text" is used for the incidental text content.
            final Feature point2d = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()),
                    createFloorProperties(routeStep.getFloor(), context.getString(R.string.sp_route_floor_up_text)));
            // The unique int keeps source and layer ids distinct when several markers share a
            // destination name, since ids within a map style must be unique.
            final int random = Utils.getUniqueInt();
            final String sourceName = "route-floor-up-source-" + random + "-" + routeStep.getDestinationName();
            final GeoJsonSource geoJsonSource = new GeoJsonSource(sourceName, point2d);
            final String symbolLayerName = "route-floor-up-layer-" + random + "-" + routeStep.getDestinationName();
            final FenrelioLayerOptions floorUp3D = new FenrelioLayerOptions()
                    .withBaseFilters("layerIndex")
                    .withImage(imageName, factory.getFloorUpDrawable())
                    .withSource(geoJsonSource)
                    .withSymbolLayer(new SymbolLayer(symbolLayerName, sourceName).withProperties(factory.createFloorUpProperties(context, routeStep.getFloor())));
            markerOptions = floorUp3D;
        } else {
            final MarkerOptions m = factory.createFloorUpGlOptions(context, routeStep.getFloor());
            m.position(point);
            markerOptions = m;
        }
        return new FenrelioAnnotationOptions.Builder()
                .withOptions(markerOptions)
                .floor(routeStep.getFloor())
                .global(ShouldBeGlobal(planState, factory))
                .build();
    }

    /**
     * Places the origin marker at the first coordinate of the step. Its feature carries only
     * layerIndex and no text.
     */
    private static FenrelioAnnotationOptions createOriginAnnotation(final Context context, final RouteStep routeStep,
                                                                     final RoutePlanState planState, final RouteOptionsFactory factory) {
        final LatLng point = routeStep.getCoordinates().get(0);
        final Object markerOptions;
        if (factory.getMarkerRenderMode() == 2) {
            final String imageName = "route-origin-image";
            // NOTE: "layerIndex" is used to control the image visibility,
            // whereas "text" is used for the incidental text content.
            final Feature point2d = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()),
                    createFloorProperties(routeStep.getFloor(), null));
            final int random = Utils.getUniqueInt();
            final String sourceName = "route-origin-source-" + random + "-" + routeStep.getDestinationName();
            final GeoJsonSource geoJsonSource = new GeoJsonSource(sourceName, point2d);
            final String symbolLayerName = "route-origin-layer-" + random + "-" + routeStep.getDestinationName();
            final FenrelioLayerOptions origin3D = new FenrelioLayerOptions()
                    .withBaseFilters("layerIndex")
                    .withImage(imageName, factory.getOriginDrawable())
                    .withSource(geoJsonSource)
                    .withSymbolLayer(new SymbolLayer(symbolLayerName, sourceName).withProperties(factory.createOriginProperties(context, routeStep.getFloor())));
            markerOptions = origin3D;
        } else {
            final MarkerOptions m = factory.createOriginGlOptions(context, routeStep.getFloor());
            m.position(point);
            markerOptions = m;
        }
        return new FenrelioAnnotationOptions.Builder()
                .withOptions(markerOptions)
                .floor(routeStep.getFloor())
                .global(ShouldBeGlobal(planState, factory))
                .build();
    }

    /**
     * Casts to WaypointRouteStep, so only waypoint steps may be passed; getWaypointStepsExcept
     * supplies nothing else. The Waypoint itself reaches the factory only on the MarkerOptions
     * path.
     */
    private static FenrelioAnnotationOptions createWaypointAnnotation(final Context context, final RouteStep routeStep,
                                                                       final RoutePlanState planState, final RouteOptionsFactory factory) {
        final WaypointRouteStep waypointRouteStep = (WaypointRouteStep) routeStep;
        final Waypoint waypoint = waypointRouteStep.getWaypoint();
        final LatLng point = routeStep.getCoordinates().get(0);
        final Object markerOptions;
        if (factory.getMarkerRenderMode() == 2) {
            final String imageName = "route-waypoint-image";
            // NOTE: "layerIndex" is used to control the image visibility,
            // whereas "text" is used for the incidental text content.
            final Feature point2d = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()),
                    createFloorProperties(routeStep.getFloor(), null));
            final int random = Utils.getUniqueInt();
            final String sourceName = "route-waypoint-source-" + random + "-" + routeStep.getDestinationName();
            final GeoJsonSource geoJsonSource = new GeoJsonSource(sourceName, point2d);
            final String symbolLayerName = "route-waypoint-layer-" + random + "-" + routeStep.getDestinationName();
            final FenrelioLayerOptions waypoint3D = new FenrelioLayerOptions()
                    .withBaseFilters("layerIndex")
                    .withImage(imageName, factory.getWaypointDrawable())
                    .withSource(geoJsonSource)
                    .withSymbolLayer(new SymbolLayer(symbolLayerName, sourceName).withProperties(factory.createWaypointProperties(context, routeStep.getFloor())));
            markerOptions = waypoint3D;
        } else {
            final MarkerOptions m = factory.createWaypointGlOptions(context, waypoint, routeStep.getFloor());
            m.position(point);
            markerOptions = m;
        }
        return new FenrelioAnnotationOptions.Builder()
                .withOptions(markerOptions)
                .floor(routeStep.getFloor())
                .global(ShouldBeGlobal(planState, factory))
                .build();
    }

    /**
     * Collects segment-ending steps whose floor is lower than the floor from getNextFloor.
     * Example: segments on floors 0, 2 and 1, with the destination on 1, give a floor-up step for
     * the floor-0 segment (0 < 2). The last segment gets none (1 = 1).
     */
    private static List<RouteStep> getFloorUpSteps(final List<FloorSegment> floorSegments, final RouteStep destinationRouteStep) {
        final List<RouteStep> steps = new ArrayList<>();
        for (final FloorSegment floorSegment : floorSegments) {
            final RouteStep destinationStepForSegment = floorSegment.steps.get(floorSegment.steps.size() - 1);
            final int nextFloor = getNextFloor(floorSegments, floorSegment, destinationRouteStep);
            final boolean currentFloorBelowTheNext = destinationStepForSegment.getFloor() < nextFloor;
            if (currentFloorBelowTheNext) {
                steps.add(destinationStepForSegment);
            }
        }
        return steps;
    }

    /**
     * Mirrors createFloorUpAnnotation at the last coordinate of the step, using the floor-down
     * drawable, text and properties.
     */
    private static FenrelioAnnotationOptions createFloorDownAnnotation(final Context context, final RouteStep routeStep,
                                                                        final RoutePlanState planState,
                                                                        final RouteOptionsFactory factory) {
        final LatLng point = routeStep.getCoordinates().get(routeStep.getCoordinates().size() - 1);
        final Object markerOptions;
        if (factory.getMarkerRenderMode() == 2) {
            final String imageName = "route-floor-down-image";
            // NOTE: "layerIndex" is used to control the image visibility,
            // whereas "text" is used for the incidental text content.
            final Feature point2d = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()),
                    createFloorProperties(routeStep.getFloor(), context.getString(R.string.sp_route_floor_down_text)));
            final int random = Utils.getUniqueInt();
            final String sourceName = "route-floor-down-source-" + random + "-" + routeStep.getDestinationName();
            final GeoJsonSource geoJsonSource = new GeoJsonSource(sourceName, point2d);
            final String symbolLayerName = "route-floor-down-layer-" + random + "-" + routeStep.getDestinationName();
            final FenrelioLayerOptions floorDown3D = new FenrelioLayerOptions()
                    .withBaseFilters("layerIndex")
                    .withImage(imageName, factory.getFloorDownDrawable())
                    .withSource(geoJsonSource)
                    .withSymbolLayer(new SymbolLayer(symbolLayerName, sourceName).withProperties(factory.createFloorDownProperties(context, routeStep.getFloor())));
            markerOptions = floorDown3D;
        } else {
            final MarkerOptions m = factory.createFloorDownGlOptions(context, routeStep.getFloor());
            m.position(point);
            markerOptions = m;
        }
        return new FenrelioAnnotationOptions.Builder()
                .withOptions(markerOptions)
                .floor(routeStep.getFloor())
                .global(ShouldBeGlobal(planState, factory))
                .build();
    }

    /**
     * Returns the first segment whose steps contain the step, or null when none does. Callers read
     * .factory from the result directly, so the step must come from these segments.
     */
    private static FloorSegment findSegmentForStep(final List<FloorSegment> floorSegments, final RouteStep routeStep) {
        for (final FloorSegment floorSegment : floorSegments) {
            if (floorSegment.steps.contains(routeStep)) {
                return floorSegment;
            }
        }
        return null;
    }

    /**
     * Returns every waypoint step in route order across all segments, skipping only the step that
     * is the same object as excludedStep.
     */
    private static List<RouteStep> getWaypointStepsExcept(final List<FloorSegment> floorSegments, final RouteStep excludedStep) {
        final List<RouteStep> steps = new ArrayList<>();
        for (final FloorSegment floorSegment : floorSegments) {
            for (final RouteStep routeStep : floorSegment.steps) {
                if (routeStep instanceof WaypointRouteStep && routeStep != excludedStep) {
                    steps.add(routeStep);
                }
            }
        }
        return steps;
    }

    /**
     * Wraps all merged features in one GeoJSON source and line layer. The annotation is tagged
     * floor 0 and is not global, and the line properties are requested with 0 for both floors.
     */
    private static FenrelioAnnotationOptions createRouteLineAnnotation(final Context context, final List<Feature> featuresToMerge,
                                                                        final RouteOptionsFactory factory) {
        final FeatureCollection mergedFeatures = FeatureCollection.fromFeatures(featuresToMerge);
        final int random = Utils.getUniqueInt();
        final String sourceName = "route-line-source-" + random;
        final GeoJsonSource geoJsonSource = new GeoJsonSource(sourceName, mergedFeatures);
        final String lineLayerName = "route-line-layer-" + random;
        final FenrelioLayerOptions routeLine3D = new FenrelioLayerOptions()
                .withFeatureCollection(mergedFeatures)
                .withBaseFilters("layerIndex")
                .withSource(geoJsonSource)
                .withLineLayer(new LineLayer(lineLayerName, sourceName).withProperties(factory.createRouteLineProperties(context, 0, 0)));
        return new FenrelioAnnotationOptions.Builder()
                .withFenrelioLayerOptions(routeLine3D)
                .floor(0)
                .global(false)
                .build();
    }

    /**
     * Concatenates the per-route annotations and hands them to mergeRouteLines, whose single
     * merged line is what the caller receives.
     */
    public static List<FenrelioAnnotationOptions> createAllRouteAnnotations(final Context context, final List<Route> routes,
                                                                             final RoutePlanState planState,
                                                                             final HashMap<Waypoint, RouteOptionsFactory> factoryPerWaypoint,
                                                                             final RouteOptionsFactory factory) {
        final List<FenrelioAnnotationOptions> mapboxRoutesAnnotations = new ArrayList<>();
        for (final Route route : routes) {
            mapboxRoutesAnnotations.addAll(createRouteAnnotations(context, route, planState, factoryPerWaypoint, factory));
        }
        return mergeRouteLines(context, mapboxRoutesAnnotations, factory);
    }

    /**
     * Splits steps into segments of consecutive steps on one floor. A new segment starts when the
     * floor changes or when the previous step was a waypoint, so each waypoint closes its segment.
     * Example: steps A(0), B(0, waypoint), C(0), D(1) give the segments [A,B], [C] and [D]. A
     * waypoint's segment takes that waypoint's factory from the map, falling back to the default
     * when there is none or the plan is a preview.
     */
    private static List<FloorSegment> groupStepsByFloor(final RoutePlanState planState, List<RouteStep> routeSteps,
                                                        final HashMap<Waypoint, RouteOptionsFactory> factoryPerWaypoint,
                                                        final RouteOptionsFactory defaultFactory) {
        final List<FloorSegment> floorSegments = new ArrayList<>();
        boolean newFloorAdded = false;
        // The Integer.MIN_VALUE start makes the first step open a segment, so floor is set before
        // it is dereferenced.
        int lastFloor = Integer.MIN_VALUE;
        FloorSegment floor = null;
        for (final RouteStep step : routeSteps) {
            if (lastFloor != step.getFloor() || newFloorAdded) {
                lastFloor = step.getFloor();
                floor = new FloorSegment(lastFloor);
                floorSegments.add(floor);
            }
            if (step instanceof WaypointRouteStep) {
                newFloorAdded = true;
                final WaypointRouteStep waypointRouteStep = (WaypointRouteStep) step;
                if (factoryPerWaypoint != null) {
                    floor.factory = factoryPerWaypoint.get(waypointRouteStep.getWaypoint());
                }
                // Preview plans use the default factory even when a waypoint-specific one exists.
                if (floor.factory == null || planState.isPreview()) {
                    floor.factory = defaultFactory;
                }
            } else {
                newFloorAdded = false;
            }
            if (floor != null) {
                floor.steps.add(step);
            }
        }
        // At this point only segments that end in a waypoint have a factory.
        assignMissingFactories(floorSegments, defaultFactory);
        return floorSegments;
    }

    /**
     * Gives each segment without a factory the factory of the nearest later segment that has one,
     * or the default when none does. In the example, [A,B] keeps B's factory, while [C] and [D]
     * have no later waypoint segment and get the default. A segment lying before [A,B] would take
     * B's factory.
     */
    private static void assignMissingFactories(final List<FloorSegment> floorSegments, final RouteOptionsFactory defaultFactory) {
        for (final FloorSegment floorSegment : floorSegments) {
            if (floorSegment.factory == null) {
                final FloorSegment nextFloorSegmentWithFactory = findNextSegmentWithFactory(floorSegments, floorSegment);
                if (nextFloorSegmentWithFactory != null) {
                    floorSegment.factory = nextFloorSegmentWithFactory.factory;
                }
                if (floorSegment.factory == null) {
                    floorSegment.factory = defaultFactory;
                }
            }
        }
    }

    /**
     * The search starts at the segment's own index, which is harmless because the segment is only
     * looked up while its factory is null. Returns null when no later segment has a factory.
     */
    private static FloorSegment findNextSegmentWithFactory(final List<FloorSegment> floorSegments, final FloorSegment floorSegment) {
        final int startIndex = floorSegments.indexOf(floorSegment);
        for (int i = startIndex; i < floorSegments.size(); i++) {
            final FloorSegment potentialNextFloorSegmentWithFactory = floorSegments.get(i);
            if (potentialNextFloorSegmentWithFactory.factory != null) {
                return potentialNextFloorSegmentWithFactory;
            }
        }
        return null;
    }

    /**
     * Returns true for route line mode 1, or for mode 2 on a multi-building plan, and false
     * otherwise. This matches the grouping rule in createRouteAnnotations, so all-segment groups
     * and global annotations go together.
     */
    private static boolean ShouldBeGlobal(final RoutePlanState planState, final RouteOptionsFactory factory) {
        if (factory.getRouteLineMode() == 1) {
            return true;
        } else if (planState.isMultiBuilding() && factory.getRouteLineMode() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Flattens every coordinate of the segment's steps into one LineString. The feature's
     * layerIndex and the annotation's floor are the group's floor rather than the segment's, so
     * under all-segment grouping the same segment is drawn once per group floor. The factory
     * receives both floors when building the line properties.
     */
    private static FenrelioAnnotationOptions createSegmentLineAnnotation(final Context context,
                                                                          final FloorGroup floorGroup,
                                                                          final FloorSegment floorSegment,
                                                                          final RoutePlanState planState,
                                                                          final RouteOptionsFactory factory) {
        final List<Point> steps = new ArrayList<>();
        for (final RouteStep step : floorSegment.steps) {
            for (final LatLng coordinate : step.getCoordinates()) {
                steps.add(Point.fromLngLat(coordinate.getLongitude(), coordinate.getLatitude()));
            }
        }
        final List<Feature> featuresToMerge = new ArrayList<>();
        featuresToMerge.add(Feature.fromGeometry(LineString.fromLngLats(steps), createFloorProperties(floorGroup.floor, null)));
        final FeatureCollection mergedFeatures = FeatureCollection.fromFeatures(featuresToMerge);
        final int random = Utils.getUniqueInt();
        final String sourceName = "route-line-source-" + random;
        final GeoJsonSource geoJsonSource = new GeoJsonSource(sourceName, mergedFeatures);
        final String lineLayerName = "route-line-layer-" + random;
        final FenrelioLayerOptions routeLine3D = new FenrelioLayerOptions()
                .withFeatureCollection(mergedFeatures)
                .withBaseFilters("layerIndex") // No filter except floor index filter.
                .withSource(geoJsonSource)
                .withLineLayer(new LineLayer(lineLayerName, sourceName).withProperties(factory.createRouteLineProperties(context, floorGroup.floor, floorSegment.floor)));
        return new FenrelioAnnotationOptions.Builder()
                .withFenrelioLayerOptions(routeLine3D)
                .floor(floorGroup.floor)
                .global(ShouldBeGlobal(planState, factory))
                .build();
    }

    /**
     * Always sets layerIndex, and sets text only when text is non-null, so the origin, destination
     * and waypoint features carry no text.
     */
    private static JsonObject createFloorProperties(final int floor, final String text) {
        // Add layerIndex property and text property.
        final JsonObject resultProperties = new JsonObject();
        resultProperties.add("layerIndex", new JsonPrimitive(floor));
        if (text != null) {
            resultProperties.add("text", new JsonPrimitive(text));
        }
        return resultProperties;
    }

    /**
     * Places the destination marker at the last coordinate of the route's final step, in the same
     * two forms as the other markers.
     */
    private static FenrelioAnnotationOptions createDestinationAnnotation(final Context context, final RouteStep routeStep,
                                                                          final RoutePlanState planState,
                                                                          final RouteOptionsFactory factory) {
        final LatLng point = routeStep.getCoordinates().get(routeStep.getCoordinates().size() - 1);
        final Object markerOptions;
        if (factory.getMarkerRenderMode() == 2) {
            final String imageName = "route-destination-image";
            // NOTE: "layerIndex" is used to control the image visibility,
            // whereas "text" is used for the incidental text content.
            final Feature point2d = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()),
                    createFloorProperties(routeStep.getFloor(), null));
            final int random = Utils.getUniqueInt();
            final String sourceName = "route-destination-source-" + random + "-" + routeStep.getDestinationName();
            final GeoJsonSource geoJsonSource = new GeoJsonSource(sourceName, point2d);
            final String symbolLayerName = "route-destination-layer-" + random + "-" + routeStep.getDestinationName();
            final FenrelioLayerOptions destination3D = new FenrelioLayerOptions()
                    .withBaseFilters("layerIndex")
                    .withImage(imageName, factory.getDestinationDrawable())
                    .withSource(geoJsonSource)
                    .withSymbolLayer(new SymbolLayer(symbolLayerName, sourceName).withProperties(factory.createDestinationProperties(context, routeStep.getFloor())));
            markerOptions = destination3D;
        } else {
            final MarkerOptions m = factory.createDestinationGlOptions(context, routeStep.getFloor());
            m.position(point);
            markerOptions = m;
        }

        return new FenrelioAnnotationOptions.Builder()
                .withOptions(markerOptions)
                .floor(routeStep.getFloor())
                .global(ShouldBeGlobal(planState, factory))
                .build();
    }

    /**
     * Mirror of getFloorUpSteps: in the floors 0, 2, 1 example, the floor-2 segment yields a
     * floor-down step (2 > 1).
     */
    private static List<RouteStep> getFloorDownSteps(final List<FloorSegment> floorSegments, final RouteStep destinationRouteStep) {
        final List<RouteStep> steps = new ArrayList<>();
        for (final FloorSegment floorSegment : floorSegments) {
            final RouteStep destinationStepForSegment = floorSegment.steps.get(floorSegment.steps.size() - 1);
            final int nextFloor = getNextFloor(floorSegments, floorSegment, destinationRouteStep);
            final boolean currentFloorAboveTheNext = destinationStepForSegment.getFloor() > nextFloor;
            if (currentFloorAboveTheNext) {
                steps.add(destinationStepForSegment);
            }
        }
        return steps;
    }

    /**
     * Returns the floor of the next segment's last step, or the destination's floor for the final
     * segment. All steps in a segment share one floor, so the last step stands for the whole
     * segment.
     */
    private static int getNextFloor(final List<FloorSegment> floorSegments, final FloorSegment floorSegment,
                                    final RouteStep destinationRouteStep) {
        final int nextFloor;
        if (floorSegments.indexOf(floorSegment) < floorSegments.size() - 1) {
            final FloorSegment nextFloorSegment = floorSegments.get(floorSegments.indexOf(floorSegment) + 1);
            nextFloor = nextFloorSegment.steps.get(nextFloorSegment.steps.size() - 1).getFloor();
        } else {
            nextFloor = destinationRouteStep.getFloor();
        }
        return nextFloor;
    }

    /**
     * Pairs a floor with the segments whose lines are tagged with that floor. Its segment list is
     * its own, so reversing it leaves the caller's list untouched.
     */
    private static class FloorGroup {
        private final List<FloorSegment> segments = new ArrayList<>();
        private final int floor;

        private FloorGroup(final int floor) {
            this.floor = floor;
        }

        @Override
        public String toString() {
            return Utils.toString(this, "index=" + floor);
        }
    }

    /**
     * Holds consecutive steps on one floor, ending at a floor change or a waypoint. factory stays
     * null until a waypoint or assignMissingFactories sets it, and is non-null once
     * groupStepsByFloor returns with a non-null default.
     */
    private static class FloorSegment {
        private final List<RouteStep> steps = new ArrayList<>();
        private final int floor;
        private RouteOptionsFactory factory;

        private FloorSegment(final int floor) {
            this.floor = floor;
        }

        @Override
        public String toString() {
            return Utils.toString(this, "index=" + floor, "steps=" + steps);
        }
    }
}
