/*
 * Holds one directions query and runs it on a background AsyncTask against a native solver
 * obtained from the manager. startCalculation cancels any running task and starts a
 * CalculationTask. The task registers the origin and destinations with the solver and loads route
 * tiles whenever the solver asks for one, then collects each route found into a SolverResult. Back
 * on the main thread, onPostExecute or onCancelled frees the solver and notifies the listener. The
 * task then clears request.task only if that field still points at itself, so isCalculating
 * follows the newest task.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.sdk.common.SdkNotStartedRuntimeException;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.internal.jni.NativeDirections;
import com.fenrelio.sdk.internal.jni.NativeDirectionsConstants;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_directions_manager;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_directions_solver;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class DirectionsRequestImpl implements DirectionsRequest {

    private final Location origin;
    private final List<Location> destinations;
    private final boolean optimize;
    private final Date departure;
    private final Date arrival;
    private final int mode;
    private boolean alternatives;
    /**
     * Non-null from startCalculation until the current task's onPostExecute or onCancelled runs.
     */
    private CalculationTask task = null;

    public DirectionsRequestImpl(Location origin,
            List<Location> destinations,
            int mode,
            boolean optimize,
            Date departure,
            Date arrival,
            boolean alternatives) {
        this.origin = origin;
        this.destinations = destinations;
        this.mode = mode;
        this.optimize = optimize;
        this.departure = departure;
        this.arrival = arrival;
        this.alternatives = alternatives;
    }

    /**
     * Asks the solver which resource it needs, fetches that tile file through FileServices and
     * hands its path to the solver. A nonzero return becomes a DirectionsException. A
     * QueryException instead marks the tile as missing, so the search can go on without it.
     */
    private static void loadRouteTile(SWIGTYPE_p_sp_directions_solver solver) throws DirectionsException {

        String neededResource = NativeDirections.sp_directions_solver_needed_resource(solver);

        Monitor.add("[ROUTING]", "needs route tile: " + neededResource);

        try {

            File tile = FileServices.queryRouteTile(neededResource);

            int error = NativeDirections.sp_directions_solver_add_tile_data(solver, tile.getAbsolutePath());

            Monitor.add("[ROUTING]", "tile added: " + neededResource);

            if (error != 0) {
                throw new DirectionsException("invalid route tile: " + tile.getAbsolutePath());
            }
        } catch (QueryException e) {

            Monitor.add("[ ERROR ]", "failed to load route: " + e);

            // The resource name must parse as a long; otherwise NumberFormatException escapes to
            // solve's catch-all and is reported as an unexpected exception.
            NativeDirections.sp_directions_solver_add_tile_missing(solver, Long.parseLong(neededResource));
        }
    }

    /**
     * Cancels the AsyncTask with interruption and also tells the directions API. The task field is
     * cleared later by onCancelled, not here.
     */
    @Override
    public void cancel() {

        if (task != null) {
            task.cancel(true);
        }

        DirectionServices.getDirectionsApi().cancelTask(this);
    }

    @Override
    public boolean isCalculating() {
        return task != null;
    }

    @Override
    public String toString() {
        return Utils.toString("DirectionsRequest",
                this,
                "task=" + task);
    }

    /**
     * A replaced task no longer equals request.task, so its callbacks will not clear the field
     * that now holds the new task.
     */
    void startCalculation(Context context, DirectionsListener listener,
            SWIGTYPE_p_sp_directions_manager manager) {

        if (task != null) {
            task.cancel(true);
        }

        task = new CalculationTask(manager, context, this, origin, destinations, alternatives, listener);
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing on
        // AsyncTask's serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The solver is always set so the main-thread callback can free it; a null route with a null
     * error means the search was cancelled.
     */
    private static class SolverResult {

        private final SWIGTYPE_p_sp_directions_solver solver;
        private final DirectionsResponseImpl route;
        private final DirectionsException error;

        private SolverResult(SWIGTYPE_p_sp_directions_solver solver, DirectionsResponseImpl route,
                DirectionsException error) {
            this.solver = solver;
            this.route = route;
            this.error = error;
        }
    }

    private static class CalculationTask extends AsyncTask<Void, Void, SolverResult> {

        private final SWIGTYPE_p_sp_directions_manager manager;
        /**
         * A weak reference, so a running task does not keep the Context alive.
         */
        private final WeakReference<Context> contextRef;
        /**
         * Maps the ids the solver returns for origin and destinations back to their Location
         * objects, so the route builder can attach them.
         */
        private final Map<Long, Location> locationsById = new HashMap<>();
        private final Location origin;
        private final List<Location> destinations;
        private final DirectionsListener listener;
        private final String description;
        private final boolean withAlternatives;
        private final DirectionsRequestImpl request;

        private CalculationTask(SWIGTYPE_p_sp_directions_manager manager, Context context,
                DirectionsRequestImpl request,
                Location origin, List<Location> destinations, boolean alternatives,
                DirectionsListener listener) {
            this.request = request;
            this.manager = manager;
            this.contextRef = new WeakReference<>(context);
            this.origin = origin;
            this.destinations = destinations;
            this.listener = listener;
            // This runs after destinations is assigned above, because buildDescription iterates
            // that list.
            this.description = buildDescription();
            this.withAlternatives = alternatives;
        }

        private SolverResult solve() {
            // A null manager means the SDK was not started; the exception leaves doInBackground
            // uncaught.
            if (manager == null) {
                throw new SdkNotStartedRuntimeException();
            } else {
                Monitor.add("[ROUTING]", "requested: " + request);
                SWIGTYPE_p_sp_directions_solver solver = NativeDirections.sp_directions_manager_new_solver(manager, withAlternatives ? 1 : 0);
                NativeRouteBuilder builder = new NativeRouteBuilder(solver);
                List<Route> routes = new LinkedList();

                try {
                    this.addWaypoints(solver);

                    int judge;
                    // Starting returns NEED_RESOURCE until every tile it needs is loaded, one tile
                    // per round, and cancellation is checked before each load.
                    do {
                        judge = NativeDirections.sp_directions_solver_start(solver);
                        if (judge == NativeDirectionsConstants.SP_DIRECTIONS_SOLVE_NEED_RESOURCE) {
                            if (this.isCancelled()) {
                                return new SolverResult(solver, null, null);
                            }

                            DirectionsRequestImpl.loadRouteTile(solver);
                        }
                    } while (judge == NativeDirectionsConstants.SP_DIRECTIONS_SOLVE_NEED_RESOURCE);

                    // Any nonzero code other than NEED_RESOURCE means the search could not begin.
                    if (judge != 0) {
                        Monitor.add("[ROUTING]", "route search failed (1): " + judge + ", " + this.request);
                        return new SolverResult(solver, null, new DirectionsException("Failed to initiate route search. Code " + judge));
                    }

                    // Each ROUTE_FOUND builds one Route and NEED_RESOURCE loads a tile and asks
                    // again; any other code ends the loop.
                    while (true) {
                        judge = NativeDirections.sp_directions_solver_next_route(solver);
                        if (this.isCancelled()) {
                            return new SolverResult(solver, null, null);
                        }

                        if (judge == NativeDirectionsConstants.SP_DIRECTIONS_SOLVE_NEED_RESOURCE) {
                            DirectionsRequestImpl.loadRouteTile(solver);
                            continue;
                        }

                        if (judge != NativeDirectionsConstants.SP_DIRECTIONS_SOLVE_ROUTE_FOUND) {
                            break;
                        }

                        routes.add(builder.buildRoute(this.locationsById));
                    }

                    // NO_MORE is the normal end. Any other code is logged, but routes already
                    // found are kept: two routes and then an error code still give a response with
                    // two routes, while an error with zero routes gives "No routes found".
                    if (judge != NativeDirectionsConstants.SP_DIRECTIONS_SOLVE_NO_MORE) {
                        Monitor.add("[ROUTING]", "route search failed (2): " + judge);

                        if (routes.size() != 0) {
                            // some routes found, progressing..
                        } else {
                            return new SolverResult(solver, null, new DirectionsException("No routes found"));
                        }
                    } else if (routes.size() == 0) {
                        return new SolverResult(solver, null, new DirectionsException("No routes found"));
                    }

                    // Cancellation can arrive after the last route, so it is checked once more
                    // before a response is built.
                    if (!this.isCancelled()) {
                        return new SolverResult(solver, new DirectionsResponseImpl(this.origin, routes), null);
                    }

                    // Requested has been cancelled
                    return new SolverResult(solver, null, null);
                } catch (DirectionsException e) {
                    Monitor.e(e);
                    return new SolverResult(solver, null, e);
                } catch (Exception e) {
                    Monitor.e(e);
                    return new SolverResult(solver, null, new DirectionsException("Unexpected exception", e));
                }
            }
        }

        /**
         * Renames the worker thread to this task's description for the duration of the solve, so
         * log lines from it identify the request, then restores the name.
         */
        @Override
        protected SolverResult doInBackground(Void... params) {
            String threadName = Thread.currentThread().getName();

            Thread.currentThread().setName(this.toString());

            SolverResult result;
            if (request != null) {
                result = solve();
            } else {
                result = null;
            }

            Thread.currentThread().setName(threadName);
            return result;
        }

        @Override
        public String toString() {
            return Utils.toString("DirectionsCalculationAsyncTask", this,
                    "source=" + origin,
                    "name=" + description);
        }

        /**
         * AsyncTask calls this on the main thread instead of onPostExecute. The result is null
         * when doInBackground produced none; then there is no solver to free and the listener is
         * not told.
         */
        @Override
        protected void onCancelled(DirectionsRequestImpl.SolverResult result) {

            if (request != null) {
                Monitor.add("[ROUTING]", "cancelled: " + request);
                if (result != null) {
                    NativeDirections.sp_directions_manager_free_solver(manager, result.solver);
                    listener.onCancelled(request);
                }
                // Only clears the field if no newer task has replaced this one.
                if (this.request.task == this) {
                    this.request.task = null;
                }
            }
        }

        /**
         * Frees the solver before notifying. A route goes to onDirections, otherwise an error goes
         * to onDirectionsError; if both are null, nothing is reported.
         */
        @Override
        protected void onPostExecute(DirectionsRequestImpl.SolverResult result) {

            if (result != null) {
                NativeDirections.sp_directions_manager_free_solver(manager, result.solver);
                if (result.route != null) {
                    Monitor.add("[ROUTING]", "resolved: " + request);
                    listener.onDirections(result.route);
                } else if (result.error != null) {
                    listener.onDirectionsError(result.error);
                }
            }

            if (this.request != null && this.request.task == this) {
                this.request.task = null;
            }
        }

        /**
         * For each location whose encoding is empty, encodes its latitude and longitude and stores
         * that on the location. It then reads coordinates back from the encoder and passes them
         * with the floor index to the solver. Origin may be null; destinations must not be.
         */
        private void addWaypoints(SWIGTYPE_p_sp_directions_solver solver) {

            if (origin != null) {

                if (CoordinateEncoder.getInstance().encodeLocation(origin).length == 0) {
                    CoordinateEncoder.getInstance().putEncoded(origin,
                            CoordinateEncoder.getInstance()
                                    .encodeCoordinates(origin.getLatitude(), origin.getLongitude()));
                }

                double[] latLon = CoordinateEncoder.getInstance().getCoordinates(origin);
                long id = NativeDirections.sp_directions_solver_set_origin(solver, latLon[0], latLon[1], origin.getFloorIndex());
                locationsById.put(id, origin);
            }

            for (Location location : destinations) {

                if (CoordinateEncoder.getInstance().encodeLocation(location).length == 0) {
                    CoordinateEncoder.getInstance().putEncoded(location,
                            CoordinateEncoder.getInstance()
                                    .encodeCoordinates(location.getLatitude(), location.getLongitude()));
                }

                double[] latLon = CoordinateEncoder.getInstance().getCoordinates(location);
                long id = NativeDirections.sp_directions_solver_add_destination(solver, latLon[0], latLon[1], location.getFloorIndex());
                locationsById.put(id, location);
            }
        }

        /**
         * Builds "R->" followed by each destination's text and metadata; destinations A and B with
         * metadata mA and mB give "R->A mA, B mB".
         */
        private String buildDescription() {
            StringBuilder colorsBuilder = new StringBuilder();
            colorsBuilder.append("R->");
            int index = 0;
            for (Location location : destinations) {
                colorsBuilder.append(location.toString());
                colorsBuilder.append(" ");
                colorsBuilder.append(location.getMetaData());
                // The pre-increment compares the count so far with the size, so no comma follows
                // the last item.
                if (++index != destinations.size()) {
                    colorsBuilder.append(", ");
                }
            }

            return colorsBuilder.toString();
        }
    }
}
